/*
 * Tests ScriptChartView with JavaScript chart scripts written into scripts/ under a temporary
 * application home. Chart_Count.js defines the parts the view calls; its perform stores one
 * ChartResult whose Count is the number of Project entries in the input data. chart stores the
 * projects and a ScriptChart naming the script and linking them. perform opens the view on it,
 * fires Perform and queries the stored ChartResult documents, so a count of 0 means no perform
 * part ran to its save. Other.js lacks the Chart_ prefix, and the first test shows it is not
 * offered.
 */
package de.norvovex.views.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A script chart view opens on a stored chart document, offers the installation's chart scripts
 * and runs the chosen script's parts on its input data.
 */
class ScriptChartViewTest {

   @TempDir
   File home;

   private Application application;

   @BeforeEach
   void setUp() throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      File scripts = new File( home, "scripts" );
      scripts.mkdirs();
      // The script reaches the view through the scriptChartView variable, and its getParameters
      // sets an empty ScriptChart_Parameters list in the collection manager.
      Files.write( new File( scripts, "Chart_Count.js" ).toPath(), String.join( "\n",
         "var app = scriptChartView.getApplication();",
         "function createTemplate() {}",
         "function getDocumentTypes() {}",
         "function getSorting() {}",
         "function getParameters() {",
         "  app.getCollectionManager().setCollection( 'ScriptChart_Parameters', new Packages.com.cyteto.v20.document.ValueList() );",
         "}",
         "function perform() {",
         "  var result = scriptChartView.createDocument( 'ChartResult' );",
         "  var Value = Packages.com.cyteto.v20.document.Value;",
         "  result.setValue( 'ChartResult', new Value( 'R' ) );",
         "  result.setValue( 'Count', new Value( '' + scriptChartView.getInputData().get( 'Project' ).size() ) );",
         "  result.save();",
         "}" ).getBytes( "UTF-8" ) );
      // Empty Other.js is expected to be left out, since only Chart_ scripts appear in the list of
      // available scripts.
      Files.write( new File( scripts, "Other.js" ).toPath(), "".getBytes( "UTF-8" ) );
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nano-time suffix gives each test its own default and clients databases.
      String clientId = "scriptchart" + System.nanoTime();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      // the value list the view fills with the scripts found, defined by the host's settings
      application.getCollectionManager().setCollection( "ScriptChart_AvailableScripts", new ValueList() );
   }

   /**
    * Each key becomes a saved Project linked into Inputdata; Start and End are typed but empty
    * datetime values.
    */
   private Document chart( String script, String... projects ) throws Exception {
      ValueList input = new ValueList();
      for( String key : projects ) {
         Document project = new Document( application );
         project.setType( "Project" );
         project.setValue( "Project", new Value( key ) );
         project.save();
         input.add( new Value( project.createDocumentLink() ) );
      }
      Document chart = new Document( application );
      chart.setType( "ScriptChart" );
      chart.setValue( "ScriptChart", new Value( "S1" ) );
      chart.setValue( "Name", new Value( "Projects" ) );
      chart.setValue( "Script", new Value( script ) );
      chart.setValue( "Inputdata", new Value( input ) );
      chart.setValue( "Parameters", new Value( new ValueList() ) );
      chart.setValue( "Sorting", new Value( new ValueList() ) );
      chart.setValue( "Start", new Value( Value.TYPE_DATETIME ) );
      chart.setValue( "End", new Value( Value.TYPE_DATETIME ) );
      chart.save();
      return chart;
   }

   /**
    * The query returns every stored ChartResult, so its count shows how many perform runs saved a
    * result.
    */
   private CollectionDocument perform( Document chart ) throws Exception {
      View view = new ScriptChartView().createView( application, chart );
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "Perform" ) );
      return application.perform( Query.create( false, "ChartResult" ) );
   }

   @Test
   void thePerformPartOfTheChosenScriptRunsOnTheInputData() throws Exception {
      // Two projects in, so Count is "2", a string because the script builds it as '' + size.
      CollectionDocument results = perform( chart( "Count", "P1", "P2" ) );
      assertEquals( 1, results.getDocumentCount() );
      assertEquals( "2", results.getDocument( 0 ).stringValue( "Count" ) );
      // Chart_Count.js is offered as Count, without prefix and extension, and Other.js is absent.
      assertEquals( Arrays.asList( new Value( "Count" ) ),
         application.getCollectionManager().getCollection( "ScriptChart_AvailableScripts" ) );
   }

   @Test
   void aScriptThatIsNotInstalledRunsNothing() throws Exception {
      // No Chart_Missing.js exists, so Perform stores no result.
      assertEquals( 0, perform( chart( "Missing", "P3" ) ).getDocumentCount() );
   }

}
