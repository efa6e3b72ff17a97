/*
 * Runs every chart registered in ChartRegistry and every key figure listed by ProjectileFigures on
 * a server started in a temporary directory, reading both lists through reflection on private
 * static fields. The first test stores one March data set through store and storeDataSet, runs
 * each chart through chart and input, checks its files with checkOutput and counts outputs,
 * messages and exceptions. The second stores November in two passes with storeMonth and compares
 * each chart's output, reduced by shown, before and after the month's bookings, checking parts of
 * some outputs against MONTH. All helpers share the application field, which each test sets after
 * the server starts and before storing anything.
 */
package de.norvovex.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.figures.ProjectileFigures;
import de.norvovex.projectile.Projectile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Every registered chart and every key figure of a signed-in user's application as the server
 * starts it, on one small stored data set of one month: each chart writes its output or says why
 * it cannot, each figure gives its value, none ends in an exception.
 */
class AllChartsAndFiguresTest {

   /**
    * The signed-in session every helper creates, queries and runs charts in; each test sets it
    * right after startServer, so store, input and chart cannot be called before that.
    */
   private UserApplication application;

   /** The period of the cost center utilization's columns. */
   private String period = "Monthly";

   /**
    * Stores a document of the given type, keyed through the field named like the type when key is
    * not null, with values given as name/value pairs. A null value is skipped and leaves its field
    * unset, a Document becomes its link, a Document[] a list of links, anything else goes through
    * Value.create. An odd count of values fails with an ArrayIndexOutOfBoundsException at values[i
    * + 1]. The document is saved before it is returned, so later links to it name a stored
    * document.
    */
   private Document store( String type, String key, Object... values ) throws Exception {
      Document document = application.create( type );
      if( key != null ) {
         document.setValue( type, new Value( key ) );
      }
      for( int i = 0; i < values.length; i += 2 ) {
         Object value = values[i + 1];
         if( value == null ) {
            continue;
         }
         if( value instanceof Document ) {
            value = ( (Document) value ).createDocumentLink();
         }
         else if( value instanceof Document[] ) {
            List<Object> links = new ArrayList<>();
            for( Document linked : (Document[]) value ) {
               links.add( linked.createDocumentLink() );
            }
            value = links;
         }
         document.setValue( (String) values[i], Value.create( value ) );
      }
      document.save();
      return document;
   }

   /**
    * A day of March 2026, the data set's month; months count from 0 here, as 10 does for November
    * in november.
    */
   private static DateTime day( int day ) {
      return new DateTime( 2026, 2, day );
   }

