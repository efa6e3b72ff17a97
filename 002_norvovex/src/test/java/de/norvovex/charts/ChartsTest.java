/*
 * Checks chart registration and several chart computations against documents stored in real
 * applications. Two tests use ChartTestServer's application with the shared temporary charts root.
 * The others start a full server through ProjectileRunner in a fresh temporary directory, add a
 * user to the access manager and stop the server in a finally block. Each computation stores its
 * input documents, builds a parameter document typed after the chart group, runs the chart and
 * checks its HTML. Most checks first replace tags by spaces and collapse whitespace so that the
 * cell values read as one space-separated line.
 */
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

   /**
    * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000, used to date the actions relative to
    * now.
    */
   private static final long DAY = 24L * 3600 * 1000;

   /**
    * Static, so JUnit gives every test of the class the same temporary directory, used as the
    * charts root of ChartTestServer applications.
    */
   @TempDir
   static File chartsRoot;

   /**
    * The component check makes sure the application came up with ProjectileImpl before the charts
    * are registered by scanning the de.norvovex package prefix.
    */
   @Test
   void contactChartListsTheStoredActionsNewestFirstWithTheirContacts() throws Exception {
      Application application = ChartTestServer.application( chartsRoot, "chartstest" );
      assertTrue( application.getComponentOfType( ProjectileImpl.class ) != null );
      // as the server does at its start: every chart registers itself
      ChartRegistry.registerCharts( "de.norvovex" );
      run( application );
   }

   /**
    * Expects the charts to be registered by group and name, then computes the contact chart from
    * two stored actions.
    */
   private void run( Application application ) throws Exception {
      assertTrue( ChartRegistry.isRegistered( "ContactChart", "ContactChart" ) );
      assertTrue( ChartRegistry.isRegistered( "AssessmentChart", "PerformBudgetChart" ) );

      Document contact = store( application, "Contact", new String[] { "Contact", "Customer", "PhoneNumber" },
         new Value[] { new Value( "K1" ), new Value( "Alpha Tools" ), new Value( "0711-4711" ) } );
      // A1 is two days old and A2 one day old, so newest first puts "Send offer" before "Call
      // back".
      long now = System.currentTimeMillis();
      store( application, "Action", new String[] { "Action", "Date", "ToDo", "Contact", "Checked" },
         new Value[] { new Value( "A1" ), new Value( new DateTime( new Date( now - 2 * DAY ) ) ), new Value( "Call back" ),
            new Value( contact.createDocumentLink() ), new Value( 0L ) } );
      // The contact of this action is not stored: the row stays, without customer and phone.
      store( application, "Action", new String[] { "Action", "Date", "ToDo", "Contact", "Checked" },
         new Value[] { new Value( "A2" ), new Value( new DateTime( new Date( now - DAY ) ) ), new Value( "Send offer" ),
            new Value( new DocumentLink( "Default", "Contact", new Value( "K9" ) ) ), new Value( 0L ) } );

      // Only the ContactChart type is set and no input fields, yet both stored actions are
      // expected in the result.
      Document parameters = new Document( application );
      parameters.setType( "ContactChart" );
      Chart chart = ChartRegistry.createChart( application, "ContactChart", "ContactChart" );
      ChartResult result = chart.execute( new DocumentBasedChartParameters( parameters ), false );

      assertTrue( result.getValid() );
      assertEquals( 1, result.getFiles().length );
      // The single result file is read as UTF-8 HTML.
      String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
      int offer = html.indexOf( "Send offer" );
      int call = html.indexOf( "Call back" );
      assertTrue( offer >= 0 && call > offer, html );
      // split with limit -1 keeps trailing empty strings, so the number of pieces minus one counts
      // the occurrences: "a0711-4711b" gives two pieces, so one occurrence. Only A1's contact can
      // supply phone and customer; the K9 row adds neither.
      assertEquals( 1, html.split( "0711-4711", -1 ).length - 1 );
      assertEquals( 1, html.split( "Alpha Tools", -1 ).length - 1 );
   }


   /** An open job not planned to an end is listed with its times and no estimated end. */
   @Test
   void theOpenJobsChartListsAJobWithoutPlannedEnd() throws Exception {
      // Runs against a full server in its own temporary directory; the second constructor argument
      // is null.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         // The user is added to the server's access manager before an application is opened for
         // it.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7740, "0", "chartsh3" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         Document employee = application.create( "Employee" );
         employee.setValue( "Employee", new Value( "chartsh3" ) );
         employee.save();
         Document project = application.create( "Project" );
         project.setValue( "Active", new Value( "Active" ) );
         project.save();
         Document job = application.create( "Job" );
         job.setValue( "Project", new Value( project.createDocumentLink() ) );
         job.setValue( "Employee", new Value( employee.createDocumentLink() ) );
         // No EndDatePlanning is set, which is the case this test names.
         job.setValue( "EstimatedTime", new Value( 8.0 ) );
         job.setValue( "ActualTime", new Value( 3.0 ) );
         job.save();
         Document parameters = application.create( "CostCenterChart" );
         parameters.setValue( "Inputdata", new Value( java.util.Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
         String html = ChartTestServer.run( application, "CostCenterChart", "PerformOpenJobsChart", parameters );
         // The expected cells read 8.0 estimated, 3.0 tracked and 5.0 = 8.0 - 3.0 open.
         assertTrue( html.replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " ).contains( "8.0 3.0 5.0" ), html );
      } finally {
         // Stopped in finally so the server is shut down even when an assertion fails.
         runner.stopServer();
      }
   }

   /**
    * On the shipped installation the charts that ask at their start for the document types they
    * read are created, and the open jobs chart reports a job's estimated, tracked and open time.
    */
   @Test
   void theChartsFindTheTypesOfTheInstallationAndTheOpenJobsTheirTimes() throws Exception {
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7502, "0", "charts" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         // Pairs of chart group and chart name. The loop steps by two and puts the failing chart's
         // name in the message.
         String[] charts = { "ProjectChart", "PerformProjectOverview", "ProjectChart", "PerformProjectOverview2",
            "ProjectChart", "PerformProjectDelta", "AssessmentChart", "PerformCost", "AssessmentChart",
            "PerformProjectDetail_Customerwise", "AssessmentChart", "TravelCosts", "ProductChart", "Report_ProductChart", "OrderChart",
            "CustomerRevenueChart" };
         for( int i = 0; i < charts.length; i += 2 ) {
            assertTrue( ChartRegistry.createChart( application, charts[i], charts[i + 1] ) != null, charts[i + 1] );
         }

         Document employee = application.create( "Employee" );
         employee.setValue( "Employee", new Value( "charts" ) );
         employee.save();
         Document project = application.create( "Project" );
         project.setValue( "Active", new Value( "Active" ) );
         project.setValue( "ProjectBeginDatePlanning", new Value( new DateTime( 2026, 3, 1 ) ) );
         project.setValue( "ProjectEndDatePlanning", new Value( new DateTime( 2026, 3, 31 ) ) );
         project.save();
         Document job = application.create( "Job" );
         job.setValue( "Project", new Value( project.createDocumentLink() ) );
         job.setValue( "Employee", new Value( employee.createDocumentLink() ) );
         job.setValue( "EstimatedTime", new Value( 10.0 ) );
         job.setValue( "ActualTime", new Value( 4.0 ) );
         job.setValue( "EndDatePlanning", new Value( new DateTime( 2026, 3, 31 ) ) );
         job.save();
         Document parameters = application.create( "CostCenterChart" );
         parameters.setValue( "Inputdata", new Value( java.util.Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
         String html = ChartTestServer.run( application, "CostCenterChart", "PerformOpenJobsChart", parameters );
         // This is the same check as the open jobs test, but with a planned end: 10.0 - 4.0 = 6.0
         // open.
         assertTrue( html.replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " ).contains( "10.0 4.0 6.0" ), html );
      } finally {
         runner.stopServer();
      }
   }

   /** The received total of a cost center holds the hours received from other cost centers, not its own. */
   @Test
   void transferredHoursTotalOnlyTheReceivedHours() throws Exception {
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7905, "0", "transferg2" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         // The project belongs to cost center 4100.
         Document project = store( application, "Project", "Project", new Value( "P1" ), "CostCenter", new Value( "4100" ) );
         Value[] jobs = new Value[2];
         // Round 0 stores E0 in cost center 4200, with J0 planned at 10.0 h and 2.0 h booked.
         // Round 1 stores E1 in 4100, the project's own cost center, with J1 planned at 20.0 h and
         // 3.0 h booked.
         for( int i = 0; i < 2; ++i ) {
            Document employee = store( application, "Employee", "Employee", new Value( "E" + i ), "CostCenter",
               new Value( i == 0 ? "4200" : "4100" ) );
            Document job = store( application, "Job", "Job", new Value( "J" + i ), "Employee", new Value( employee.createDocumentLink() ),
               "Project", new Value( project.createDocumentLink() ), "EstimatedTime", new Value( 10.0 * ( i + 1 ) ) );
            store( application, "TimeBit", "Job", new Value( job.createDocumentLink() ), "Date", new Value( new DateTime( 2026, 2, 3 ) ),
               "Time", new Value( 2.0 + i ) );
            jobs[i] = new Value( job.createDocumentLink() );
         }
         Document parameters = application.create( "CostCenterChart" );
         parameters.setValue( "Inputdata", new Value( java.util.Arrays.asList( jobs ) ) );
         parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
         parameters.setValue( "End", new Value( new DateTime( 2026, 2, 31 ) ) );
         String text = ChartTestServer.run( application, "CostCenterChart", "PerformTransferedHours", parameters )
            .replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " );
         // E0's 2 of 10 planned hours are received from 4200; E1's own 3 hours are not
         assertTrue( text.contains( "Total Received (h) 10.00 2.00" ), text );
      } finally {
         runner.stopServer();
      }
   }

   /** An employee filter that matches no employee selects no jobs, not the jobs of all employees. */
   @Test
   void anEmployeeFilterMatchingNoEmployeeSelectsNoJobs() throws Exception {
      // Needs no server: ChartTestServer's application under the shared charts root is enough to
      // call getJobs directly.
      Application application = ChartTestServer.application( chartsRoot, "g6costcenter" );
      store( application, "Job", new String[] { "Job" }, new Value[] { new Value( "g6J1" ) } );
      Document parameters = new Document( application );
      parameters.setType( "CostCenterChart" );
      // One job is stored, yet an empty collection as the last argument must select none at all;
      // the third argument is null.
      assertEquals( 0, de.norvovex.project.CostCenterChart.getJobs( application, parameters, null,
         new com.cyteto.v20.document.CollectionDocumentImpl( application, "" ) ).getDocumentCount() );
   }

}
