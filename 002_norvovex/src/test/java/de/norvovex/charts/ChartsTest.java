package de.norvovex.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The charts register themselves as the host lets them at start, and a registered chart is
 * computed from the stored documents and written as its result.
 */
class ChartsTest {

   private static final long DAY = 24L * 3600 * 1000;

   @TempDir
   static File chartsRoot;

   @Test
   void contactChartListsTheStoredActionsNewestFirstWithTheirContacts() throws Exception {
      Application application = ChartTestServer.application( chartsRoot, "chartstest" );
      assertTrue( application.getComponentOfType( ProjectileImpl.class ) != null );
      // as the server does at its start: every chart registers itself
      ChartRegistry.registerCharts( "de.norvovex" );
      run( application );
   }

   private void run( Application application ) throws Exception {
      assertTrue( ChartRegistry.isRegistered( "ContactChart", "ContactChart" ) );
      assertTrue( ChartRegistry.isRegistered( "AssessmentChart", "PerformBudgetChart" ) );

      Document contact = store( application, "Contact", new String[] { "Contact", "Customer", "PhoneNumber" },
         new Value[] { new Value( "K1" ), new Value( "Alpha Tools" ), new Value( "0711-4711" ) } );
      long now = System.currentTimeMillis();
      store( application, "Action", new String[] { "Action", "Date", "ToDo", "Contact", "Checked" },
         new Value[] { new Value( "A1" ), new Value( new DateTime( new Date( now - 2 * DAY ) ) ), new Value( "Call back" ),
            new Value( contact.createDocumentLink() ), new Value( 0L ) } );
      // The contact of this action is not stored: the row stays, without customer and phone.
      store( application, "Action", new String[] { "Action", "Date", "ToDo", "Contact", "Checked" },
         new Value[] { new Value( "A2" ), new Value( new DateTime( new Date( now - DAY ) ) ), new Value( "Send offer" ),
            new Value( new DocumentLink( "Default", "Contact", new Value( "K9" ) ) ), new Value( 0L ) } );

      Document parameters = new Document( application );
      parameters.setType( "ContactChart" );
      Chart chart = ChartRegistry.createChart( application, "ContactChart", "ContactChart" );
      ChartResult result = chart.execute( new DocumentBasedChartParameters( parameters ), false );

      assertTrue( result.getValid() );
      assertEquals( 1, result.getFiles().length );
      String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
      int offer = html.indexOf( "Send offer" );
      int call = html.indexOf( "Call back" );
      assertTrue( offer >= 0 && call > offer, html );
      assertEquals( 1, html.split( "0711-4711", -1 ).length - 1 );
      assertEquals( 1, html.split( "Alpha Tools", -1 ).length - 1 );
   }

}
