/*
 * Runs the CleanupDaemon and EscalationDaemon on stored tickets and chart results, either
 * scheduled by a server started with its daemons or by calling the daemons' static methods
 * directly. Every test gets a ProjectileRunner from TestServer, starts it, stores documents
 * through TestServer.stored and stops the runner in finally. The first test captures the "cleanup"
 * logger and polls until both daemons have left their traces. The other two set document fields
 * such as creation dates or check times by hand before a single direct daemon call, then inspect
 * the files and documents left behind.
 */
package de.norvovex.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductManagementModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The server run with its daemons schedules the cleanup and the escalation of tickets by their settings. */
class DaemonsTest {

   /**
    * Collects each event of the "cleanup" logger as its level and message, then polls the stored
    * ticket and that log until both daemons have run.
    */
   @Test
   void theDaemonsRunOnTheStoredDocuments() throws Exception {
      // the daemons append while the test reads it
      final List<String> log = java.util.Collections.synchronizedList( new ArrayList<String>() );
      // requiresLayout returns false because append builds its own text from the event's level and
      // message.
      AppenderSkeleton appender = new AppenderSkeleton() {
         protected synchronized void append( LoggingEvent event ) {
            log.add( event.getLevel() + " " + event.getMessage() );
         }
         public void close() {
         }
         public boolean requiresLayout() {
            return false;
         }
      };
      // Only the "cleanup" logger is captured, so the ERROR check at the end covers that logger's
      // events alone.
      Logger.getLogger( "cleanup" ).addAppender( appender );
      // Both daemon schedules are set before the runner is built and started, and are cleared in
      // finally so later tests run without them.
      System.setProperty( "bsm.daemon.CleanupDaemon", "* * * * * ?" );
      System.setProperty( "bsm.daemon.EscalationDaemon", "* * * * * ?" );
      ProjectileRunner runner = TestServer.runner();
      // Only this test lets the server run its daemons; the others call CleanupDaemon.cleanUp and
      // EscalationDaemon.markTickets themselves.
      runner.setRunDaemons( true );
      try {
         runner.startServer();
         Document ticket = TestServer.stored( Server.getServer(), "Ticket", "T1", "Status", "01", "Severity", "3" );
         // Polls up to 100 times at 100 ms, about ten seconds, until the ticket has a
         // LastDateChecked and the log holds "done step 13".
         for( int i = 0; i < 100 && ( Server.getServer().load( ticket.createDocumentLink() ).getValue( "LastDateChecked" ).isNull()
               || !log.toString().contains( "done step 13" ) ); i++ ) {
            Thread.sleep( 100 );
         }
         // The loop can also end by count, so both conditions are asserted again after it.
         assertFalse( Server.getServer().load( ticket.createDocumentLink() ).getValue( "LastDateChecked" ).isNull() );
         assertEquals( true, log.toString().contains( "done step 13" ) );
         // The collected log is passed as the failure message, so a failing run shows what the
         // cleanup logged.
         assertEquals( false, log.toString().contains( Level.ERROR.toString() ), log.toString() );
      } finally {
         runner.stopServer();
         // Removing the appender keeps later tests' cleanup events out of this list.
         Logger.getLogger( "cleanup" ).removeAppender( appender );
         System.clearProperty( "bsm.daemon.CleanupDaemon" );
         System.clearProperty( "bsm.daemon.EscalationDaemon" );
      }
   }

