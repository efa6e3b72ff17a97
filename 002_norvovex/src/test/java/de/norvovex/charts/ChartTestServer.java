package de.norvovex.charts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

/**
 * The application of the chart tests as the server starts it: the registered components, the
 * default and the clients datastore in memory, the charts writing below the given root.
 */
public class ChartTestServer {

   /** The application; the caller adds what else it needs and registers the charts. */
   public static Application application( File chartsRoot, String name ) throws Exception {
      // A JVM-wide property, set before the application exists; the last call wins for every test
      // running in the same JVM.
      System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, chartsRoot.getPath() );
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nano time makes each call a new in-memory H2 database, since H2 shares a named
      // in-memory database across the whole JVM.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + name + System.nanoTime() ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:" + name + "clients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      return application;
   }

   /** The application with every chart registered, as the server does at its start. */
   public static Application start( File chartsRoot, String name ) throws Exception {
      Application application = application( chartsRoot, name );
      ChartRegistry.registerCharts( "de.norvovex" );
      return application;
   }

   /**
    * Fields and values pair by index: a shorter values array throws
    * ArrayIndexOutOfBoundsException, and extra values are ignored.
    */
   public static Document store( Application application, String type, String[] fields, Value[] values ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fields.length; ++i ) {
         document.setValue( fields[i], values[i] );
      }
      document.save();
      return document;
   }

   /**
    * Takes name, value, name, value and so on; an odd count throws ArrayIndexOutOfBoundsException,
    * and a non-String name or non-Value value throws ClassCastException.
    */
   public static Document store( Application application, String type, Object... fieldsAndValues ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         document.setValue( (String) fieldsAndValues[i], (Value) fieldsAndValues[i + 1] );
      }
      document.save();
      return document;
   }

   /** Runs the registered chart on the parameters; it must give a valid result: its first file's text. */
   public static String run( Application application, String group, String action, Document parameters ) throws Exception {
      ChartResult result = ChartRegistry.createChart( application, group, action )
         .execute( new DocumentBasedChartParameters( parameters ), false );
      // Asserted before the files are read, so an invalid result fails here rather than on a
      // missing file.
      assertTrue( result.getValid() );
      // Only the first file is read, as UTF-8; a result without files throws
      // ArrayIndexOutOfBoundsException.
      return new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
   }

}