   /**
    * The data set: March 2026 of a customer's fixed price project with a subproject and an internal project of another
    * unit, two employees with contracts and a planned role, five jobs, an estimation, time bits over eleven days (one
    * long day), working times with a holiday and a sick day, cost types, offers, an invoice with a line, the times it
    * bills and a payment, a receipt, a budget, a cost center, a state report, a calendar entry, a product module with a
    * version and a ticket, the core time of the working day.
    */
   private void storeDataSet() throws Exception {
      // The units name E0 as manager before any employee is stored; the link is built from the key
      // alone, and E0 is stored under that key further down.
      List<DocumentLink> lead = Arrays.asList( new DocumentLink( "Default", "Employee", new Value( "E0" ) ) );
      Document unit = store( "Unit", "U1", "Name", "Development", "CostCenter", "4100", "UnitManagers", lead );
      Document operations = store( "Unit", "U2", "Name", "Operations", "CostCenter", "4200", "UnitManagers", lead );
      Document costCenter = store( "CostCenter", "CC1", "Name", "Engineering", "Number", "4100" );
      Document occupation = store( "Occupation", "Design", "Price", 90.0, "TravelOccupation", false );
      // Travel needs its parent stored first, so the parent's Subcosts are set afterwards and the
      // parent is saved a second time.
      Document projectCost = store( "Cost", "Projektkosten" );
      Document travel = store( "Cost", "Travel", "ParentCost", projectCost );
      projectCost.setValue( "Subcosts", Value.create( Arrays.asList( travel.createDocumentLink() ) ) );
      projectCost.save();
      store( "ExchangeRate", "EUR", "FromCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ),
         "ToCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ), "Date", new DateTime( 2020, 0, 1 ),
         "Factor", 1.0, "Rate", 1.0 );
      Document customer = store( "Customer", null, "ContactNumber", "C1", "Name", "Acme", "Customer1", "Acme Ltd", "City", "Berlin" );
      Document contact = store( "Contact", "K1", "Name", "Lee", "Customer", customer );
      Document[] employees = new Document[2];
      // Two employees, E0 and E1, each with a contract of its own; salaries are 50 + 10 * i, so 50
      // for E0 and 60 for E1.
      for( int i = 0; i < 2; ++i ) {
         Document contract = store( "EmployeeContract", "EC" + i, "ContractBegin", new DateTime( 2025, 0, 1 ), "WorkTime", 100.0,
            "YearlyVacation", 30.0, "Salary", 50.0 + 10 * i, "MaxCapability", 100.0, "PlannedTimeMonday", 8.0, "PlannedTimeTuesday", 8.0,
            "PlannedTimeWednesday", 8.0, "PlannedTimeThursday", 8.0, "PlannedTimeFriday", 8.0, "CostCenterDocument", costCenter );
         employees[i] = store( "Employee", "E" + i, "Name", i == 0 ? "Miller" : "Baker", "FirstName", i == 0 ? "Ann" : "Ben",
            "Active", true, "Status", "Fixed", "Filiale", "Standard", "Unit", unit, "CostCenter", "4100", "Salary", 50.0 + 10 * i,
            "Contracts", new Document[] { contract }, "DateEntry", new DateTime( 2025, 0, 1 ), "WorkTime", 100.0,
            "LastConfirmedPeriodEnd", day( 31 ) );
      }
      // Members are set only once both employees are stored, and the unit is saved again to keep
      // them.
      unit.setValue( "UnitMembers", Value.create( Arrays.asList( employees[0].createDocumentLink(), employees[1].createDocumentLink() ) ) );
      unit.setValue( "UnitManagers", Value.create( Arrays.asList( employees[0].createDocumentLink() ) ) );
      unit.save();
      // a role of the planning, not a person
      Document developer = store( "Employee", "E2", "Name", "Developer", "Active", true, "Status", "Abstract" );
      // P1 is the customer's fixed-price project of unit U1, with E0 as manager, both employees in
      // its team and the sponsor that SHOWN expects among the sponsor times.
      Document external = store( "Project", "P1", "Description", "Portal", "Number", "1001", "Customer", customer, "Contact", contact,
         "External", true, "Active", "Active", "Unit", unit, "CostCenter", "4100", "ProjectManagers", new Document[] { employees[0] },
         "ProjectTeam", employees, "ProjectBeginDatePlanning", day( 1 ), "ProjectEndDatePlanning", day( 31 ), "Budget", 20000.0,
         "ProjectReportLevel", "ALL_PROCESS", "TypeCommision", "Festpreis", "Sponsor", "Acme board" );
      Document internal = store( "Project", "P2", "Description", "Tools", "Number", "1002", "External", false, "Active", "Active",
         "Unit", operations, "IncludeInILV", true, "CostCenter", "4200", "ProjectManagers", new Document[] { employees[1] },
         "ProjectBeginDatePlanning", day( 1 ), "ProjectEndDatePlanning", day( 31 ) );
      for( Document project : new Document[] { external, internal } ) {
         // a top project is its own top project
         project.setValue( "TopProject", Value.create( project.createDocumentLink() ) );
         project.save();
      }
      Document[] processes = { store( "Process", "PR1", "ProcessId", "PR1", "External", true, "Project", external,
         "BeginDatePlanning", day( 1 ), "EndDatePlanning", day( 31 ), "Description", "Build" ),
         store( "Process", "PR2", "ProcessId", "PR2", "Project", internal, "Description", "Run" ) };
      // i / 2 picks project and process: J0 and J1 belong to P1 and PR1, J2 and J3 to P2 and PR2.
      // Employees alternate E0, E1, E0, E1, and only J1 ends early, on day 20. For J2 that gives
      // P2, PR2, E0 and Design, the row SHOWN expects of the hours comparison.
      Document[] jobs = new Document[4];
      for( int i = 0; i < 4; ++i ) {
         jobs[i] = store( "Job", "J" + i, "Number", "10" + i, "Description", "Job " + i, "Project", i < 2 ? external : internal,
            "TopProject", i < 2 ? external : internal, "Process", processes[i / 2], "ProcessId", "PR" + ( i / 2 + 1 ),
            "Employee", employees[i % 2], "Occupation", occupation, "EstimatedTime", 40.0, "ExternalPrice", 100.0,
            "BeginDatePlanning", day( 1 ), "EndDatePlanning", day( i == 1 ? 20 : 31 ), "External", i < 2 );
      }
      Document phase = store( "Project", "P3", "Description", "Portal phase 2", "Number", "1001.2", "ParentProject", external,
         "TopProject", external, "Customer", customer, "External", true, "Active", "Open", "Unit", unit,
         "ProjectBeginDatePlanning", day( 1 ), "ProjectEndDatePlanning", day( 31 ) );
      Document process = store( "Process", "PR3", "ProcessId", "PR3", "External", true, "Project", phase, "Description", "Extend",
         "BeginDatePlanning", day( 1 ), "EndDatePlanning", day( 31 ) );
      // J4 is planned for the abstract role E2 in the subproject, while its top project stays P1.
      Document planned = store( "Job", "J4", "Number", "104", "Description", "Job 4", "Project", phase, "TopProject", external,
         "Process", process, "ProcessId", "PR3", "Employee", developer, "Occupation", occupation, "EstimatedTime", 10.0,
         "BeginDatePlanning", day( 1 ), "EndDatePlanning", day( 31 ) );
      store( "Estimation", "ES1", "Job", planned, "Date", day( 15 ), "TimeToCompletion", 20.0, "Note", "More work than planned" );
      // Eleven weekdays of March, shared by the working times and the time bits below.
      int[] days = { 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 16 };
      for( int d = 0; d < days.length; ++d ) {
         for( int e = 0; e < 2; ++e ) {
            // d == 4 is 6 March, E0's holiday, and d == 7 is 11 March, E1's sick day; every other
            // day and employee is present.
            String presence = d == 4 && e == 0 ? "Holiday" : d == 7 && e == 1 ? "Sickness" : "Present";
            store( "WorkingTime", null, "Employee", employees[e], "Date", day( days[d] ), "Presence", presence,
               "Times", "8:00-12:00,13:00-17:00", "Duration", 8.0 );
         }
      }
      store( "Budget", "B1", "Project", external, "Consort", employees[0], "Cost", travel, "Amount", 10000.0,
         "DateBegin", day( 1 ), "DateEnd", day( 31 ) );
      Document vat = store( "ValueAddedTax", "Standard", "Country", "Germany", "Date", new DateTime( 2020, 0, 1 ), "TaxAmount", 19.0 );
      Document offer = store( "OfferHeader", "O1", "ValueAddedTax", vat, "Project", external, "Customer", customer,
         "OfferTotal", 8000.0, "OfferDate", day( 2 ), "OfferStatus", "Accepted" );
      store( "OfferHeader", "O2", "ValueAddedTax", vat, "Project", external, "Customer", customer, "Description", "Support",
         "Amount", 3000.0, "OfferTotal", 3570.0, "Probability", 50.0, "OfferDate", day( 16 ), "OfferStatus", "Offer Included" );
      store( "OfferHeader", "O3", "ValueAddedTax", vat, "Project", phase, "Customer", customer, "Description", "Phase 2",
         "Amount", 6000.0, "OfferTotal", 7140.0, "Probability", 80.0, "OfferDate", day( 23 ), "OfferStatus", "Offer Included" );
      // The invoice of 4000 net, 4760 with the 19 percent tax, bills the accepted offer O1 for P1.
      Document invoice = store( "InvoiceHeader", "I1", "ValueAddedTax", vat, "Project", external, "Customer", customer, "Offer", offer,
         "InvoiceAmount", 4000.0, "InvoiceTotal", 4760.0, "InvoiceStatus", "Billed", "InvoiceDate", day( 20 ), "Date", day( 20 ),
         "Description", "2026-17" );
      Document invoiceLine = store( "InvoiceLine", "IL1", "Invoice", invoice, "Source", jobs[0], "Amount", 4000.0, "Time", 40.0,
         "Price", 100.0 );
      // the times of the first job are billed by the invoice and checked; the second job's are billable in part
      for( int b = 0; b < 38; ++b ) {
         // b % 4 picks the job, so J0 and J1 get ten bits each and J2 and J3 nine. b % 11 picks
         // the day, and b % 4 also picks the two-hour slot, from 08-10 to 14-16. For b = 5 that is
         // J1 on 9 March, 10:00 to 12:00, with 1.5 hours assessable. Together with the long day
         // below, J0 sums to 10 × 2 + 8 = 28 hours, the figure SHOWN expects for the sponsor
         // times.
         Document job = jobs[b % 4];
         // For jobs other than J0 the invoice fields are null and store skips them, so those bits
         // stay unbilled.
         store( "TimeBit", null, "Job", job, "Employee", job.getValue( "Employee" ), "Project", job.getValue( "Project" ),
            "Date", day( days[b % days.length] ), "Start", String.format( "%02d00", 8 + b % 4 * 2 ),
            "End", String.format( "%02d00", 10 + b % 4 * 2 ), "Time", 2.0, "NormalizedTime", 2.0,
            "AssessableTime", b % 4 == 0 ? 2.0 : b % 4 == 1 ? 1.5 : 0.0, "Description", "Work " + b,
            "InvoiceHeader", b % 4 == 0 ? invoice : null, "InvoiceLine", b % 4 == 0 ? invoiceLine : null, "Billed", b % 4 == 0,
            "Checked", b % 4 == 0 );
      }
      // a long day into the evening, with too short a rest before the next
      store( "TimeBit", null, "Job", jobs[0], "Employee", employees[0], "Project", external, "Date", day( 12 ), "Start", "1400",
         "End", "2200", "Time", 8.0, "NormalizedTime", 8.0, "AssessableTime", 8.0, "Description", "Release" );
      // Pays the invoice's whole total of 4760.
      store( "Payment", "Y1", "Invoice", invoice, "Project", external, "Customer", customer, "Date", day( 27 ), "Receipt", 4760.0 );
      store( "Receipt", "R1", "Cost", travel, "Project", external, "Employee", employees[0], "Date", day( 10 ), "AmountTotal", 119.0,
         "Amount", 100.0, "Description", "Taxi" );
      Document item = store( "Item", "IT1", "Project", external, "Description", "Licence" );
      store( "ItemSheet", "IS1", "Item", item, "Date", day( 10 ), "Number", 3.0 );
      store( "Solution", "S1", "Project", external, "Percent", 50.0 );
      store( "State", "ST1", "Project", external, "ReportDate", day( 15 ), "State", 50.0, "Note", "Half done" );
      store( "Milestone", "M1", "Description", "Launch", "MilestoneCategory", "project milestone", "Project", external,
         "Employee", employees[0], "Date", day( 31 ), "DefinitionDate", day( 1 ) );
      store( "Action", "A1", "Customer", customer, "Contact", contact, "Employee", employees[0], "Date", day( 5 ) );
      store( "TimeEntry", "T1", "Name", "Kickoff", "Contact", contact, "Customer", customer, "Users", new Document[] { employees[0] },
         "Date", new DateTime( 2026, 2, 5, 10, 0, 0, 0 ), "DateEnd", new DateTime( 2026, 2, 5, 11, 0, 0, 0 ) );
      Document version = store( "ModuleVersion", "MV1", "Id", "1.0", "VersionNumber", "1", "Description", "First release" );
      Document ticket = store( "Ticket", "TK1", "NameLong", "Login fails", "Type", "Bug", "Status", "Open", "Customer", customer,
         "Developers", new Document[] { employees[0] }, "ScheduledFrom", day( 9 ), "ScheduledTo", day( 13 ) );
      store( "ModuleHead", "MH1", "Name", "Portal", "Description", "Customer portal", "CurrentVersionNumber", 1,
         "Versions", new Document[] { version }, "Tickets", new Document[] { ticket } );
      // the core time of the working day, as the administrator sets it
      Document settings = application.getComponentOfType( Projectile.class ).getProjectileDefault().getDocument();
      settings.setValue( "BeginCoreTime", new Value( new DateTime( 2026, 2, 1, 8, 0, 0, 0 ) ) );
      settings.setValue( "EndCoreTime", new Value( new DateTime( 2026, 2, 1, 18, 0, 0, 0 ) ) );
      settings.save();
   }

