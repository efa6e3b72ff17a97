/*
 * Builds an application on three in-memory H2 datastores ("Default", "Temp" and a clients
 * datastore), stores a time tracker configuration document in the clients datastore, and loads it
 * back as a TimeTracker through ProjectileConfigRealm. The test then checks the column fields that
 * JobList.createColumnConfig derives from that configuration. It also checks the row actions
 * JobListRowActions offers for three job rows built by the row helper, whose names the actions
 * helper collects.
 */
package de.norvovex.tracking_2.gui5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The job list of the time tracker shows the columns of the configured order, and offers on each
 * job row starting its stopwatch, stopping it, or nothing for a closed job.
 */
class JobListTest {

   /**
    * Builds one job row from JobList's row template in the "Temp" datastore, not in "Default".
    * Index adds 10 for a closed row, so the three rows of the test get the indexes 0 (status 0,
    * open), 1 (status 1, open) and 10 (status 0, closed). The row is saved before it is returned,
    * and so before its link is handed to the row actions.
    */
   private static Document row( Application application, int status, boolean closed ) throws Exception {
      Document row = JobList.getJobRowTemplate( application ).createNew( application, application.getDatastore( "Temp" ) );
      row.setValue( "Index", new Value( status + ( closed ? 10 : 0 ) ) );
      row.setValue( "Status", new Value( status ) );
      // Every row allows the stopwatch, so only Status and Closed differ between the three cases.
      row.setValue( "AllowStopWatch", new Value( 1 ) );
      if( closed ) {
         // A closed row carries the current time as its Closed value; an open row has no Closed
         // value at all.
         row.setValue( "Closed", new Value( new DateTime() ) );
      }
      row.save();
      return row;
   }

   /**
    * Wraps the row's document link in a Value and asks the row actions for it with a fresh View.
    * The names come back in the order the actions return them, which the assertions compare as
    * lists.
    */
   private static List<String> actions( Application application, Document row ) {
      List<String> names = new ArrayList<String>();
      for( RowAction action : new JobListRowActions().getConditionalRowActions( new View( application ),
            new Value( row.createDocumentLink() ) ) ) {
         names.add( action.getName() );
      }
      return names;
   }

   @Test
   void theJobListShowsTheConfiguredColumnsAndOffersTheStopwatchOfEachJob() throws Exception {
      // One nanoTime value is shared by the three database URLs, so a run gets its own set of
      // in-memory databases and shares no data with another run.
      long run = System.nanoTime();
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:joblist" + run ) );
      application.addDatastore( new SQLDatastore( application, "Temp", "jdbc:h2:mem:joblisttemp" + run ) );
      // The clients datastore sits on a plain JDBC connection, and the same object is handed to
      // ProjectileConfigRealm below to find the configuration.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:joblistclients" + run ) );
      application.addDatastore( clients );
      // The configuration is a "TimeTracker" document in the "Clients" datastore, named "Default".
      // The realm lookup below finds it by that name.
      Document master = application.create( "Clients", "TimeTracker" );
      master.setValue( "TimeTracker", new Value( "Default" ) );
      master.setValue( "Name", new Value( "Default" ) );
      // a suffix after "_" is left out; a name the list does not know gives no column
      master.setValue( "JobListOrder", new Value( new ValueList( Arrays.asList( new Value( "JobName" ),
            new Value( "TotalTime_2" ), new Value( "NoSuchColumn" ), new Value( "Active" ) ) ) ) );
      // The favorite selector is turned on; the expected columns end with "Favorite" although
      // JobListOrder does not name it.
      master.setValue( "ShowFavoriteSelector", new Value( true ) );
      master.save();
      // Looked up by the application's client id, the TIME_TRACKER type and the name "Default"
      // stored on the master document.
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      employee.save();
      DateTime day = new DateTime();
      // The tracker covers a single day, today, for the one stored employee, with the loaded
      // configuration and null as last argument.
      TimeTrackerBase base = new TimeTrackerBase( application, employee, day, day, true, config, null );

      SimpleColumnConfig columns = new SimpleColumnConfig( application );
      // Fills the given column config from the tracker's configuration; the field of each
      // resulting column is collected in order below.
      JobList.createColumnConfig( base, columns, application );
      Collection<String> fields = new ArrayList<String>();
      for( ListColumn column : columns.getColumns() ) {
         fields.add( column.getField() );
      }
      // From the order JobName, TotalTime_2, NoSuchColumn, Active: "TotalTime_2" loses its suffix,
      // "NoSuchColumn" is dropped, and "Favorite" comes last from ShowFavoriteSelector.
      assertEquals( Arrays.asList( "JobName", "TotalTime", "Active", "Favorite" ), fields );

      // Status 0 open offers only StartJob, status 1 open offers only StopJob, and a closed row
      // with status 0 offers no action.
      assertEquals( Arrays.asList( "StartJob" ), actions( application, row( application, 0, false ) ) );
      assertEquals( Arrays.asList( "StopJob" ), actions( application, row( application, 1, false ) ) );
      assertEquals( Arrays.asList(), actions( application, row( application, 0, true ) ) );
   }

}
