/*
 * Checks several employee, project and capacity charts. Each test stores a small set of employees,
 * contracts, jobs and time entries in a test application, runs one chart on a parameters document
 * and inspects the HTML it writes. Data goes in through ChartTestServer.store. Charts run either
 * through ChartTestServer.run, which returns the HTML as a string, or through
 * ChartRegistry.createChart and execute, whose ChartResult carries the files. DateTime months
 * count from zero: month 0 is January, so most dates here fall in March 2026. Two tests start a
 * full server with ProjectileRunner and stop it in a finally block.
 */
package de.norvovex.charts.employeeCharts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.ChartTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The employee charts register at the start and compute from the stored employees, jobs and time
 * trackings: the report of exceeded maximum time lists each employee's days with more than ten
 * tracked hours.
 */
class EmployeeChartsTest {

   /**
    * Static, so JUnit creates this directory once for the whole class and every test shares it;
    * each test passes its own name with it to ChartTestServer.
    */
   @TempDir
   static File chartsRoot;

   @Test
   void exceedingMaxTimeListsTheDaysOverTenHoursOfEachEmployee() throws Exception {
      Application application = ChartTestServer.application( chartsRoot, "employeecharts" );
      Document occupationType = new DocumentImpl( application );
      occupationType.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "Occupation" ) );
      occupationType.setValue( "IgnoreInMaxTime", new Value( false ) );
      // The Occupation template defaults IgnoreInMaxTime to false and is added as the session
      // template "Default" for this application.
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( occupationType, "Default", false ) );
      // Registers the charts found under the "de.norvovex" prefix; the assertion after it fails
      // before any data is stored if the max-time report is not among them.
      ChartRegistry.registerCharts( "de.norvovex" );
      assertTrue( ChartRegistry.isRegistered( "EmployeeChart", "PerformReportEmployeeExceedingMaxTime" ) );

      // This form of store takes the document type and two parallel arrays, field names and values
      // matched by index, and returns the stored document, whose link the jobs below use.
      Document miller = store( application, "Employee", new String[] { "Employee", "Name", "Active" },
         new Value[] { new Value( "E1" ), new Value( "Miller" ), new Value( true ) } );
      Document baker = store( application, "Employee", new String[] { "Employee", "Name", "Active" },
         new Value[] { new Value( "E2" ), new Value( "Baker" ), new Value( true ) } );
      Document design = store( application, "Occupation", new String[] { "Occupation", "IgnoreInMaxTime" },
         new Value[] { new Value( "Design" ), new Value( false ) } );
      // Travel is marked IgnoreInMaxTime, so its hours must not count toward a day's total.
      Document travel = store( application, "Occupation", new String[] { "Occupation", "IgnoreInMaxTime" },
         new Value[] { new Value( "Travel" ), new Value( true ) } );
      // Miller gets one job per occupation, so a single day can mix counted and ignored hours;
      // Baker gets one design job.
      String[] jobFields = { "Job", "Employee", "Occupation" };
      Document millerDesign = store( application, "Job", jobFields, new Value[] { new Value( "J1" ),
         new Value( miller.createDocumentLink() ), new Value( design.createDocumentLink() ) } );
      Document millerTravel = store( application, "Job", jobFields, new Value[] { new Value( "J2" ),
         new Value( miller.createDocumentLink() ), new Value( travel.createDocumentLink() ) } );
      Document bakerDesign = store( application, "Job", jobFields, new Value[] { new Value( "J3" ),
         new Value( baker.createDocumentLink() ), new Value( design.createDocumentLink() ) } );
      String[] bitFields = { "TimeBit", "Job", "Date", "Time" };
      // Each row is id, job, date and hours. The dates fall in March 2026, inside the Start and
      // End set below.
      Object[][] bits = {
         // Miller: 6 + 4.5 hours on the 2nd: over ten
         { "T1", millerDesign, new DateTime( 2026, 2, 2 ), 6.0 }, { "T2", millerDesign, new DateTime( 2026, 2, 2 ), 4.5 },
         // 8 hours and 5 hours of travel, which the limit leaves out, on the 3rd
         { "T3", millerDesign, new DateTime( 2026, 2, 3 ), 8.0 }, { "T4", millerTravel, new DateTime( 2026, 2, 3 ), 5.0 },
         // Baker: 11 hours on the 4th, and exactly ten on the 5th
         { "T5", bakerDesign, new DateTime( 2026, 2, 4 ), 11.0 }, { "T6", bakerDesign, new DateTime( 2026, 2, 5 ), 10.0 } };
      for( Object[] bit : bits ) {
         // The casts follow the row layout above; a row in another order fails with
         // ClassCastException.
         store( application, "TimeBit", bitFields, new Value[] { new Value( (String) bit[0] ),
            new Value( ( (Document) bit[1] ).createDocumentLink() ), new Value( (DateTime) bit[2] ), new Value( (Double) bit[3] ) } );
      }

      Document parameters = new Document( application );
      parameters.setType( "EmployeeChart" );
      // The report period runs from March 1 to March 28, 2026, and covers every time entry above.
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 28 ) ) );
      Chart chart = ChartRegistry.createChart( application, "EmployeeChart", "PerformReportEmployeeExceedingMaxTime" );
      ChartResult result = chart.execute( new DocumentBasedChartParameters( parameters ), false );

      assertTrue( result.getValid() );
      // The report writes exactly one file, whose HTML is read as UTF-8 on the next line.
      assertEquals( 1, result.getFiles().length );
      String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
      // Miller's March 2 total is 6 + 4.5 = 10.5. Either decimal separator is accepted, since
      // number formatting may follow the locale.
      assertTrue( html.contains( "10.5" ) || html.contains( "10,5" ), html );
      assertTrue( html.contains( "11" ), html );
      // On March 3, 8 + 5 = 13 would show only if the travel hours counted; the 8 design hours
      // alone stay under ten, so that day must not appear.
      assertTrue( !html.contains( "13" ), html );
      // With limit -1, split yields one piece more than there are "<tr" occurrences, so
      // subtracting two counts every row but the first. The two rows are Miller's March 2 and
      // Baker's March 4; Baker's exactly ten hours on March 5 are not over ten.
      assertEquals( 2, html.split( "<tr", -1 ).length - 2, html );
   }

   @Test
   void overTimeOfAMonthTakesOnlyTheContractOfThatMonth() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "overtimeh6" );
      Document contractType = new DocumentImpl( application );
      contractType.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "EmployeeContract" ) );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( contractType, "Default", false ) );
      // This form of store takes field names and values in turn instead of two arrays. The
      // Standard calendar has 5 working days of 8 hours.
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingDaysWeek", new Value( 5.0 ), "WorkingHoursDay", new Value( 8.0 ) );
      // the contract of January, ended, and the one from February on: 8 hours Monday to Friday
      Document[] contracts = new Document[2];
      // With c = 0 this stores EC7800, beginning January 1; with c = 1 it stores EC7801, beginning
      // February 1. Each has 100 work time and 8 planned hours on every weekday.
      for( int c = 0; c < 2; ++c ) {
         contracts[c] = store( application, "EmployeeContract", "EmployeeContract", new Value( "EC780" + c ), "ContractBegin",
            new Value( new DateTime( 2026, c, 1 ) ), "WorkTime", new Value( 100.0 ), "PlannedTimeMonday", new Value( 8.0 ),
            "PlannedTimeTuesday", new Value( 8.0 ), "PlannedTimeWednesday", new Value( 8.0 ), "PlannedTimeThursday", new Value( 8.0 ),
            "PlannedTimeFriday", new Value( 8.0 ) );
      }
      // The end is set after the contract was stored, so save is needed to write the change back.
      contracts[0].setValue( "ContractEnd", new Value( new DateTime( 2026, 0, 31 ) ) );
      contracts[0].save();
      Document ward = store( application, "Employee", "Employee", new Value( "E7800" ), "Name", new Value( "Ward" ), "Active", new Value( true ),
         "Status", new Value( "Fixed" ), "Filiale", new Value( "Standard" ), "Contracts",
         new Value( java.util.Arrays.asList( new Value( contracts[0].createDocumentLink() ), new Value( contracts[1].createDocumentLink() ) ) ) );
      // A single day of 8 present hours on February 2 is all the time Ward worked.
      store( application, "WorkingTime", "Employee", new Value( ward.createDocumentLink() ), "Date", new Value( new DateTime( 2026, 1, 2 ) ),
         "Duration", new Value( 8.0 ), "Presence", new Value( "Present" ) );

      Document parameters = new Document( application );
      parameters.setType( "EmployeeChart" );
      // The Inputdata list is set first, and the employee's link is then added to the list that
      // collectionValue returns.
      parameters.setValue( "Inputdata", new Value( new com.cyteto.v20.document.ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( ward.createDocumentLink() ) );
      // The period is February 1 to 28, so the chart shows a February line carrying January's
      // balance.
      parameters.setValue( "Start", new Value( new DateTime( 2026, 1, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 1, 28 ) ) );
      // January 2026 has 22 weekdays, since it begins on a Thursday, and February has 20, being
      // four full weeks. So January gives -22 × 8 = -176, February plans 20 × 8 = 160, and -176 +
      // 8 - 160 = -328.
      String html = ChartTestServer.run( application, "EmployeeChart", "PerformEmployeeOverTime", parameters );
      // February's balance: January's -176 (22 days of 8 hours), 8 hours worked against 160 planned by the one contract of February
      assertTrue( html.contains( "<td>February 2026</td><td>-176</td><td>160</td><td>8</td><td>-328</td><td></td><td>0</td><td>0</td><td>0</td><td>-328</td>" ), html );
   }

   /** The time storage of an employee with a contract is the stored balance plus the changes booked since. */
   @Test
   void timeStorageAddsTheChangesToTheStoredBalance() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "g2timestorage" );
      // the employees' template with a time storage, which gives the chart its column
      Document employeeType = new DocumentImpl( application );
      employeeType.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "Employee" ) );
      employeeType.setValue( "TimeStorage", new Value( 0.0 ) );
      // Added as the session template "Default", the same way the other tests add their templates.
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( employeeType, "Default", false ) );
      // EC1 begins January 1 with 100 work time and no end, so it covers the whole report period.
      Document contract = store( application, "EmployeeContract", "EmployeeContract", new Value( "EC1" ), "ContractBegin",
         new Value( new DateTime( 2026, 0, 1 ) ), "WorkTime", new Value( 100.0 ) );
      // Lee's stored balance is 12.5 hours.
      Document lee = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Lee" ), "Active", new Value( true ),
         "TimeStorage", new Value( 12.5 ), "Contracts", new Value( java.util.Arrays.asList( new Value( contract.createDocumentLink() ) ) ) );
      // One change of type TimeStorage, booked March 10, adds 1.0 hour.
      store( application, "EmployeeTimeAccountChange", "Employee", new Value( lee.createDocumentLink() ), "EmployeeTimeAccountChangeType",
         new Value( "TimeStorage" ), "BookingDate", new Value( new DateTime( 2026, 2, 10 ) ), "Amount", new Value( 1.0 ) );

      Document parameters = new Document( application );
      parameters.setType( "EmployeeChart" );
      parameters.setValue( "Inputdata", new Value( new com.cyteto.v20.document.ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( lee.createDocumentLink() ) );
      // Only End is given, March 31; the March 10 booking falls before it, so the overview should
      // show 12.5 + 1.0 = 13.5.
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 31 ) ) );
      String html = ChartTestServer.run( application, "EmployeeChart", "PerformTimeAccountsOverview", parameters );
      assertTrue( html.contains( "13.5" ), html );
      // and so in the time accounts report, up to the same day
      com.cyteto.v20.document.CollectionDocument employees = new com.cyteto.v20.document.CollectionDocument( application );
      employees.addDocument( lee );
      // fillReportDocuments takes the employees and a date, here April 1 (month index 3). It
      // returns documents in order, and the first belongs to Lee, so its TimeStorage must equal
      // 13.5 within 1e-9.
      assertEquals( 13.5, new EmployeeChart_TimeAccountsReport( application ).fillReportDocuments( employees, new DateTime( 2026, 3, 1 ) )
         .getDocument( 0 ).doubleValue( "TimeStorage" ), 1e-9 );
   }

   @Test
   void overtimeReserveLeavesOutAContractThatBeginsAfterThePeriod() throws Exception {
      // The runner works in a fresh temporary directory. startServer has to come before
      // Server.getServer is used below, and the finally block stops the server even when an
      // assertion fails.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         // The user with id 7821 is registered with the running server's access manager, and the
         // application is then bound to that user.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7821, "0", "reserveh7" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         // The current contract runs from January 1 to March 10, so it covers the first ten days
         // of the March period.
         Document current = store( application, "EmployeeContract", "EmployeeContract", new Value( "EC7821" ),
            "ContractBegin", new Value( new DateTime( 2026, 0, 1 ) ), "ContractEnd", new Value( new DateTime( 2026, 2, 10 ) ),
            "InternalPrice", new Value( 50.0 ) );
         // The next contract begins April 10 (month index 3), after the period ends on March 31.
         Document next = store( application, "EmployeeContract", "EmployeeContract", new Value( "EC7822" ),
            "ContractBegin", new Value( new DateTime( 2026, 3, 10 ) ), "InternalPrice", new Value( 50.0 ) );
         Document employee = store( application, "Employee", "Employee", new Value( "E7821" ), "Name", new Value( "Reserve" ),
            "Active", new Value( true ) );
         // store already saved the employee without contracts; both links are added to Contracts
         // here, and the save at 176 writes them.
         employee.collectionValue( "Contracts" ).add( new Value( current.createDocumentLink() ) );
         employee.collectionValue( "Contracts" ).add( new Value( next.createDocumentLink() ) );
         employee.save();

         // The parameters document comes from application.createDocument, and its Inputdata list
         // is filled directly.
         Document parameters = application.createDocument( "EmployeeChart" );
         parameters.collectionValue( "Inputdata" ).add( new Value( employee.createDocumentLink() ) );
         parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
         parameters.setValue( "End", new Value( new DateTime( 2026, 2, 31 ) ) );
         String html = ChartTestServer.run( application, "EmployeeChart", "PerformReportOvertimeReserve", parameters );
         // one line, for the contract's part of the period; none for the contract of April
         assertEquals( 1, html.split( "<tr", -1 ).length - 2, html );
      }
      finally {
         runner.stopServer();
      }
   }

   @Test
   void dailyTrackedTimeTableKeepsEachEntryOfAJobWithoutStartOnOneDay() throws Exception {
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         // Id 7820 and name "tableh7" differ from the user of the reserve test.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7820, "0", "tableh7" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         Document employee = store( application, "Employee", "Employee", new Value( "E7820" ), "Name", new Value( "Table" ),
            "Active", new Value( true ) );
         Document project = store( application, "Project", "Project", new Value( "P7820" ), "Number", new Value( "4711" ) );
         // The job is planned over March 1 to 31 and linked to both the employee and the project.
         Document job = store( application, "Job", "Job", new Value( "J7820" ), "Description", new Value( "Design" ),
            "Employee", new Value( employee.createDocumentLink() ), "Project", new Value( project.createDocumentLink() ),
            "BeginDatePlanning", new Value( new DateTime( 2026, 2, 1 ) ), "EndDatePlanning", new Value( new DateTime( 2026, 2, 31 ) ) );
         // two entries of the job on one day, neither with a start
         for( double time : new double[] { 3.0, 1.25 } ) {
            // Each entry is stored with only job, date and time, with no Start and no TimeBit id.
            store( application, "TimeBit", "Job", new Value( job.createDocumentLink() ), "Date", new Value( new DateTime( 2026, 2, 3 ) ),
               "Time", new Value( time ) );
         }

         Document parameters = application.createDocument( "EmployeeChart" );
         parameters.collectionValue( "Inputdata" ).add( new Value( employee.createDocumentLink() ) );
         parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
         parameters.setValue( "End", new Value( new DateTime( 2026, 2, 31 ) ) );
         // Two rows are expected, one per entry, rather than one merged row of 3 + 1.25 = 4.25.
         String html = ChartTestServer.run( application, "EmployeeChart", "PerformReport_DailyTrackedTimeTable", parameters );
         // a row for each entry: 3 and 1.25 hours
         assertEquals( 2, html.split( "<tr", -1 ).length - 2, html );
         assertTrue( html.contains( "1.25" ) || html.contains( "1,25" ), html );
      }
      finally {
         runner.stopServer();
      }
   }

   @Test
   void occupationOfAProjectComparesTheTrackedWithThePlannedTimeOfItsJobs() throws Exception {
      // No registerCharts call precedes this assertion here, so it only passes if start has made
      // the ProjectChart charts available.
      Application application = ChartTestServer.start( chartsRoot, "occupation" );
      assertTrue( ChartRegistry.isRegistered( "ProjectChart", "PerformEmployeeOccupationChart2" ) );

      store( application, "Calendar", new String[] { "Calendar", "WorkingDaysWeek", "WorkingHoursDay" },
         new Value[] { new Value( "Standard" ), new Value( 5.0 ), new Value( 8.0 ) } );
      // Miller's Filiale is "Standard", the same name as the calendar stored just above.
      Document miller = store( application, "Employee", new String[] { "Employee", "Name", "Active", "Filiale" },
         new Value[] { new Value( "E1" ), new Value( "Miller" ), new Value( true ), new Value( "Standard" ) } );
      Document project = store( application, "Project", new String[] { "Project", "Number" },
         new Value[] { new Value( "P1" ), new Value( "4711" ) } );
      Document other = store( application, "Project", new String[] { "Project", "Number" },
         new Value[] { new Value( "P2" ), new Value( "4712" ) } );
      String[] jobFields = { "Job", "Employee", "Project", "EstimatedTime", "BeginDatePlanning", "EndDatePlanning" };
      // All three jobs share these two Value objects, planning them from February 1 to March 28.
      Value from = new Value( new DateTime( 2026, 1, 1 ) );
      Value till = new Value( new DateTime( 2026, 2, 28 ) );
      Document design = store( application, "Job", jobFields, new Value[] { new Value( "J1" ),
         new Value( miller.createDocumentLink() ), new Value( project.createDocumentLink() ), new Value( 40.0 ), from, till } );
      // planned without any tracked time: left out unless asked for
      Document review = store( application, "Job", jobFields, new Value[] { new Value( "J2" ),
         new Value( miller.createDocumentLink() ), new Value( project.createDocumentLink() ), new Value( 8.0 ), from, till } );
      // a job of another project
      Document support = store( application, "Job", jobFields, new Value[] { new Value( "J3" ),
         new Value( miller.createDocumentLink() ), new Value( other.createDocumentLink() ), new Value( 8.0 ), from, till } );
      // The project's Jobs list holds design and review only. Support names the other project, so
      // it is not part of this project.
      project.setValue( "Jobs", new Value( new com.cyteto.v20.document.ValueList() ) );
      project.collectionValue( "Jobs" ).add( new Value( design.createDocumentLink() ) );
      project.collectionValue( "Jobs" ).add( new Value( review.createDocumentLink() ) );
      project.save();
      String[] bitFields = { "TimeBit", "Job", "Date", "Time" };
      // Design is tracked with 7.5 hours on March 2 and 6.25 hours on March 3, both inside the
      // period.
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T1" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 2 ) ), new Value( 7.5 ) } );
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T2" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 3 ) ), new Value( 6.25 ) } );
      // Support's 3 hours fall on March 3 too, but belong to the other project and must not count.
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T3" ), new Value( support.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 3 ) ), new Value( 3.0 ) } );

      Document parameters = new Document( application );
      parameters.setType( "ProjectChart" );
      parameters.setValue( "Inputdata", new Value( new com.cyteto.v20.document.ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 28 ) ) );
      String html = ChartTestServer.run( application, "ProjectChart", "PerformEmployeeOccupationChart2", parameters );
      // The tracked total is 7.5 + 6.25 = 13.75; counting support as well would give 16.75.
      assertTrue( html.contains( "13.75" ) || html.contains( "13,75" ), html );
      // Only design appears, because review has no tracked time and is left out by default.
      assertEquals( 1, html.split( "<tr", -1 ).length - 2, html );

      // The same parameters document is reused, so project, Start and End stay as before and only
      // the flag is added.
      parameters.setValue( "ShowDocumentsWithoutTrackedTime", new Value( true ) );
      // The chart is run directly here to read the file from the ChartResult.
      ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformEmployeeOccupationChart2" )
         .execute( new DocumentBasedChartParameters( parameters ), false );
      html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
      // Review now gets its own row next to design, which makes two.
      assertEquals( 2, html.split( "<tr", -1 ).length - 2, html );
   }

   @Test
   void coreTimeOverrunListsAPeriodStartingBeforeTheConfiguredCoreTime() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "coretime" );
      // The core time is set on the Projectile component's default settings document, from 8:00 to
      // 17:00; the four trailing arguments give hour, minute and two zero fields.
      Document settings = application.getComponentOfType( de.norvovex.projectile.Projectile.class ).getProjectileDefault().getDocument();
      settings.setValue( "BeginCoreTime", new Value( new DateTime( 2026, 2, 1, 8, 0, 0, 0 ) ) );
      settings.setValue( "EndCoreTime", new Value( new DateTime( 2026, 2, 1, 17, 0, 0, 0 ) ) );
      Document miller = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Miller" ), "Active", new Value( true ) );
      Document job = store( application, "Job", "Job", new Value( "J1" ), "Employee", new Value( miller.createDocumentLink() ) );
      // The entry runs from 07:30 to 11:30 on March 2, starting 30 minutes before the 08:00
      // core-time begin.
      store( application, "TimeBit", "TimeBit", new Value( "T1" ), "Job", new Value( job.createDocumentLink() ),
         "Date", new Value( new DateTime( 2026, 2, 2 ) ), "Start", new Value( "0730" ), "End", new Value( "1130" ), "Time", new Value( 4.0 ) );

      Document parameters = new Document( application );
      parameters.setType( "EmployeeChart" );
      parameters.setValue( "Inputdata", new Value( new com.cyteto.v20.document.ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( miller.createDocumentLink() ) );
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 28 ) ) );
      String html = ChartTestServer.run( application, "EmployeeChart", "PerformCoreTimeOverrun", parameters );
      // Exactly one row is expected, for the single entry that starts before core time.
      assertEquals( 1, html.split( "<tr", -1 ).length - 2, html );
   }

   @Test
   void utilizationAndCapacityAsksForTheEndWhenItIsEmpty() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "utilization" );
      Document miller = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Miller" ), "Active", new Value( true ) );

      // Only Start is set; End is left empty on purpose.
      Document parameters = new Document( application );
      parameters.setType( "CapacityChart" );
      parameters.setValue( "Inputdata", new Value( new com.cyteto.v20.document.ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( miller.createDocumentLink() ) );
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      // The chart is executed directly, since the result is expected to be invalid and no file is
      // read.
      ChartResult result = ChartRegistry.createChart( application, "CapacityChart", "PerformEmployeeUtilizationAndCapacityChart" )
         .execute( new DocumentBasedChartParameters( parameters ), false );
      // An empty End has to make the result invalid and come with an error message instead of
      // producing a chart.
      assertTrue( !result.getValid() && result.getErrorMessage() != null );
   }

}