   /**
    * The documents a chart takes as its input: those of its group's type (projects, employees, ...), invoices for the time
    * sheets, jobs too for the capacity chart, the customer for the customer milestones, employees for the utilization
    * and capacity reports of the effort charts.
    */
   private List<Object> input( String group, String action ) {
      // Conditions are tried in order, so the action's name wins over the group: a TimeSheet
      // action of any group takes invoices, and only after that does an Employee or Capacity group
      // take employees. A group starting with CostCenter takes projects and employees both, and
      // anything not matched takes projects.
      String types = action.contains( "TimeSheet" ) || action.contains( "TimeCostProof" ) ? "InvoiceHeader"
         : action.equals( "PerformCapacityChart" ) ? "Employee Job" : action.equals( "PerformReport_CustomerMilestones" ) ? "Customer"
         : action.equals( "TravelCosts" ) || action.contains( "EmployeeUtilization" ) || group.startsWith( "Employee" )
            || group.startsWith( "Capacity" ) ? "Employee"
         : group.startsWith( "CostCenter" ) ? "Project Employee" : group.startsWith( "Contact" ) ? "Customer" : "Project";
      List<Object> links = new ArrayList<>();
      // Each space-separated type is queried in full and its links appended after those of the
      // type before it, so "Employee Job" lists all employees, then all jobs.
      for( String type : types.split( " " ) ) {
         for( Document document : application.perform( Query.create( false, type ) ) ) {
            links.add( document.createDocumentLink() );
         }
      }
      return links;
   }