   /**
    * The charts write their results below the run directory's charts/results, where the cleanup
    * looks: a chart folder with no stored result is removed, then its type's folder, left empty;
    * the folder of a result stored by a background run stays. Of the results older than a day, that of a
    * deleted chart and that older than the maximum age are deleted.
    */
   @Test
   void theCleanupRemovesTheChartFoldersWithoutResultsTheChartsWrote() throws Exception {
      // With the property cleared, chart results are written below the run directory, at the
      // charts/results resolved further down.
      System.clearProperty( ChartResult.CHARTS_ROOT_PROPERTY );
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = TestServer.userApplication( 7601, "admin" );
         Document kept = TestServer.stored( application.create( "ProjectChart" ), null, "Name", "Kept",
            "ChartAction", "PerformCompletionChart", "Width", 400, "LineHeight", 12 );
         // A background run stores a ChartResult for Kept; Kept runs twice, so two of the three
         // stored results are its.
         new ChartBackgroundAction( kept ).run();
         Document orphan = TestServer.stored( application.create( "ContactChart" ), null, "Name", "Orphan",
            "ChartAction", "ContactChart" );
         // Orphan is executed directly rather than through ChartBackgroundAction, so its folder is
         // written but no ChartResult is stored; hence the count of 3: Kept twice and Gone once.
         ChartRegistry.createChart( application, "ContactChart", "ContactChart" )
            .execute( new DocumentBasedChartParameters( orphan ), true );
         Document gone = TestServer.stored( application.create( "ContactChart" ), null, "Name", "Gone",
            "ChartAction", "ContactChart" );
         new ChartBackgroundAction( gone ).run();
         // Deleting Gone after its run leaves a stored result whose chart no longer exists.
         gone.delete();
         new ChartBackgroundAction( kept ).run();
         // the results are two days old, the last one older than the installation's ChartResultMaxAge (30)
         CollectionDocument stored = application.perform( Query.create( false, "ChartResult" ) );
         assertEquals( 3, stored.getDocumentCount() );
         // Indexes 0 and 1 get a date two days back and index 2 one 31 days back; only one result
         // may remain afterwards, so the test relies on Gone's result not being returned last,
         // else both Kept results would survive.
         for( int i = 0; i < 3; i++ ) {
            DateTime created = new DateTime();
            created.add( Calendar.DAY_OF_MONTH, i < 2 ? -2 : -31 );
            stored.getDocument( i ).setValue( "Created", new Value( created ) );
            stored.getDocument( i ).save();
         }
         File results = new File( Server.getServer().fullname( "charts/results" ) );
         // The orphan folder exists before the cleanup, so its absence afterwards is the cleanup's
         // doing.
         assertTrue( new File( results, "ContactChart/Orphan" ).isDirectory() );

         // The first run removes the Orphan and Gone folders and two of the three results: Gone's
         // for its deleted chart and the 31-day-old one for its age.
         CleanupDaemon.cleanUp( null );
         assertFalse( new File( results, "ContactChart/Orphan" ).exists() );
         assertFalse( new File( results, "ContactChart/Gone" ).exists() );
         stored = application.perform( Query.create( false, "ChartResult" ) );
         assertEquals( 1, stored.getDocumentCount() );
         assertEquals( kept.createDocumentLink(), stored.getDocument( 0 ).documentLinkValue( "Chart" ) );
         // The ContactChart type folder is checked only after a second run, once the first has
         // emptied it.
         CleanupDaemon.cleanUp( null );
         assertFalse( new File( results, "ContactChart" ).exists() );
         // Kept's folder still holds files, since its remaining result is stored.
         assertTrue( new File( results, "ProjectChart/Kept" ).list().length > 0 );
      } finally {
         runner.stopServer();
      }
   }

   /** A ticket whose status changed since the run that first saw it is not escalated; its new status is kept. */
   @Test
   void aTicketWhoseStatusChangedIsNotEscalated() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = TestServer.userApplication( 7801, "g8" );
         ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
         // The ProductManagement module's config is document based, and its document is changed in
         // place without being saved.
         Document config = ( (DocumentBasedProductManagementConfig) module.getConfig() ).getDocument();
         // Severity 3 tickets escalate after a span of one hour.
         config.setValue( "TimeSpanEscalation3", new Value( 1 ) );
         config.setValue( "TimePeriodEscalation3", new Value( "HOURS" ) );
         Document ticket = TestServer.stored( application, "Ticket", "G8T1", "Status", "01", "Severity", "3" );
         // The first run sees the ticket in status 01.
         EscalationDaemon.markTickets( null );
         ticket = Server.getServer().load( ticket.createDocumentLink() );
         // LastDateChecked is set two hours back, past the one-hour span, so only the status
         // change from 01 to 02 can hold off the escalation.
         DateTime checked = new DateTime();
         checked.add( Calendar.HOUR_OF_DAY, -2 );
         ticket.setValue( "LastDateChecked", new Value( checked ) );
         ticket.setValue( "Status", new Value( "02" ) );
         ticket.save();
         EscalationDaemon.markTickets( null );
         ticket = Server.getServer().load( ticket.createDocumentLink() );
         // The second run records the new status as LastStatus and leaves LevelEscalation at 0.
         assertEquals( "02", ticket.stringValue( "LastStatus" ) );
         assertEquals( 0, ticket.intValue( "LevelEscalation" ) );
      } finally {
         runner.stopServer();
      }
   }

}
