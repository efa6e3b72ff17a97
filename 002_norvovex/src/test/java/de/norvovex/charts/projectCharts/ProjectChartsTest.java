/*
 * Checks that the project chart types registered in ChartRegistry compute from stored employees,
 * projects, jobs and time bits. Most tests run inside TestServer.runAs, which passes an
 * application to the test body. They store documents with TestServer.stored, given a type, a key
 * and field/value pairs, and they add job lists to an existing project by passing that project
 * with a null key. Each test then stores a chart parameter document, creates the chart by
 * parameter type and chart name, and executes it. Most search the first result file as UTF-8 HTML
 * for the expected text, while the SAP marking test counts stamped AdditionalInformation documents
 * instead. The last test starts a ChartTestServer in a temporary directory and uses the array form
 * of store.
 */
package de.norvovex.charts.projectCharts;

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

import de.norvovex.charts.ChartTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project charts register at the start and compute from the stored projects, jobs and time
 * trackings: the hours compilation sums each job's tracked time of the period.
 */
class ProjectChartsTest {

   /**
    * Used only by the hours compilation test, as the root directory handed to
    * ChartTestServer.start.
    */
   @TempDir
   static File chartsRoot;

   /** The Gantt table of a signed-in user lists a project's job and milestone that have no dates yet. */
   @Test
   void ganttTableShowsAJobAndAMilestoneNotYetScheduled() throws Exception {
      // runAs gets a number, a name and the body, which receives the application; every document
      // of this test is stored through it.
      de.norvovex.TestServer.runAs( 7840, "ganttH8", application -> {
         Document project = de.norvovex.TestServer.stored( application, "Project", "P7840", "Description", "Quay wall",
            "ProjectBeginDatePlanning", new DateTime( 2026, 2, 1 ), "ProjectEndDatePlanning", new DateTime( 2026, 2, 28 ) );
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7840", "Name", "Quinn", "Active", true );
         // neither is planned yet
         Document job = de.norvovex.TestServer.stored( application, "Job", "J7840", "Description", "Survey piles", "Project", project,
            "Employee", employee );
         Document milestone = de.norvovex.TestServer.stored( application, "Milestone", "M7840", "Description", "Permit granted",
            "Project", project, "Employee", employee );
         // The existing project is passed with a null key, so its Jobs and Milestones fields get
         // lists of links to the job and milestone just stored.
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ),
            "Milestones", java.util.Arrays.asList( milestone.createDocumentLink() ) );
         Document chart = de.norvovex.TestServer.stored( application, "GanttChart", "G7840", "ShowJobs", true, "ShowMilestones", true,
            "Start", new DateTime( 2026, 2, 1 ), "End", new DateTime( 2026, 2, 28 ),
            "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         // The chart is looked up by the parameter document's type "GanttChart" and the chart name
         // "GanttTable". It runs on the stored chart document wrapped in
         // DocumentBasedChartParameters.
         ChartResult result = ChartRegistry.createChart( application, "GanttChart", "GanttTable" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() );
         // Only the first file of the result is read.
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "Survey piles" ) && html.contains( "Permit granted" ), html );
      } );
   }

   /**
    * The Gantt table with the end deviations lists the open job of an employee whose branch
    * calendar has no daily hours, though no day takes off the job's time.
    */
   @Test
   void ganttTableWithDeviationsShowsAJobOfABranchWithoutWorkingHours() throws Exception {
      de.norvovex.TestServer.runAs( 7843, "ganttH9", application -> {
         // AheadThreshold is set to 90.0 on the Projectile customization before anything is stored
         // or charted.
         application.getComponentOfType( de.norvovex.projectile.Projectile.class ).getCustomization( "Projectile" )
            .setValue( "AheadThreshold", new Value( 90.0 ) );
         de.norvovex.TestServer.stored( application, "Calendar", "Harbour", "Filiale", "Harbour" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "P7843", "Description", "Pier deck" );
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7843", "Name", "Sato", "Active", true,
            "Filiale", "Harbour" );
         // The job has 40.0 estimated hours and a planned span from day 5 to day 30, inside the
         // chart's day 1 to 31.
         Document job = de.norvovex.TestServer.stored( application, "Job", "J7843", "Description", "Deck boards", "Project", project,
            "Employee", employee, "EstimatedTime", 40.0, "BeginDatePlanning", new DateTime( 2026, 1, 5 ),
            "EndDatePlanning", new DateTime( 2026, 1, 30 ) );
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         Document chart = de.norvovex.TestServer.stored( application, "GanttChart", "G7843", "ShowJobs", true,
            "Start", new DateTime( 2026, 1, 1 ), "End", new DateTime( 2026, 1, 31 ),
            "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         // assertTimeoutPreemptively runs the chart on another thread and fails the test if it has
         // not returned within 60 seconds, so a run that does not finish fails instead of hanging
         // the suite.
         ChartResult result = org.junit.jupiter.api.Assertions.assertTimeoutPreemptively( java.time.Duration.ofSeconds( 60 ),
            () -> ChartRegistry.createChart( application, "GanttChart", "GanttTable" )
               .execute( new DocumentBasedChartParameters( chart ), false ) );
         assertTrue( result.getValid() );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "Deck boards" ), html );
      } );
   }

   /** The DSK time sheet of two selected projects lists the times of the one, though the other has none in the period. */
   @Test
   void dskTimeSheetListsTheTimesOfAProjectBesideOneWithoutTimes() throws Exception {
      de.norvovex.TestServer.runAs( 7841, "dskH8", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7841", "Name", "Rowe", "Active", true );
         Document dock = de.norvovex.TestServer.stored( application, "Project", "P7841", "Description", "Dock" );
         Document idle = de.norvovex.TestServer.stored( application, "Project", "P7842", "Description", "Idle" );
         Document job = de.norvovex.TestServer.stored( application, "Job", "J7841", "Description", "Dredging", "Project", dock,
            "Employee", employee );
         de.norvovex.TestServer.stored( dock, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", dock,
            "Date", new DateTime( 2026, 2, 3 ), "Time", 3.0, "AssessableTime", 3.0, "Note", "channel" );
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML",
            "Inputdata", java.util.Arrays.asList( dock.createDocumentLink(), idle.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformReportDSKTimeSheet" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         // String.valueOf turns a null error message into the text "null", so the assertion
         // message is never null.
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "channel" ), html );
      } );
   }

   /** The unit effort report run without a start date counts the time booked on the first of this month. */
   @Test
   void unitEffortReportWithoutStartCountsTheTimeOfTheFirstOfTheMonth() throws Exception {
      de.norvovex.TestServer.runAs( 7912, "effortH1", application -> {
         java.util.Calendar today = java.util.Calendar.getInstance();
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7912", "Name", "Yates", "Active", true );
         // External is true on this project.
         Document project = de.norvovex.TestServer.stored( application, "Project", "P7913", "Description", "Lock gate",
            "External", true );
         Document job = de.norvovex.TestServer.stored( application, "Job", "J7913", "Description", "Welding", "Project", project,
            "Employee", employee );
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", project,
            "Date", new DateTime( today.get( java.util.Calendar.YEAR ), today.get( java.util.Calendar.MONTH ), 1 ), "Time", 3.75 );
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Display", "HTML", "EffortType", "Hours",
            "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformProjectEffortUnit" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "3.75" ), html );
      } );
   }

   /** The SAP export of a project and its job, both selected, lists the job's time once. */
   @Test
   void sapExportCountsTheTimeOfAJobOnceThoughItsProjectIsSelectedToo() throws Exception {
      de.norvovex.TestServer.runAs( 7910, "sapH1", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7910", "Name", "Vance", "Active", true );
         Document customer = de.norvovex.TestServer.stored( application, "Customer", "C7910", "Name", "Pier Ltd" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "P7910", "Description", "Jetty",
            "Customer", customer );
         Document job = de.norvovex.TestServer.stored( application, "Job", "J7910", "Description", "Piling", "Project", project,
            "Employee", employee );
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 3 ), "Time", 2.25 );
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML", "Export", false,
            "Inputdata", java.util.Arrays.asList( project.createDocumentLink(), job.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformReportSAPExport" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "2.25" ) && !html.contains( "4.5" ), html );
      } );
   }

   /** The SAP export marks as exported only the times it lists, not those of a project without customer. */
   @Test
   void sapExportMarksOnlyTheTimesItLists() throws Exception {
      // Quay has a customer and Tools has none; each gets one job and one 1.5 hour time bit in the
      // period.
      de.norvovex.TestServer.runAs( 7911, "sapH2", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7911", "Name", "Wade", "Active", true );
         Document customer = de.norvovex.TestServer.stored( application, "Customer", "C7911", "Name", "Quay Ltd" );
         Document billed = de.norvovex.TestServer.stored( application, "Project", "P7911", "Description", "Quay", "Customer", customer );
         Document internal = de.norvovex.TestServer.stored( application, "Project", "P7912", "Description", "Tools" );
         for( Document project : new Document[] { billed, internal } ) {
            // The job key is "J" plus the project key without its first character: P7911 gives
            // J7911 and P7912 gives J7912.
            Document job = de.norvovex.TestServer.stored( application, "Job", "J" + project.stringValue( "Project" ).substring( 1 ),
               "Description", "Work", "Project", project, "Employee", employee );
            de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
            de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee,
               "Project", project, "Date", new DateTime( 2026, 2, 3 ), "Time", 1.5 );
         }
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML",
            "Inputdata", java.util.Arrays.asList( billed.createDocumentLink(), internal.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformReportSAPExport" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         // one time is stamped with the export date; that of the project without customer is offered again
         int marked = 0;
         // After the export, every AdditionalInformation document is queried and those with a
         // non-null Text10 are counted. Exactly one is expected, the time of the project with a
         // customer.
         for( Document information : application.perform( com.cyteto.v20.datastore.Query.create( false, "AdditionalInformation" ) ) ) {
            marked += information.getValue( "Text10" ).isNull() ? 0 : 1;
         }
         assertEquals( 1, marked );
      } );
   }

   /** The controlling report of a project not yet scheduled is built; its planned begin and end stay blank. */
   @Test
   void projectControllingReportsAProjectWithoutPlannedDates() throws Exception {
      // This project has no planned dates. The assertion only checks that the report's
      // "Projektnummer:" label is present.
      de.norvovex.TestServer.runAs( 7920, "ctrlG2", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7920", "Name", "Vance", "Active", true );
         Document occupation = de.norvovex.TestServer.stored( application, "Occupation", "O4820", "Description", "Engineer" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "P4820", "Description", "Lock gate" );
         Document job = de.norvovex.TestServer.stored( application, "Job", "J4820", "Description", "Gate design", "Project", project,
            "Employee", employee, "Occupation", occupation );
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 3 ), "Time", 2.0, "Note", "hinges" );
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML", "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "ProjectControlling" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "Projektnummer:" ), html );
      } );
   }

   /** The skill matrix keeps the time of a job that has no occupation in the project's total. */
   @Test
   void skillMatrixCountsTheTimeOfAJobWithoutOccupation() throws Exception {
      // Welding has the occupation Welder and Survey has none. The project total must be 3.0 + 1.5
      // = 4.5, accepted with either a point or a comma as the decimal separator.
      de.norvovex.TestServer.runAs( 7921, "skillG2", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7921", "Name", "Ward", "Active", true );
         Document occupation = de.norvovex.TestServer.stored( application, "Occupation", "O4821", "Description", "Welder" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "P4821", "Description", "Pier head" );
         Document welding = de.norvovex.TestServer.stored( application, "Job", "J4821", "Description", "Welding", "Project", project,
            "Employee", employee, "Occupation", occupation );
         Document survey = de.norvovex.TestServer.stored( application, "Job", "J4822", "Description", "Survey", "Project", project,
            "Employee", employee );
         de.norvovex.TestServer.stored( project, null, "Jobs",
            java.util.Arrays.asList( welding.createDocumentLink(), survey.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", welding, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 3 ), "Time", 3.0 );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", survey, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 4 ), "Time", 1.5 );
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML", "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformReportSkillMatrix" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "Welder" ) && ( html.contains( "4.5" ) || html.contains( "4,5" ) ), html );
      } );
   }

   /** The multi matrix shows the column of the row totals when the row total is asked for. */
   @Test
   void multiMatrixShowsTheColumnOfTheRowTotals() throws Exception {
      // The single job gets two bits, 3.0 and 4.25. The chart puts employees on Axis_X and
      // projects on Axis_Y, with one ResultMode, "Actual Time", and SumYTotal true.
      de.norvovex.TestServer.runAs( 7922, "E7922", application -> {
         Document employee = de.norvovex.TestServer.stored( application, "Employee", "E7922", "Name", "Yates", "Active", true );
         Document occupation = de.norvovex.TestServer.stored( application, "Occupation", "O4822", "Description", "Diver" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "P4822", "Description", "Breakwater" );
         Document job = de.norvovex.TestServer.stored( application, "Job", "J4823", "Description", "Inspection", "Project", project,
            "Employee", employee, "Occupation", occupation );
         de.norvovex.TestServer.stored( project, null, "Jobs", java.util.Arrays.asList( job.createDocumentLink() ) );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 3 ), "Time", 3.0 );
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", job, "Employee", employee, "Project", project,
            "Date", new DateTime( 2026, 2, 5 ), "Time", 4.25 );
         Document chart = de.norvovex.TestServer.stored( application, "MultiMatrixChart", null, "Start", new DateTime( 2026, 2, 1 ),
            "End", new DateTime( 2026, 2, 28 ), "Display", "HTML", "Axis_X", "Employee", "Axis_Y", "Projects",
            "ResultMode", java.util.Arrays.asList( new Value( "Actual Time" ) ), "SumYTotal", true,
            "Inputdata", java.util.Arrays.asList( project.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "MultiMatrixChart", "PerformMultiMatrix" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         // the column of the row totals beside the employees' columns
         assertTrue( html.contains( "<th>Total" ), html );
      } );
   }

   /** The negative FTE report lists two employees of the same job level and name on a line each. */
   @Test
   void negativeFteReportListsTwoEmployeesOfTheSameLevelAndName() throws Exception {
      // The two employees share Name and JobLevel and differ only in key and Note. Both notes must
      // appear, so neither employee's line may replace the other's.
      de.norvovex.TestServer.runAs( 7930, "fteH1", application -> {
         Document first = de.norvovex.TestServer.stored( application, "Employee", "E7930", "Name", "Hale", "JobLevel", "Senior",
            "Active", true, "Note", "quay team" );
         Document second = de.norvovex.TestServer.stored( application, "Employee", "E7931", "Name", "Hale", "JobLevel", "Senior",
            "Active", true, "Note", "dock team" );
         // The input here is the two employees themselves, over days 2 to 16.
         Document chart = de.norvovex.TestServer.stored( application, "ProjectChart", null, "Start", new DateTime( 2026, 2, 2 ),
            "End", new DateTime( 2026, 2, 16 ), "Display", "HTML",
            "Inputdata", java.util.Arrays.asList( first.createDocumentLink(), second.createDocumentLink() ) );
         ChartResult result = ChartRegistry.createChart( application, "ProjectChart", "PerformReportNegativeFTEChart" )
            .execute( new DocumentBasedChartParameters( chart ), false );
         assertTrue( result.getValid() && result.getFiles().length > 0, String.valueOf( result.getErrorMessage() ) );
         String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
         assertTrue( html.contains( "quay team" ) && html.contains( "dock team" ), html );
      } );
   }

   @Test
   void hoursCompilationSumsTheTrackedTimeOfEachJobInThePeriod() throws Exception {
      // start returns the application of the chart server rooted in chartsRoot. The registration
      // check runs before the chart is created.
      Application application = ChartTestServer.start( chartsRoot, "projectcharts" );
      assertTrue( ChartRegistry.isRegistered( "ProjectChart", "PerformHoursCompChart" ) );

      // In this form of store, field names and values pair up by index, with the first pair being
      // the key.
      Document employee = store( application, "Employee", new String[] { "Employee", "Name", "Active" },
         new Value[] { new Value( "E1" ), new Value( "Miller" ), new Value( true ) } );
      Document project = store( application, "Project", new String[] { "Project", "Number", "ShortDescription" },
         new Value[] { new Value( "P1" ), new Value( "4711" ), new Value( "Harbour Bridge" ) } );
      // The project is made its own TopProject and saved again.
      project.setValue( "TopProject", new Value( project.createDocumentLink() ) );
      project.save();
      Document design = store( application, "Job", new String[] { "Job", "Description", "Employee", "Project" },
         new Value[] { new Value( "J1" ), new Value( "Static design" ), new Value( employee.createDocumentLink() ),
            new Value( project.createDocumentLink() ) } );
      Document review = store( application, "Job", new String[] { "Job", "Description", "Employee", "Project" },
         new Value[] { new Value( "J2" ), new Value( "Plan review" ), new Value( employee.createDocumentLink() ),
            new Value( project.createDocumentLink() ) } );
      // a job whose project is not stored: its time is left out
      Document lost = store( application, "Job", new String[] { "Job", "Description", "Employee", "Project" },
         new Value[] { new Value( "J3" ), new Value( "Lost job" ), new Value( employee.createDocumentLink() ),
            new Value( new DocumentLink( "Default", "Project", new Value( "P9" ) ) ) } );
      // All five time bits share these fields, with keys T1 to T5.
      String[] bitFields = { "TimeBit", "Job", "Date", "Time", "Note" };
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T1" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 2 ) ), new Value( 2.5 ), new Value( "calc" ) } );
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T2" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 3 ) ), new Value( 4.0 ), new Value( "drawings" ) } );
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T3" ), new Value( review.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 4 ) ), new Value( 1.25 ), new Value( "meeting" ) } );
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T4" ), new Value( lost.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 4 ) ), new Value( 9.0 ), new Value( "elsewhere" ) } );
      // outside the period
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T5" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 4, 1 ) ), new Value( 7.0 ), new Value( "later" ) } );

      // The parameter document is never stored and has no Inputdata; only its type and the period
      // are set.
      Document parameters = new Document( application );
      parameters.setType( "ProjectChart" );
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 28 ) ) );
      Chart chart = ChartRegistry.createChart( application, "ProjectChart", "PerformHoursCompChart" );
      ChartResult result = chart.execute( new DocumentBasedChartParameters( parameters ), false );

      assertTrue( result.getValid() );
      // The hours compilation must produce exactly one file.
      assertEquals( 1, result.getFiles().length );
      String html = new String( Files.readAllBytes( result.getFiles()[0].toPath() ), StandardCharsets.UTF_8 );
      assertTrue( html.contains( "drawings" ) && html.contains( "meeting" ), html );
      assertTrue( html.contains( "6.5" ) || html.contains( "6,5" ), html );
      assertTrue( !html.contains( "elsewhere" ) && !html.contains( "later" ), html );
   }

}