   /** Runs the registered chart as its user does, on the period and the input of its group. */
   private ChartResult chart( String group, String action, DateTime start, DateTime end ) throws Exception {
      // The chart is a new document of the group's type that carries its action, its period and
      // its input.
      Document chart = application.create( group );
      chart.setValue( "Name", new Value( action ) );
      chart.setValue( "ChartAction", new Value( action ) );
      chart.setValue( "Start", new Value( start ) );
      chart.setValue( "End", new Value( end ) );
      chart.setValue( "Inputdata", Value.create( input( group, action ) ) );
      // the options its user sets: the size of its image, what the Gantt table shows, the axes of the portfolio
      chart.setValue( "Width", new Value( 800 ) );
      chart.setValue( "Height", new Value( 600 ) );
      chart.setValue( "LineHeight", new Value( 20 ) );
      // Each space-separated option is either Name=Value, set as a string, or a bare name, set to
      // true: "Period=Quartal" sets Period to "Quartal", "ShowJobs" sets ShowJobs to true. For
      // other actions the string is empty and split yields one empty option, which the check below
      // skips.
      for( String option : ( action.equals( "GanttTable" ) ? "ShowProjects ShowJobs ShowMilestones"
         : action.equals( "PerformBubbleChart" ) ? "CategoryX=PlannedTime CategoryY=ActualTime CategoryZ=ActualCost CategoryColor=Activity"
         : action.equals( "PerformCostCenterUtilizationChart" ) ? "Period=" + period
         : action.equals( "PerformReportResourcePlanning" ) ? "ReportSelection=Resources Interval=Monthly" : "" ).split( " " ) ) {
         if( !option.isEmpty() ) {
            String[] parts = option.split( "=" );
            chart.setValue( parts[0], parts.length > 1 ? new Value( parts[1] ) : new Value( true ) );
         }
      }
      if( action.equals( "PerformCustomerEffortReport" ) ) {
         // the cost center whose bookings and efforts of any project it adds
         chart.setValue( "CostCenter", Value.create( Arrays.asList( new Value( "4100" ) ) ) );
      }
      // The document is shown in the session before the registry builds the chart for group and
      // action and runs it on the document's parameters.
      application.show( chart );
      return ChartRegistry.createChart( application, group, action ).execute( new DocumentBasedChartParameters( chart ), true );
   }

   @Test
   void everyChartAndEveryFigureRunsOnTheStoredData() throws Exception {
      // Server files and chart outputs go under a fresh temporary directory; the charts root is
      // set before the server starts.
      File dir = Files.createTempDirectory( "run" ).toFile();
      System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, new File( dir, "charts" ).getPath() );
      ProjectileRunner runner = new ProjectileRunner( dir, null );
      // failed maps "chart group/action" or "figure id" to what went wrong, sorted by key for the
      // printout. charts counts output, message, and exception or neither; figures counts value,
      // none and exception. shown counts charts whose output checkOutput rejects.
      Map<String, String> failed = new TreeMap<>();
      int[] charts = new int[3];
      int[] figures = new int[3];
      int shown = 0;
      try {
         runner.startServer();
         Server server = Server.getServer();
         application = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
         storeDataSet();

         Field registered = ChartRegistry.class.getDeclaredField( "CHARTS" );
         registered.setAccessible( true );
         // The registry's private static map is read by reflection; its keys are iterated from a
         // copy, so changes to the map while the charts run cannot disturb the loop.
         for( String key : new ArrayList<>( ( (Map<String, ?>) registered.get( null ) ).keySet() ) ) {
            // Keys are group/action, split at the first slash:
            // "EffortChart/PerformMonthlyEffortReport" gives group EffortChart and action
            // PerformMonthlyEffortReport.
            String group = key.substring( 0, key.indexOf( '/' ) );
            String action = key.substring( key.indexOf( '/' ) + 1 );
            try {
               ChartResult result = chart( group, action, day( 1 ), day( 31 ) );
               // Only a valid result with at least one file counts as output; its files are then
               // checked, and a problem counts in shown.
               if( result.getValid() && result.getFiles().length > 0 ) {
                  ++charts[0];
                  String problem = checkOutput( key, result.getFiles() );
                  if( problem != null ) {
                     failed.put( "chart " + key, problem );
                     ++shown;
                  }
               }
               else {
                  // without output the chart says why
                  failed.put( "chart " + key, "no output: " + result.getErrorMessage() );
                  // A result without output but with a message counts as a message; one without a
                  // message counts with the exceptions, so the assertion below fails on it too.
                  charts[result.getErrorMessage() == null ? 2 : 1]++;
               }
            }
            catch( Throwable ex ) {
               // Any Throwable, errors included, is recorded through its root cause and counted in
               // charts[2].
               failed.put( "chart " + key, describe( ex ) );
               ++charts[2];
            }
         }

         FiguresManager figuresManager = application.getFiguresManager();
         Field names = ProjectileFigures.class.getDeclaredField( "FIGURES" );
         names.setAccessible( true );
         for( String name : (String[]) names.get( null ) ) {
            // FIGURES names classes of de.norvovex.figures; each is created through its
            // no-argument constructor and asked for its figure id.
            FigureId id = ( (FigureFactory) Class.forName( "de.norvovex.figures." + name ).newInstance() ).getFigureId();
            // the job's price source is a figure of the job
            Query query = Query.create( false, id.getDocumentType().equals( "SourceJob" ) ? "Job" : id.getDocumentType() );
            // The figure runs on the first stored document of its type, or on null when none is
            // stored; the query is performed once to count and again to fetch.
            Document document = application.perform( query ).getDocumentCount() == 0 ? null : application.perform( query ).getDocument( 0 );
            try {
               Result result = figuresManager.getFigure( application.getClientId(), id, new BasicParam( document, FigureRange.PERIOD,
                  TimeInterval.MONTHLY, day( 1 ).getTime(), day( 31 ).getTime(), false ), new FigureAgeDefinition( 0.0 ), true );
               if( result == null || result.getValue() == null ) {
                  failed.put( "figure " + id, "no value" + ( document == null ? " (no document)" : "" ) );
                  ++figures[1];
               }
               else {
                  ++figures[0];
               }
            }
            catch( Throwable ex ) {
               failed.put( "figure " + id, describe( ex ) );
               ++figures[2];
            }
         }
      }
      finally {
         // The server stops before the results are printed and asserted, even when storing the
         // data set throws.
         runner.stopServer();
      }
      for( Map.Entry<String, String> entry : failed.entrySet() ) {
         System.out.println( entry.getKey() + ": " + entry.getValue() );
      }
      System.out.println( "charts (output, message, exception or neither): " + Arrays.toString( charts )
         + ", figures (value, none, exception): "
         + Arrays.toString( figures ) );
      // Exceptions and charts with neither output nor message fail the test; the whole failed map
      // is the message, so every problem found is listed.
      assertEquals( 0, charts[2] + figures[2], failed.toString() );
      assertEquals( 0, shown, failed.toString() );
      // what the data set gives now: 257 charts with output (6 say why they have none), 281 figures with a value
      assertTrue( charts[0] >= 257 && figures[0] >= 281, failed.toString() );
   }

   /**
    * A day of November 2026, month 10 counting from 0.
    */
   private static DateTime november( int day ) {
      return new DateTime( 2026, 10, day );
   }

   /**
    * November 2026 of three employees: with input, the documents charts take as input (units, cost centers, occupations,
    * customers with contacts, employees with contracts, projects P1, P2 and P1's subproject P3, cost types), else the month's data
    * (processes, five jobs with estimations, offers, invoices with lines and a payment, 136 bookings, working times with two holidays and a sick day, budgets, receipts, a state report, an effort share, a milestone).
    */
   private void storeMonth( boolean input ) throws Exception {
      // Links are built from keys before their documents exist, so both passes use the same ones:
      // U0 and U1, C0 and C1, K0 and K1, the occupations Design and Testing, employees E0 to E2,
      // and projects P1 to P3 (p[i] is "P" + (i + 1)).
      DocumentLink[] u = new DocumentLink[2], c = new DocumentLink[2], k = new DocumentLink[2], o = new DocumentLink[2];
      DocumentLink[] e = new DocumentLink[3], p = new DocumentLink[3];
      for( int i = 0; i < 3; ++i ) {
         if( i < 2 ) {
            u[i] = new DocumentLink( "Default", "Unit", new Value( "U" + i ) );
            c[i] = new DocumentLink( "Default", "Customer", new Value( "C" + i ) );
            k[i] = new DocumentLink( "Default", "Contact", new Value( "K" + i ) );
            o[i] = new DocumentLink( "Default", "Occupation", new Value( i == 0 ? "Design" : "Testing" ) );
         }
         e[i] = new DocumentLink( "Default", "Employee", new Value( "E" + i ) );
         p[i] = new DocumentLink( "Default", "Project", new Value( "P" + ( i + 1 ) ) );
      }
      // The first pass stores only the input documents and returns; the second, with input false,
      // takes them as stored and adds the month's data.
      if( input ) {
         for( int i = 0; i < 2; ++i ) {
            store( "Unit", "U" + i, "Name", "Unit " + i, "CostCenter", "410" + i, "UnitManagers", Arrays.asList( e[i] ) );
            store( "CostCenter", "CC" + i, "Name", "Center " + i, "Number", "410" + i );
            // Prices are 90 - 20 * i: 90 for Design, 70 for Testing.
            store( "Occupation", o[i].getKey().stringValue(), "Price", 90.0 - 20 * i, "TravelOccupation", false );
            store( "Customer", "C" + i, "ContactNumber", "C" + i, "Name", "Customer " + i, "Customer1", "Customer " + i, "City", "Berlin" );
            store( "Contact", "K" + i, "Name", "Contact " + i, "Customer", c[i] );
         }
         // Travel links to Projektkosten before that is stored; the parent follows with Travel as
         // its subcost.
         Document travel = store( "Cost", "Travel", "ParentCost", new DocumentLink( "Default", "Cost", new Value( "Projektkosten" ) ) );
         store( "Cost", "Projektkosten", "Subcosts", new Document[] { travel } );
         store( "ExchangeRate", "EUR", "FromCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ),
            "ToCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ), "Date", new DateTime( 2020, 0, 1 ),
            "Factor", 1.0, "Rate", 1.0 );
         for( int i = 0; i < 3; ++i ) {
            Document contract = store( "EmployeeContract", "EC" + i, "ContractBegin", new DateTime( 2024, 3, 1 ), "WorkTime", 100.0,
               "YearlyVacation", 30.0, "Salary", 50.0, "MaxCapability", 100.0, "PlannedTimeMonday", 8.0, "PlannedTimeTuesday", 8.0,
               "PlannedTimeWednesday", 8.0, "PlannedTimeThursday", 8.0, "PlannedTimeFriday", 8.0 );
            // i % 2 puts E0 and E2 in unit U0 and cost center 4100, and E1 in U1 and 4101.
            store( "Employee", "E" + i, "Name", "Name" + i, "FirstName", "First" + i, "Active", true, "Status", "Fixed",
               "Filiale", "Standard", "Unit", u[i % 2], "CostCenter", "410" + i % 2, "Salary", 50.0, "Contracts", new Document[] { contract },
               "DateEntry", new DateTime( 2024, 3, 1 ), "WorkTime", 100.0 );
         }
         for( int i = 0; i < 3; ++i ) {
            // P1 and P3 are external with customer C0, P2 is internal with C1. P3 is the
            // subproject of P1 and has P1 as top project, while P1 and P2 are their own.
            // ParentProject is null for those two, which store skips.
            store( "Project", "P" + ( i + 1 ), "Description", "Project " + ( i + 1 ), "Number", "100" + i, "Customer", c[i % 2],
               "Contact", k[i % 2], "External", i != 1, "Active", "Active", "Unit", u[i % 2], "CostCenter", "410" + i % 2,
               "ProjectManagers", Arrays.asList( e[i] ), "ProjectTeam", Arrays.asList( e ), "ProjectBeginDatePlanning", november( 1 ),
               "ProjectEndDatePlanning", november( 30 ), "Budget", 20000.0, "TopProject", p[i == 2 ? 0 : i],
               "ParentProject", i == 2 ? p[0] : null );
         }
         // the resource planning report as its user designs it: per month the tracked time of each employee's jobs
         store( "Report", "Resources", "DocumentType", "ResourcePlanning", "Columns", Arrays.asList( "Project", "Months",
            "Project.ActualTime" ), "PeriodicColumnModes", Arrays.asList( "NONE", "NONE", "DEFAULT" ), "PeriodsPlaceHolders",
            Arrays.asList( false, true, false ) );
         store( "ReportSelection", "Resources", "DocumentTypes", Arrays.asList( "ResourcePlanning" ), "Reports", Arrays.asList( "Resources" ) );
         return;
      }
      Document[] processes = new Document[3], jobs = new Document[5];
      DocumentLink cost = new DocumentLink( "Default", "Cost", new Value( "Travel" ) );
      for( int i = 0; i < 3; ++i ) {
         processes[i] = store( "Process", "PR" + i, "ProcessId", "PR" + i, "Project", p[i], "Description", "Process " + i,
            "BeginDatePlanning", november( 1 ), "EndDatePlanning", november( 30 ) );
      }
      for( int i = 0; i < 5; ++i ) {
         // J0 and J1 go to P1, J2 and J3 to P2, and J4 to P3. Employees follow i % 3 (E0, E1, E2,
         // E0, E1) and occupations i % 2. Process PR + project belongs to the same project, so PR1
         // is P2's; only P2's jobs are internal.
         int project = i < 2 ? 0 : i < 4 ? 1 : 2;
         jobs[i] = store( "Job", "J" + i, "Number", "10" + i, "Description", "Job " + i, "Project", p[project],
            "TopProject", p[project == 2 ? 0 : project], "Process", processes[project], "ProcessId", "PR" + project, "Employee", e[i % 3],
            "Occupation", o[i % 2], "EstimatedTime", 40.0, "ExternalPrice", 95.0, "BeginDatePlanning", november( 1 ),
            "EndDatePlanning", november( 30 ), "External", project != 1 );
         store( "Estimation", "ES" + i, "Job", jobs[i], "Date", november( 16 ), "TimeToCompletion", 20.0 );
      }
      Document vat = store( "ValueAddedTax", "Standard", "Country", "Germany", "Date", new DateTime( 2020, 0, 1 ), "TaxAmount", 19.0 );
      Document[] invoices = new Document[2], lines = new Document[2];
      // Offers go to P1 and P3 (p[i * 2]), while invoices, receipts and budgets go to P1 and P2.
      // Each invoice line bills 10 hours at 95, the 950 of its invoice, for J0 and J2
      // respectively.
      for( int i = 0; i < 2; ++i ) {
         Document offer = store( "OfferHeader", "O" + i, "ValueAddedTax", vat, "Project", p[i * 2], "Customer", c[0], "Description",
            "Offer " + i, "Amount", 5000.0, "OfferTotal", 5950.0, "Probability", 50.0, "OfferDate", november( 3 + i ), "OfferStatus",
            "Offer Included" );
         invoices[i] = store( "InvoiceHeader", "I" + i, "ValueAddedTax", vat, "Project", p[i], "Customer", c[i], "Offer", offer,
            "InvoiceAmount", 950.0, "InvoiceTotal", 1130.5, "InvoiceStatus", "Billed", "InvoiceDate", november( 20 ), "Date",
            november( 20 ), "Description", "2026-" + i );
         lines[i] = store( "InvoiceLine", "IL" + i, "Invoice", invoices[i], "Source", jobs[i * 2], "AmountExternal", 950.0, "Hours", 10.0,
            "UnitPrice", 95.0, "CostCenter", "410" + i );
         Document receipt = store( "Receipt", "R" + i, "Project", p[i], "Employee", e[i], "Cost", cost, "Date", november( 10 + i ),
            "AmountTotal", 119.0, "Amount", 100.0,
            "Description", "Taxi" );
         store( "Budget", "B" + i, "Project", p[i], "Consort", e[i], "Cost", cost, "BudgetIntern", 2500.0, "BudgetExtern", 2500.0,
            "DateBegin", november( 1 ), "DateEnd", november( 30 ), "Receipts", new Document[] { receipt } );
      }
      store( "Payment", "Y1", "Invoice", invoices[0], "Project", p[0], "Customer", c[0], "Date", november( 27 ), "Receipt", 1130.5 );
      store( "State", "ST1", "Project", p[0], "ReportDate", november( 15 ), "EstimationDate", november( 15 ), "State", 40.0,
         "PLCompletionPER", 40.0, "Note", "On track" );
      // P1's effort share for November carries one detail, for cost center 4100, with an effort of
      // 3000 and labour costs of 2500.
      Document share = store( "EffortShare", "EF1", "Project", p[0], "StartTime", november( 1 ), "EndTime", november( 30 ),
         "EffortState", "Open" );
      store( "EffortShareDetail", "ED1", "EffortShare", share, "CostCenter", "4100", "EffortAmount", 3000.0, "LabourCosts", 2500.0 );
      store( "Milestone", "M1", "Description", "Launch", "Project", p[0], "Employee", e[0], "Date", november( 30 ),
         "DefinitionDate", november( 1 ) );
      List<Integer> days = new ArrayList<>();
      for( int d = 1; d <= 30; ++d ) {
         // getDay of java.util.Date gives 0 for Sunday and 6 for Saturday, so % 6 keeps Monday to
         // Friday: 21 days in November 2026, from the 2nd to the 30th.
         if( november( d ).getTime().getDay() % 6 != 0 ) {
            days.add( d );
            for( int i = 0; i < 3; ++i ) {
               // E0 is on holiday on 19 and 20 November and E1 is sick on the 10th; everyone else
               // is present.
               store( "WorkingTime", null, "Employee", e[i], "Date", november( d ), "Presence", i == 0 && ( d == 19 || d == 20 ) ? "Holiday"
                  : i == 1 && d == 10 ? "Sickness" : "Present", "Times", "8:00-12:00,13:00-17:00", "Duration", 8.0 );
            }
         }
      }
      for( int b = 0; b < 136; ++b ) {
         // Bookings go round the five jobs, one hour each, with b / 5 counting the rounds; rounds
         // past the 21 days wrap to the start of the month five hours later. For b = 107: job J2,
         // round 21, 2 November, 15:00 to 16:00. J0 gets 28 bookings and each other job 27, so P1
         // holds 28 + 27 = 55 hours, P2 54 and P3 27. Only J0's and J2's bookings up to b = 50 are
         // billed, on I0 and I1; every third booking is half assessable.
         int j = b % 5, hour = 8 + j + 5 * ( b / 5 / days.size() ), line = j == 0 ? 0 : j == 2 ? 1 : -1;
         store( "TimeBit", null, "Job", jobs[j], "Employee", e[j % 3], "Project", p[j < 2 ? 0 : j < 4 ? 1 : 2],
            "Date", november( days.get( b / 5 % days.size() ) ), "Start", String.format( "%02d00", hour ),
            "End", String.format( "%02d00", hour + 1 ), "Time", 1.0, "NormalizedTime", 1.0, "AssessableTime", b % 3 == 0 ? 0.5 : 1.0,
            "Description", "Work " + b, "InvoiceHeader", line < 0 || b > 50 ? null : invoices[line],
            "InvoiceLine", line < 0 || b > 50 ? null : lines[line], "Billed", line >= 0 && b <= 50,
            "Checked", line >= 0 && b <= 50 );
      }
      // the jobs' totals, as the time tracker sets them when it stores the bookings
      for( Document job : jobs ) {
         de.norvovex.project.Job.updateWorkflowInformation( job );
      }
   }

   /** What a chart's output shows: the text of its pages, the pixels of its images, without the times of day. */
   private static String shown( ChartResult result ) throws Exception {
      // A run without valid output gives null, which the callers count as no output.
      if( !result.getValid() || result.getFiles().length == 0 ) {
         return null;
      }
      StringBuilder text = new StringBuilder();
      for( File file : result.getFiles() ) {
         // HTML pages are read as text with their tags replaced by spaces; images become the hash
         // of their pixels, so equal drawings compare equal. A file ImageIO cannot read gives null
         // and is read as text as well.
         BufferedImage image = file.getName().endsWith( ".html" ) ? null : ImageIO.read( file );
         text.append( image == null ? new String( Files.readAllBytes( file.toPath() ), "UTF-8" ).replaceAll( "<[^>]*>", " " )
            : Arrays.hashCode( image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() ) ) );
      }
      // Times of day such as 9:05 or 12:30:45 are removed and whitespace collapsed, so the outputs
      // of two runs differ only where their data does.
      return text.toString().replaceAll( "\\d?\\d:\\d\\d(:\\d\\d)?", "" ).replaceAll( "\\s+", " " );
   }

   /**
    * Each chart run on November 2026 before and after the month's data is stored: which show that data (their output
    * changes with it), and which figures give a value other than 0 on it.
    */
   @Test
   void chartsAndFiguresShowAMonthOfData() throws Exception {
      File dir = Files.createTempDirectory( "run" ).toFile();
      ProjectileRunner runner = new ProjectileRunner( dir, null );
      // left gathers charts and figures that show nothing of the month; wrong gathers charts whose
      // output lacks what MONTH expects.
      List<String> left = new ArrayList<>(), wrong = new ArrayList<>();
      int charts = 0, withData = 0, figures = 0, withValue = 0;
      try {
         runner.startServer();
         application = new UserApplication( AccessManager.getInstance().getUserByName( Server.getServer().getClientId(), "admin" ) );
         Field registered = ChartRegistry.class.getDeclaredField( "CHARTS" );
         registered.setAccessible( true );
         List<String> keys = new ArrayList<>( ( (Map<String, ?>) registered.get( null ) ).keySet() );
         Map<String, String> before = new TreeMap<>();
         // Both passes run every chart: the first on the input documents alone, the second after
         // the month's data is added on top of them.
         for( boolean input : new boolean[] { true, false } ) {
            storeMonth( input );
            // Each pass writes its chart files under a directory of its own, chartstrue or
            // chartsfalse.
            System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, new File( dir, "charts" + input ).getPath() );
            for( String key : keys ) {
               String shown;
               try {
                  shown = shown( chart( key.substring( 0, key.indexOf( '/' ) ), key.substring( key.indexOf( '/' ) + 1 ),
                     november( 1 ), november( 30 ) ) );
               }
               catch( Throwable ex ) {
                  // A failing run counts as no output, and only the second pass reports it.
                  shown = null;
                  if( !input ) {
                     left.add( "chart " + key + ": " + describe( ex ) );
                  }
               }
               if( input ) {
                  before.put( key, shown );
               }
               else if( shown != null && !shown.equals( before.get( key ) ) ) {
                  ++withData;
                  if( MONTH.containsKey( key ) && !Arrays.stream( MONTH.get( key ).split( " \\| " ) ).allMatch( shown::contains ) ) {
                     wrong.add( key + ": no " + MONTH.get( key ) + " in " + shown );
                  }
               }
               else {
                  left.add( "chart " + key + ( shown == null ? ": no output" : ": as without the data" ) );
               }
            }
         }
         // Each registered chart counts once, though it ran in both passes.
         charts = keys.size();
         Field names = ProjectileFigures.class.getDeclaredField( "FIGURES" );
         names.setAccessible( true );
         for( String name : (String[]) names.get( null ) ) {
            FigureId id = ( (FigureFactory) Class.forName( "de.norvovex.figures." + name ).newInstance() ).getFigureId();
            Query query = Query.create( false, id.getDocumentType().equals( "SourceJob" ) ? "Job" : id.getDocumentType() );
            CollectionDocument documents = application.perform( query );
            // an employee of the month, not the administrator
            int count = documents.getDocumentCount(), first = count > 1 && "admin".equals( documents.getDocument( 0 ).stringValue( "Employee" ) ) ? 1 : 0;
            Document document = count == 0 ? null : documents.getDocument( first );
            ++figures;
            try {
               Result result = application.getFiguresManager().getFigure( application.getClientId(), id, new BasicParam( document,
                  FigureRange.PERIOD, TimeInterval.MONTHLY, november( 1 ).getTime(), november( 30 ).getTime(), false ),
                  new FigureAgeDefinition( 0.0 ), true );
               Value value = result == null || result.getValue() == null ? null : result.getValue().getValue();
               // A value counts only when it is present and, as a string, neither "0" nor "0.0".
               if( value != null && !value.isNull() && !"0".equals( value.toString() ) && !"0.0".equals( value.toString() ) ) {
                  ++withValue;
                  continue;
               }
               left.add( "figure " + id + " of " + document + ": " + value );
            }
            catch( Throwable ex ) {
               left.add( "figure " + id + " of " + document + ": " + describe( ex ) );
            }
         }
         // a booking whose job is not stored is left out of the project details
         store( "TimeBit", null, "Job", new DocumentLink( "Default", "Job", new Value( "J9" ) ), "Employee",
            new DocumentLink( "Default", "Employee", new Value( "E0" ) ), "Project", new DocumentLink( "Default", "Project",
            new Value( "P1" ) ), "Date", november( 2 ), "Time", 1.0, "AssessableTime", 1.0 );
         // Each of the three project detail charts must still give output that shows 2 November.
         for( String action : "PerformProjectDetail_GroupedProject PerformProjectDetail_GroupedEmployeeProject ProjectDetailChart_Projectwise"
            .split( " " ) ) {
            String shown = shown( chart( "AssessmentChart", action, november( 1 ), november( 30 ) ) );
            assertTrue( shown != null && shown.contains( "Nov 2, 2026" ), action + ": " + shown );
         }
         // quarters begin where quarters begin: the target capacity of November and December, Q1/2027 and April under their captions
         period = "Quartal";
         // chart reads the period field, which now stays "Quartal" for the rest of this test.
         String quarters = shown( chart( "CapacityChart", "PerformCostCenterUtilizationChart", november( 1 ), november( 30 ) ) );
         assertTrue( quarters.contains( "1.11.2026 - 31.12.2026 Q1/2027 1.4.2027 - 30.4.2027" ) && quarters.contains( "4100 Soll [AT] 88 128 44" ), quarters );
      }
      finally {
         runner.stopServer();
      }
      left.forEach( System.out::println );
      System.out.println( "month: charts showing the data " + withData + " of " + charts + ", figures with a value " + withValue
         + " of " + figures );
      assertTrue( withData >= 206 && withValue >= 158, left.toString() );
      assertTrue( wrong.isEmpty(), wrong.toString() );
   }

   /**
    * What some outputs show of the month (each of the parts between " | "): the effort reports' hours, effort share and billing per cost center (one line for
    * the month), the cost center's target capacity in days under its months' captions, the project's receipts in the monthly
    * efforts' header, the resource planning's tracked hours of each project per employee (E0 E1 E2, headed by
    * the month and their initials) and their sum.
    */
   private static final Map<String, String> MONTH = Map.of(
      "EffortChart/PerformMonthlyEffortReport", "2026/11 82 54 136 3000 3000 950 950 1900 Total 82 54 136",
      "EffortChart/PerformProjectEffortReport", "Open 4100 3000 950 2050 28 1400",
      "EffortChart/PerformAccumulatedEffortReport", "2026/11 3000 3000 6800 6800 136 136",
      "EffortChart/PerformCustomerEffortReport", "C0 P1 28 1400 3000 | C1 P2 54 2700 0 0 | = Total 136 6800 3000",
      "EffortChart/PerformMonthlyEffortDistribution", "Total 2500 2500 Plan 3000 Rest 500",
      "EffortChart/PerformTopProjectEffortReportYearly", "4100 1000 Active C0 P1 3000 950 2050 28 1400",
      "CapacityChart/PerformCostCenterUtilizationChart", "CostCenter Info November-2026 December-2026 January-2027 February-2027 March-2027 April-2027 | 4100 Soll [AT] 42 46",
      "ProjectChart/PerformReportResourcePlanning", "11/2026 ActualTime FN 11/2026 ActualTime FNA 11/2026 ActualTime FNAM 11/2026 ActualTime Sum"
         + " | P1 28 27 0 55 P2 27 0 27 54",
      "ProjectChart/PerformReportProjectMonthlyEfforts", "Receipt cost total: 200.00 EUR" );

   /**
    * What some outputs show of the data set: the rows their joins make (a job's employee and occupation, a time's project
    * number and job, the top project's sponsor, an offer's customer and project managers, an absence's employee).
    */
   private static final Map<String, String> SHOWN = Map.of( "ProjectChart/PerformHoursCompChart", "J2 E0 Design",
      "EmployeeChart/PerformReport_DailyTrackedTime", "1001 Portal J0 100 Job 0 Design",
      "ProjectChart/PerformReportSponsorTimesAssignment", "E0 P1 J0 28 Acme board",
      "OrderChart/PerformAssumedOffers_Overview", "C1 Ann Miller Portal", "EmployeeChart/PerformAbsencesList", "E1 Baker Ben" );

   /**
    * What is wrong with a chart's output files, null if nothing: a page shows a linked document as its raw link instead
    * of its caption, an image is not drawn, a page lacks the rows the data set gives it.
    */
   private static String checkOutput( String key, File[] files ) throws Exception {
      // Stops at the first problem found; only HTML pages add to the text in which the SHOWN rows
      // are searched.
      StringBuilder text = new StringBuilder();
      for( File file : files ) {
         if( file.getName().endsWith( ".html" ) ) {
            String page = new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
            // (?s) lets . match line breaks, so a Default/<Type>/ link anywhere on the page is
            // caught.
            if( page.matches( "(?s).*Default/[A-Za-z]+/.*" ) ) {
               return "raw link in " + file.getName();
            }
            text.append( page.replaceAll( "<[^>]*>", " " ) );
         }
         else {
            BufferedImage image = ImageIO.read( file );
            // ImageIO.read gives null for a file it cannot decode; an image under two pixels wide
            // or high counts as not drawn.
            if( image == null || image.getWidth() < 2 || image.getHeight() < 2 ) {
               return "no drawing in " + file.getName();
            }
         }
      }
      String rows = text.toString().replaceAll( "\\s+", " " );
      // For charts without a SHOWN entry the pages' text is not checked.
      return SHOWN.containsKey( key ) && !rows.contains( SHOWN.get( key ) ) ? "no " + SHOWN.get( key ) + " in " + rows : null;
   }

   /** The root cause and the first frames of the application's code it passed. */
   private static String describe( Throwable ex ) {
      // Follows the causes to the root; a cause that is the exception itself ends the walk.
      while( ex.getCause() != null && ex.getCause() != ex ) {
         ex = ex.getCause();
      }
      StringBuilder text = new StringBuilder( ex.toString() );
      int frames = 0;
      for( StackTraceElement element : ex.getStackTrace() ) {
         // && evaluates frames++ only for frames of the application's classes outside test
         // classes, so up to eight of those are appended, whatever other frames lie between them.
         if( element.getClassName().startsWith( "de.norvovex" ) && !element.getClassName().endsWith( "Test" ) && frames++ < 8 ) {
            text.append( " at " ).append( element );
         }
      }
      return text.toString();
   }
}
