/*
 * Exercises the figure repository, registered in an application that sits on an in-memory H2
 * database. Each test stores documents whose fields link them to one another, asks the figures
 * manager for one figure by type, source and document type, and compares the number with a sum
 * worked out by hand. startFigures builds a fresh application before each test, and the helpers
 * store, day, date, figure and period shorten document creation, fixed-year dates and figure
 * lookups. A parameter comes either from BasicParam.total, whose flag selects the document alone
 * (true) or with its subprojects (false), or from period, which bounds a monthly PERIOD or
 * ACCUMULATED range. Some tests instead run a server through a runner or a test-server helper and
 * read figures through that signed-in application's own figures manager.
 */
package de.norvovex.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.BulkKey;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.consolidator.TimeTrackingConsolidator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Data stored by one test is never seen by the next, because startFigures opens a new in-memory
 * database for each run. Tests that go through the runner or the test-server helper read figures
 * from that application rather than from the fields below.
 */
class ProjectileFiguresTest {

   /**
    * Built anew by startFigures before each test; store saves and reloads documents through it.
    */
   private Application application;
   /**
    * Taken from the application once the FiguresManager component has been added; figure,
    * dateFigure, createBulk and the id lookups all go through it.
    */
   private FiguresManager figuresManager;

   /**
    * Builds the test application in three steps. Only the figure repository class is registered as
    * a component class. The default datastore gets a database URL that changes with every run. A
    * FiguresManager is added before the repository is requested, so both exist before any figure
    * is asked for.
    */
   @BeforeEach
   void startFigures() throws Exception {
      // The anonymous subclass overrides getRegisteredClasses to return a list of exactly one
      // class, the figure repository.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.<Class<? extends Component>>singletonList( ProjectileFigures.class );
         }
      };
      // The System.nanoTime suffix gives each run its own in-memory database. The datastore has to
      // exist before store saves the first document.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:figures" + System.nanoTime() ) );
      application.addComponent( new FiguresManager() );
      // the host creates the registered figure repository with its figures manager
      application.getComponentOfType( ProjectileFigures.class );
      // Read only after the manager component has been added, so figure and createBulk use the
      // manager that the application holds.
      figuresManager = application.getFiguresManager();
   }

   /**
    * Creates and saves a document of the given type whose field named like the type holds the key,
    * then fills further fields from fields, read as alternating name and Value pairs. For example,
    * store("Job", "J1", "CalculatedTime", new Value(5.0)) sets Job to J1 and CalculatedTime to
    * 5.0. An odd count fails with an index exception, and a pair that is not a String followed by
    * a Value fails with a cast exception; both happen before save.
    */
   private Document store( String type, String key, Object... fields ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      // The key goes into the field named after the type, which is why later tests read a
      // project's key back with stringValue("Project").
      document.setValue( type, new Value( key ) );
      // Steps by two: fields[i] is the name and fields[i + 1] its value.
      for( int i = 0; i < fields.length; i += 2 ) {
         document.setValue( (String) fields[i], (Value) fields[i + 1] );
      }
      document.save();
      // Returns the document reloaded through its link rather than the instance that was saved, so
      // callers link to and read the stored state.
      return application.load( document.createDocumentLink() );
   }

   /**
    * Midnight at the start of the given day in a fixed year and the default time zone. month is
    * one-based, so day(3, 1) is the first of March and Calendar receives month 2.
    */
   private static Date day( int month, int day ) {
      Calendar calendar = Calendar.getInstance();
      // clear resets every field, hours, minutes, seconds and milliseconds included, so two calls
      // for the same day give equal Dates; the start and end assertions compare them with equals.
      calendar.clear();
      calendar.set( 2026, month - 1, day );
      return calendar.getTime();
   }

   /**
    * Wraps day in a DateTime inside a Value, the form that date fields of stored documents take
    * here.
    */
   private static Value date( int month, int day ) {
      return new Value( new DateTime( day( month, day ) ) );
   }

   /**
    * Turns type, source and document type into a numeric figure id through the id manager. It asks
    * for that figure under client "0" with the given parameter and returns the result's value as a
    * double.
    */
   private double figure( String type, String source, String documentType, FigureParam param ) throws Exception {
      return figuresManager.getFigure( "0", figuresManager.getIdManager().getId( type, source, documentType ), param,
            new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue();
   }

   /**
    * Builds a monthly parameter for one document between from and to. range chooses between the
    * span itself (PERIOD) and everything up to its end (ACCUMULATED), as the sums asserted below
    * show.
    */
   private static FigureParam period( Document document, FigureRange range, Date from, Date to ) {
      return new BasicParam( document, range, TimeInterval.MONTHLY, from, to, false );
   }

   /**
    * Time.Calculated of a project sums the CalculatedTime of its Jobs. The project alone gives 5.0
    * + 3.0 = 8.0; adding J3 of the subproject, 2.5, gives 10.5.
    */
   @Test
   void projectFigureIsComputedFromStoredJobsAndSubprojects() throws Exception {
      // The subproject and every job are stored before the list that links them, so each link
      // exists when the parent is saved.
      Document sub = store( "Project", "P2", "Jobs", new Value( Arrays.asList(
            store( "Job", "J3", "CalculatedTime", new Value( 2.5 ) ).createDocumentLink() ) ) );
      // the harmless mistake: a job without a calculated time adds nothing
      Document project = store( "Project", "P1", "Jobs", new Value( Arrays.asList(
            store( "Job", "J1", "CalculatedTime", new Value( 5.0 ) ).createDocumentLink(),
            store( "Job", "J2", "CalculatedTime", new Value( 3.0 ) ).createDocumentLink(),
            store( "Job", "J4" ).createDocumentLink() ) ),
            "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );

      // total with true counts only P1's own jobs J1, J2 and J4, leaving out J3 of the subproject.
      assertEquals( 8.0, figure( "Time", "Calculated", "Project", BasicParam.total( project, true ) ), 1e-9 );
      assertEquals( 10.5, figure( "Time", "Calculated", "Project", BasicParam.total( project, false ) ), 1e-9 );

      // recalculating the project's field named by its figure stores the figure in the field
      project.setProperty( "CalculatedTime", "Figure", "Time.Calculated.Project" );
      // Once the Figure property names the figure, recalculateFigure writes 10.5 into
      // CalculatedTime, the value that includes the subproject.
      project.recalculateFigure( "CalculatedTime", new FigureAgeDefinition( 0.0 ), false, true, true );
      assertEquals( 10.5, project.doubleValue( "CalculatedTime" ), 1e-9 );
   }

   /**
    * IncomingPayment.Tracked of an invoice sums the Receipt of the payments whose Invoice links
    * it. Y1 120.0 + Y2 80.5 = 200.5, while Y3 belongs to the other invoice.
    */
   @Test
   void invoicePaymentsAreSummedPerPeriodAndAccumulated() throws Exception {
      Document invoice = store( "InvoiceHeader", "I1" );
      Document other = store( "InvoiceHeader", "I2" );
      store( "Payment", "Y1", "Invoice", new Value( invoice.createDocumentLink() ), "Date", date( 1, 10 ), "Receipt", new Value( 120.0 ) );
      store( "Payment", "Y2", "Invoice", new Value( invoice.createDocumentLink() ), "Date", date( 2, 5 ), "Receipt", new Value( 80.5 ) );
      store( "Payment", "Y3", "Invoice", new Value( other.createDocumentLink() ), "Date", date( 2, 6 ), "Receipt", new Value( 99.0 ) );
      // the harmless mistake: a payment without an amount adds nothing
      store( "Payment", "Y4", "Invoice", new Value( invoice.createDocumentLink() ), "Date", date( 2, 7 ) );

      assertEquals( 200.5, figure( "IncomingPayment", "Tracked", "InvoiceHeader", BasicParam.total( invoice, false ) ), 1e-9 );
      // Only Y2 falls in February, so the period gives 80.5; Y1 lies in January.
      assertEquals( 80.5, figure( "IncomingPayment", "Tracked", "InvoiceHeader",
            period( invoice, FigureRange.PERIOD, day( 2, 1 ), day( 2, 28 ) ) ), 1e-9 );
      // accumulated: from the first payment up to the end of the period
      assertEquals( 200.5, figure( "IncomingPayment", "Tracked", "InvoiceHeader",
            period( invoice, FigureRange.ACCUMULATED, day( 2, 1 ), day( 2, 28 ) ) ), 1e-9 );
   }

   /**
    * BudgetExternal.Chargeable of a project adds the BudgetExtern of the budgets linked to it,
    * leaving out B10, whose CashUp is set. Alone that is 1000 + 500 = 1500; adding the
    * subproject's 200 gives 1700.
    */
   @Test
   void chargeableExternalBudgetOfAProjectCountsItsUnbilledBudgetsOfThePeriod() throws Exception {
      Document sub = store( "Project", "P8" );
      Document project = store( "Project", "P7", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      store( "Budget", "B7", "Project", new Value( project.createDocumentLink() ), "BudgetExtern", new Value( 1000.0 ),
            "DateBegin", date( 3, 2 ) );
      store( "Budget", "B8", "Project", new Value( project.createDocumentLink() ), "BudgetExtern", new Value( 500.0 ),
            "DateBegin", date( 4, 2 ) );
      store( "Budget", "B9", "Project", new Value( sub.createDocumentLink() ), "BudgetExtern", new Value( 200.0 ),
            "DateBegin", date( 3, 5 ) );
      // the harmless mistake: a budget billed already is not chargeable any more
      store( "Budget", "B10", "Project", new Value( project.createDocumentLink() ), "BudgetExtern", new Value( 300.0 ),
            "DateBegin", date( 3, 3 ), "CashUp", new Value( true ) );

      assertEquals( 1500.0, figure( "BudgetExternal", "Chargeable", "Project", BasicParam.total( project, true ) ), 1e-9 );
      assertEquals( 1700.0, figure( "BudgetExternal", "Chargeable", "Project", BasicParam.total( project, false ) ), 1e-9 );
      // For March with subprojects only the budgets beginning in March count: B7 1000 + B9 200 =
      // 1200, while B8 begins in April. The parameter is built directly, with the same arguments
      // period would pass.
      assertEquals( 1200.0, figure( "BudgetExternal", "Chargeable", "Project",
            new BasicParam( project, FigureRange.PERIOD, TimeInterval.MONTHLY, day( 3, 1 ), day( 3, 31 ), false ) ), 1e-9 );
   }

   /**
    * Three levels of projects each hold one budget inside March, so the figure with subprojects
    * must reach two levels down: 100 + 20 + 3 = 123.
    */
   @Test
   void accumulatedExternalBudgetOfAProjectCountsTheSubprojectsOfItsSubprojects() throws Exception {
      Document subsub = store( "Project", "P3" );
      Document sub = store( "Project", "P2", "Subprojects", new Value( Arrays.asList( subsub.createDocumentLink() ) ) );
      Document project = store( "Project", "P1", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      store( "Budget", "B1", "Project", new Value( project.createDocumentLink() ), "BudgetExtern", new Value( 100.0 ),
            "DateBegin", date( 3, 2 ), "DateEnd", date( 3, 20 ) );
      store( "Budget", "B2", "Project", new Value( sub.createDocumentLink() ), "BudgetExtern", new Value( 20.0 ),
            "DateBegin", date( 3, 2 ), "DateEnd", date( 3, 20 ) );
      store( "Budget", "B3", "Project", new Value( subsub.createDocumentLink() ), "BudgetExtern", new Value( 3.0 ),
            "DateBegin", date( 3, 2 ), "DateEnd", date( 3, 20 ) );

      assertEquals( 123.0, figure( "BudgetExternal", "Tracked", "Project",
            period( project, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
      // All three budgets lie in March and none before it, so the accumulated range gives the same
      // 123 as the period itself.
      assertEquals( 123.0, figure( "BudgetExternal", "Tracked", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /**
    * BudgetExternal and BudgetInternal of a budget are spread evenly over the days from DateBegin
    * to DateEnd, here ten days of March, so a period that covers part of them gets that share.
    */
   @Test
   void budgetAmountIsSpreadOverTheDaysOfItsPeriod() throws Exception {
      Document budget = store( "Budget", "B1", "BudgetExtern", new Value( 1000.0 ), "BudgetIntern", new Value( 600.0 ),
            "DateBegin", date( 3, 1 ), "DateEnd", date( 3, 10 ) );
      // the harmless mistake: a budget without a period counts in no bounded period
      Document undated = store( "Budget", "B2", "BudgetExtern", new Value( 500.0 ) );

      // The total ignores the dates and gives the full 1000.
      assertEquals( 1000.0, figure( "BudgetExternal", "Planned", "Budget", BasicParam.total( budget, false ) ), 1e-9 );
      // four of the ten days: March 1 to the end of March 4
      assertEquals( 400.0, figure( "BudgetExternal", "Planned", "Budget",
            period( budget, FigureRange.PERIOD, day( 2, 1 ), day( 3, 5 ) ) ), 1e-6 );
      // The same four days of ten, applied to the internal 600: 600 * 4 / 10 = 240.
      assertEquals( 240.0, figure( "BudgetInternal", "Planned", "Budget",
            period( budget, FigureRange.PERIOD, day( 2, 1 ), day( 3, 5 ) ) ), 1e-6 );
      // April lies after DateEnd, so no day of the budget falls in it.
      assertEquals( 0.0, figure( "BudgetExternal", "Planned", "Budget",
            period( budget, FigureRange.PERIOD, day( 4, 1 ), day( 4, 30 ) ) ), 1e-9 );
      // accumulated: April adds the months before it back to the budget's begin
      assertEquals( 1000.0, figure( "BudgetExternal", "Planned", "Budget",
            period( budget, FigureRange.ACCUMULATED, day( 4, 1 ), day( 4, 30 ) ) ), 1e-6 );
      // A budget without dates still counts fully in the total: 500.
      assertEquals( 500.0, figure( "BudgetExternal", "Planned", "Budget", BasicParam.total( undated, false ) ), 1e-9 );
      assertEquals( 0.0, figure( "BudgetExternal", "Planned", "Budget",
            period( undated, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /**
    * AssetChange.Tracked sums the AssetAmount of the asset changes linked to a project, each
    * placed by its EstimationDate. March gives A1 10 + A2 5 + the subproject's A3 2.5 = 17.5,
    * while A4 falls in April.
    */
   @Test
   void assetChangesOfProjectsAreLoadedByPeriod() throws Exception {
      Document sub = store( "Project", "P2" );
      Document project = store( "Project", "P1", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      // One link Value is shared by every asset change of the top project.
      Value top = new Value( project.createDocumentLink() );
      store( "AssetChange", "A1", "Project", top, "EstimationDate", date( 3, 1 ), "AssetAmount", new Value( 10.0 ) );
      store( "AssetChange", "A2", "Project", top, "EstimationDate", date( 3, 31 ), "AssetAmount", new Value( 5.0 ) );
      store( "AssetChange", "A3", "Project", new Value( sub.createDocumentLink() ), "EstimationDate", date( 3, 15 ),
            "AssetAmount", new Value( 2.5 ) );
      store( "AssetChange", "A4", "Project", top, "EstimationDate", date( 4, 1 ), "AssetAmount", new Value( 100.0 ) );
      // the harmless mistake: an asset change without a date lies in no period
      store( "AssetChange", "A5", "Project", top, "AssetAmount", new Value( 1000.0 ) );

      // A2 is dated at the very instant this period ends, and the asserted 17.5 includes it, so
      // that end bound counts.
      FigureParam march = period( project, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) );
      assertEquals( 17.5, figure( "AssetChange", "Tracked", "Project", march ), 1e-9 );
      // setFlat changes the same parameter in place and drops the subproject's A3: 10 + 5 = 15.
      march.setFlat( true );
      assertEquals( 15.0, figure( "AssetChange", "Tracked", "Project", march ), 1e-9 );

      // a report's months loaded in one go give the same sums
      figuresManager.createBulk( "0",
            Arrays.asList( new BulkKey( figuresManager.getIdManager().getId( "AssetChange", "Tracked", "Project" ), FigureRange.PERIOD,
                  TimeInterval.MONTHLY, false ) ),
            Arrays.asList( new TimePeriod( day( 3, 1 ), day( 3, 31 ) ), new TimePeriod( day( 4, 1 ), day( 4, 30 ) ) ),
            Arrays.asList( project ) );
      // The April figure holds only A4's 100; the undated A5 stays out of both months.
      assertEquals( 100.0, figure( "AssetChange", "Tracked", "Project",
            period( project, FigureRange.PERIOD, day( 4, 1 ), day( 4, 30 ) ) ), 1e-9 );
      assertEquals( 17.5, figure( "AssetChange", "Tracked", "Project",
            period( project, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /**
    * Accumulated April adds February's 4 and March's 10 to April's own 100: 114.
    */
   @Test
   void accumulatedAssetChangesAddTheEarlierPeriods() throws Exception {
      Document project = store( "Project", "P1" );
      Value top = new Value( project.createDocumentLink() );
      store( "AssetChange", "A1", "Project", top, "EstimationDate", date( 2, 10 ), "AssetAmount", new Value( 4.0 ) );
      store( "AssetChange", "A2", "Project", top, "EstimationDate", date( 3, 15 ), "AssetAmount", new Value( 10.0 ) );
      store( "AssetChange", "A3", "Project", top, "EstimationDate", date( 4, 1 ), "AssetAmount", new Value( 100.0 ) );

      // April and every month before it
      assertEquals( 114.0, figure( "AssetChange", "Tracked", "Project",
            period( project, FigureRange.ACCUMULATED, day( 4, 1 ), day( 4, 30 ) ) ), 1e-9 );
   }

   /**
    * OutgoingPayment.Planned of a project follows each payment through its ForeignInvoice to the
    * invoice's lines, and the line for P1 is 500. The invoice is paid in two parts, 200 and then
    * 300, and the March figure must still be 500, not one share per payment.
    */
   @Test
   void outgoingPaymentsOfAnInvoicePaidInPartsCountItsLinesOnce() throws Exception {
      Document project = store( "Project", "P1" );
      Document line = store( "ForeignInvoiceLine", "L1", "Project", new Value( project.createDocumentLink() ),
            "AmountInternal", new Value( 500.0 ) );
      Document invoice = store( "ForeignInvoice", "F1", "InvoiceAmount", new Value( 500.0 ),
            "ForeignInvoiceLines", new Value( Arrays.asList( line.createDocumentLink() ) ) );
      Value link = new Value( invoice.createDocumentLink() );
      // two part payments in March
      store( "ForeignPayment", "Y1", "Invoice", link, "Date", date( 3, 5 ), "Receipt", new Value( 200.0 ),
            "Difference", new Value( 300.0 ) );
      store( "ForeignPayment", "Y2", "Invoice", link, "Date", date( 3, 20 ), "Receipt", new Value( 300.0 ),
            "Difference", new Value( 0.01 ) );

      assertEquals( 500.0, figure( "OutgoingPayment", "Planned", "Project",
            period( project, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /**
    * Time.Offered of a job adds the Hours of offer lines whose Source is the job and whose offer
    * has status Offer Included. J1 gets L1 3 + L2 2 = 5 and the rejected L3's 10 stays out, while
    * J2 gets only its own L4 7.
    */
   @Test
   void offeredTimeOfAJobCountsIncludedOffersOnly() throws Exception {
      Document job = store( "Job", "J1" );
      Document otherJob = store( "Job", "J2" );
      // Each offer header is stored inline and only its link is kept, since offer lines refer to
      // it only through Offer.
      Value included = new Value( store( "OfferHeader", "O1", "OfferStatus", new Value( "Offer Included" ) ).createDocumentLink() );
      Value rejected = new Value( store( "OfferHeader", "O2", "OfferStatus", new Value( "Offer Rejected" ) ).createDocumentLink() );
      Value source = new Value( job.createDocumentLink() );
      store( "OfferLine", "L1", "Source", source, "Offer", included, "Hours", new Value( 3.0 ) );
      store( "OfferLine", "L2", "Source", source, "Offer", included, "Hours", new Value( 2.0 ) );
      store( "OfferLine", "L3", "Source", source, "Offer", rejected, "Hours", new Value( 10.0 ) );
      store( "OfferLine", "L4", "Source", new Value( otherJob.createDocumentLink() ), "Offer", included, "Hours", new Value( 7.0 ) );
      // the harmless mistake: a line of no offer counts for none
      store( "OfferLine", "L5", "Source", source, "Hours", new Value( 50.0 ) );

      assertEquals( 5.0, figure( "Time", "Offered", "Job", BasicParam.total( job, false ) ), 1e-9 );
      assertEquals( 7.0, figure( "Time", "Offered", "Job", BasicParam.total( otherJob, false ) ), 1e-9 );
   }

   /**
    * Number.Tracked of an item adds the Number of its item sheets: 2 + 3 + 5 = 10 in total, and 2
    * + 3 = 5 for March. S3 lies in April and S4 links another item.
    */
   @Test
   void trackedNumberOfAnItemIsSummedPerPeriod() throws Exception {
      Document item = store( "Item", "I1" );
      Value link = new Value( item.createDocumentLink() );
      store( "ItemSheet", "S1", "Item", link, "Date", date( 3, 3 ), "Number", new Value( 2.0 ) );
      store( "ItemSheet", "S2", "Item", link, "Date", date( 3, 20 ), "Number", new Value( 3.0 ) );
      store( "ItemSheet", "S3", "Item", link, "Date", date( 4, 2 ), "Number", new Value( 5.0 ) );
      store( "ItemSheet", "S4", "Item", new Value( store( "Item", "I2" ).createDocumentLink() ), "Date", date( 3, 5 ),
            "Number", new Value( 100.0 ) );
      // the harmless mistake: a sheet without a number adds nothing
      store( "ItemSheet", "S5", "Item", link, "Date", date( 3, 10 ) );

      assertEquals( 10.0, figure( "Number", "Tracked", "Item", BasicParam.total( item, false ) ), 1e-9 );
      assertEquals( 5.0, figure( "Number", "Tracked", "Item", period( item, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /**
    * Time.Tracked of a project adds the Time of the time bits of its jobs. March with subprojects
    * is T1 3 + T2 2 + T3 4 + J3's T5 1 = 10, while T4 lies in April.
    */
   @Test
   void trackedTimeOfAProjectIsSummedFromItsJobsTimeBits() throws Exception {
      Document j1 = store( "Job", "J1" );
      Document j2 = store( "Job", "J2" );
      Document j3 = store( "Job", "J3" );
      Document sub = store( "Project", "P2", "Jobs", new Value( Arrays.asList( j3.createDocumentLink() ) ) );
      Document project = store( "Project", "P1", "Jobs", new Value( Arrays.asList( j1.createDocumentLink(), j2.createDocumentLink() ) ),
            "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      store( "TimeBit", "T1", "Job", new Value( j1.createDocumentLink() ), "Date", date( 3, 2 ), "Time", new Value( 3.0 ) );
      store( "TimeBit", "T2", "Job", new Value( j1.createDocumentLink() ), "Date", date( 3, 20 ), "Time", new Value( 2.0 ) );
      store( "TimeBit", "T3", "Job", new Value( j2.createDocumentLink() ), "Date", date( 3, 5 ), "Time", new Value( 4.0 ) );
      store( "TimeBit", "T4", "Job", new Value( j1.createDocumentLink() ), "Date", date( 4, 1 ), "Time", new Value( 8.0 ) );
      store( "TimeBit", "T5", "Job", new Value( j3.createDocumentLink() ), "Date", date( 3, 10 ), "Time", new Value( 1.0 ) );
      // the harmless mistake: a time bit of no job counts for none
      store( "TimeBit", "T6", "Date", date( 3, 10 ), "Time", new Value( 50.0 ) );

      // no host runs the time tracking consolidator here: the jobs read their time bits themselves
      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      FigureParam march = period( project, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) );
      assertEquals( 10.0, figure( "Time", "Tracked", "Project", march ), 1e-9 );
      // The flat parameter drops the subproject's job J3 and its 1 hour: 9.
      march.setFlat( true );
      assertEquals( 9.0, figure( "Time", "Tracked", "Project", march ), 1e-9 );

      // a report's months in one go: one result per project and month, its jobs and subprojects' jobs added up
      Map<Long, Double> months = new HashMap<Long, Double>();
      for( Result result : figuresManager.createBulk( "0",
            Arrays.asList( new BulkKey( figuresManager.getIdManager().getId( "Time", "Tracked", "Project" ), FigureRange.PERIOD,
                  TimeInterval.MONTHLY, false ) ),
            Arrays.asList( new TimePeriod( day( 3, 1 ), day( 3, 31 ) ), new TimePeriod( day( 4, 1 ), day( 4, 30 ) ) ),
            Arrays.asList( project ) ) ) {
         // A result counts as March when the text of its id contains the millisecond time of the
         // first of March; any other result is taken as April. That works here because only these
         // two periods and one project are requested.
         months.put( result.getId().toString().contains( String.valueOf( day( 3, 1 ).getTime() ) ) ? 3L : 4L,
               result.getValue().doubleValue() );
      }
      assertEquals( 10.0, months.get( 3L ), 1e-9 );
      // April holds only T4: 8.
      assertEquals( 8.0, months.get( 4L ), 1e-9 );
   }

   /**
    * Reads the Start or End figure of source Tracked for a project over its whole time as a Date,
    * or null when the figure carries no date. flat selects the project alone or with its
    * subprojects.
    */
   private Date dateFigure( String type, Document project, boolean flat ) throws Exception {
      DateTime date = figuresManager.getFigure( "0", figuresManager.getIdManager().getId( type, "Tracked", "Project" ),
            BasicParam.total( project, flat ), new FigureAgeDefinition( 0.0 ), true ).getValue().getValue().dateValue();
      // getTime unwraps the DateTime, so callers compare plain Dates made by day.
      return date == null ? null : date.getTime();
   }

   /**
    * Start and End of a project are the earliest and latest dates among the documents that name
    * it; a Travel contributes its TimeBegin and its TimeEnd.
    */
   @Test
   void startAndEndOfAProjectAreItsFirstAndLastDatedDocuments() throws Exception {
      Document job = store( "Job", "J1" );
      Document sub = store( "Project", "P2" );
      Document project = store( "Project", "P1", "Jobs", new Value( Arrays.asList( job.createDocumentLink() ) ),
            "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      Value top = new Value( project.createDocumentLink() );
      store( "TimeBit", "T1", "Job", new Value( job.createDocumentLink() ), "Date", date( 3, 5 ), "Time", new Value( 1.0 ) );
      store( "Receipt", "R1", "Project", top, "Date", date( 3, 2 ) );
      store( "Travel", "V1", "Project", top, "TimeBegin", date( 3, 10 ), "TimeEnd", date( 3, 12 ) );
      store( "InvoiceHeader", "I1", "Project", top, "InvoiceDate", date( 4, 10 ) );
      store( "Travel", "V2", "Project", new Value( sub.createDocumentLink() ), "TimeBegin", date( 2, 27 ), "TimeEnd", date( 4, 20 ) );
      // the harmless mistake: a receipt without a date neither starts nor ends the project
      store( "Receipt", "R2", "Project", top );

      // Alone, the project starts with receipt R1, earlier than its travel V1 and its job's time
      // bit.
      assertEquals( day( 3, 2 ), dateFigure( "Start", project, true ) );
      // With subprojects, the subproject's travel V2 begins earlier still.
      assertEquals( day( 2, 27 ), dateFigure( "Start", project, false ) );
      // Alone, the project ends with its invoice I1, later than V1's TimeEnd.
      assertEquals( day( 4, 10 ), dateFigure( "End", project, true ) );
      // With subprojects, V2's TimeEnd is the latest date of all.
      assertEquals( day( 4, 20 ), dateFigure( "End", project, false ) );
   }
   /**
    * NumberEmployees.Planned and TurnoverEmployees.Planned of a job with a MonthlyRate count, for
    * each month, the share of its days that the job's planning dates cover.
    */
   @Test
   void jobsAtAMonthlyRateCountForTheShareOfThePeriodTheyCover() throws Exception {
      Document rate = store( "MonthlyRate", "R1", "Amount", new Value( 3000.0 ) );
      Document half = store( "Job", "J1", "MonthlyRate", new Value( rate.createDocumentLink() ),
            "BeginDatePlanning", date( 2, 1 ), "EndDatePlanning", date( 2, 14 ) );
      Document twoMonths = store( "Job", "J2", "MonthlyRate", new Value( rate.createDocumentLink() ),
            "BeginDatePlanning", date( 1, 15 ), "EndDatePlanning", date( 2, 14 ) );
      // the harmless mistake: a job without a monthly rate counts no employee and no turnover
      Document noRate = store( "Job", "J3", "BeginDatePlanning", date( 2, 1 ), "EndDatePlanning", date( 2, 28 ) );

      // J1 covers 14 of February's 28 days: 14 / 28 = 0.5 employees, and 3000 * 0.5 = 1500
      // turnover.
      FigureParam february = period( half, FigureRange.PERIOD, day( 2, 1 ), day( 2, 28 ) );
      assertEquals( 0.5, figure( "NumberEmployees", "Planned", "Job", february ), 1e-9 );
      assertEquals( 1500.0, figure( "TurnoverEmployees", "Planned", "Job", february ), 1e-6 );
      // each month at its rate for the share of its days the job covers
      assertEquals( 3000.0 * 17 / 31 + 3000.0 * 14 / 28, figure( "TurnoverEmployees", "Planned", "Job",
            period( twoMonths, FigureRange.PERIOD, day( 1, 1 ), day( 2, 28 ) ) ), 1e-6 );
      // J3's dates fill February, yet without a rate both of its figures are 0.
      assertEquals( 0.0, figure( "NumberEmployees", "Planned", "Job",
            period( noRate, FigureRange.PERIOD, day( 2, 1 ), day( 2, 28 ) ) ), 1e-9 );
      assertEquals( 0.0, figure( "TurnoverEmployees", "Planned", "Job",
            period( noRate, FigureRange.PERIOD, day( 2, 1 ), day( 2, 28 ) ) ), 1e-9 );
   }


   /**
    * On the shipped installation a project's fields name their key figures: its ActualTime is the
    * tracked time of its jobs, and the advance and payment figures computed from those fields give
    * their value (nothing invoiced, nothing to pay in advance), as the supplier budget (budgets of the
    * installation name no order positions) and the accrued turnover (nothing billed) do.
    */
   @Test
   void aProjectsKeyFiguresAreTheFiguresItsFieldsName() throws Exception {
      // Starts a server from a fresh temporary directory; stopServer in the finally block shuts it
      // down even when an assertion fails.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( java.nio.file.Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         // The user is added to the server's access manager before a UserApplication is built for
         // it; every document and figure below goes through that signed-in application.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7501, "0", "figures" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application signedIn = new com.cyteto.v20.application.UserApplication( user );
         Document project = signedIn.create( "Project" );
         project.setValue( "Budget", new Value( 1000.0 ) );
         project.save();
         // Two jobs with ActualTime 3.0 and 4.5 each link the project and are added to its Jobs,
         // so the project's ActualTime figure should be 3.0 + 4.5 = 7.5.
         for( double time : new double[] { 3.0, 4.5 } ) {
            Document job = signedIn.create( "Job" );
            job.setValue( "Project", new Value( project.createDocumentLink() ) );
            job.setValue( "ActualTime", new Value( time ) );
            job.save();
            project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
         }
         // Saved a second time so that the Jobs links added in the loop are stored.
         project.save();
         FiguresManager figures = signedIn.getFiguresManager();
         FigureParam total = BasicParam.total( project, false );
         // The document is asked for the figure through the index of its ActualTime field, so the
         // figure comes from the one that field names rather than from a typed id.
         assertEquals( 7.5, project.getFigure( figures, project.getIndex( "ActualTime" ), total, new FigureAgeDefinition( 0.0 ), true )
            .getValue().getValue().doubleValue(), 1e-9 );
         // Each name gets .Project appended before its id is looked up, and each of the four must
         // be 0 on this project.
         for( String type : new String[] { "Advance.Tracked", "Payment.Tracked", "SupplierBudget.Tracked", "Turnover.Accrued" } ) {
            assertEquals( 0.0, figures.getFigure( "0", figures.getId( type + ".Project" ), total,
               new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );
         }
      } finally {
         runner.stopServer();
      }
   }

   /** A contract added to an employee's contracts links its employee: the employee's tenure counts its months. */
   @Test
   void theTenureCountsTheContractsAddedToTheEmployee() throws Exception {
      // The test-server helper runs the body signed in as user 7502, admin. Its stored accepts
      // plain doubles, strings and DateTimes as field values.
      de.norvovex.TestServer.runAs( 7502, "admin", signedIn -> {
         Document employee = de.norvovex.TestServer.stored( signedIn, "Employee", "E1", "Name", "One" );
         Document contract = de.norvovex.TestServer.stored( signedIn, "EmployeeContract", "EC1", "ContractBegin", new DateTime( 2025, 0, 1 ),
            "ContractEnd", new DateTime( 2025, 11, 31 ), "WorkTime", 100.0 );
         // Only the employee side is set here; the contract's Employee link is read back after the
         // employee is saved.
         employee.collectionValue( "Contracts" ).add( new Value( contract.createDocumentLink() ) );
         employee.save();
         // Reloads the contract, so the assertion sees the stored Employee link and not the
         // instance held here.
         assertEquals( employee.createDocumentLink(), signedIn.load( contract.createDocumentLink() ).documentLinkValue( "Employee" ) );
         FiguresManager figures = signedIn.getFiguresManager();
         // a year of contract: twelve months
         assertEquals( 12.0, figures.getFigure( signedIn.getClientId(), figures.getId( "TenureMonths.Tracked.Employee" ),
            BasicParam.total( employee, false ), new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );
      } );
   }


   /** The billed amount of a project up to a date, with no begin, counts the invoices billed by then. */
   @Test
   void billedAmountOfAProjectUpToADateCountsItsInvoicesBilledByThen() throws Exception {
      // A billed invoice of 100 is dated in January. Called with no begin and an end at the last
      // of January, after that date, the billed amount is 100.
      Document project = store( "Project", "g6P1" );
      store( "InvoiceHeader", "g6I1", "Project", new Value( project.createDocumentLink() ), "InvoiceStatus",
            new Value( de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() ), "InvoiceDate", date( 1, 10 ), "InvoiceAmount", new Value( 100.0 ) );
      assertEquals( 100.0, de.norvovex.project.pricing.Turnover.getBilledAmountsProject( application, project, null,
            new DateTime( day( 1, 31 ) ), false, false ), 1e-9 );
   }

   /** A customer's planned outgoing payments, with sub-projects, count the payments of a sub-project once. */
   @Test
   void plannedOutgoingPaymentsOfACustomerCountASubprojectOnce() throws Exception {
      // Both lines sit on one foreign invoice that is paid in full once. The subproject lies under
      // the customer's project, and counting it once gives 500 + 200 = 700 rather than 900.
      Document customer = store( "Customer", "C1" );
      Document sub = store( "Project", "P2" );
      Document project = store( "Project", "P1", "Customer", new Value( customer.createDocumentLink() ),
            "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      Document line = store( "ForeignInvoiceLine", "L1", "Project", new Value( project.createDocumentLink() ),
            "AmountInternal", new Value( 500.0 ) );
      Document subLine = store( "ForeignInvoiceLine", "L2", "Project", new Value( sub.createDocumentLink() ),
            "AmountInternal", new Value( 200.0 ) );
      Document invoice = store( "ForeignInvoice", "F1", "InvoiceAmount", new Value( 700.0 ),
            "ForeignInvoiceLines", new Value( Arrays.asList( line.createDocumentLink(), subLine.createDocumentLink() ) ) );
      store( "ForeignPayment", "Y1", "Invoice", new Value( invoice.createDocumentLink() ), "Date", date( 3, 5 ),
            "Receipt", new Value( 700.0 ), "Difference", new Value( 0.01 ) );

      assertEquals( 700.0, figure( "OutgoingPayment", "Planned", "Customer",
            period( customer, FigureRange.PERIOD, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A customer's accrued job turnover, with sub-projects, counts the billed hours of a sub-project's jobs. */
   @Test
   void accruedJobTurnoverOfACustomerCountsItsSubprojects() throws Exception {
      // The project and its subproject each get one job at ExternalPrice 100 with a billed time
      // bit of 2 assessable hours, so the customer's total is 2 * 100 * 2 = 400.
      de.norvovex.TestServer.runAs( 7503, "admin", signedIn -> {
         Document customer = de.norvovex.TestServer.stored( signedIn, "Customer", "C1" );
         Document project = de.norvovex.TestServer.stored( signedIn, "Project", "P1", "Customer", customer );
         // The subproject names its parent through ParentProject rather than being listed in the
         // parent's Subprojects.
         Document sub = de.norvovex.TestServer.stored( signedIn, "Project", "P2", "ParentProject", project );
         for( Document owner : new Document[] { project, sub } ) {
            Document job = de.norvovex.TestServer.stored( signedIn, "Job", "J" + owner.stringValue( "Project" ), "Project", owner,
               "ExternalPrice", 100.0 );
            de.norvovex.TestServer.stored( signedIn, "TimeBit", "T" + owner.stringValue( "Project" ), "Job", job,
               "Date", new DateTime( 2026, 2, 5 ), "AssessableTime", 2.0, "Billed", true );
         }
         FiguresManager figures = signedIn.getFiguresManager();
         assertEquals( 400.0, figures.getFigure( signedIn.getClientId(), figures.getId( "JobTurnover.Accrued.Customer" ),
            BasicParam.total( customer, false ), new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );
      } );
   }

   /** A billed time tracking of a customer counts at the hourly rate of its job's line on its billed invoice. */
   @Test
   void accruedTurnoverOfACustomerPricesItsBilledTimeTrackingsByTheirInvoiceLines() throws Exception {
      // The invoice line prices the job at 500 for 4 hours, 125 an hour, so the billed time bit of
      // 2 hours counts 2 * 125 = 250.
      de.norvovex.TestServer.runAs( 7504, "admin", signedIn -> {
         Document customer = de.norvovex.TestServer.stored( signedIn, "Customer", "C1" );
         Document project = de.norvovex.TestServer.stored( signedIn, "Project", "P1", "Customer", customer );
         Document job = de.norvovex.TestServer.stored( signedIn, "Job", "J1", "Project", project );
         Document invoice = de.norvovex.TestServer.stored( signedIn, "InvoiceHeader", "I1", "Project", project,
            "InvoiceStatus", de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() );
         de.norvovex.TestServer.stored( signedIn, "InvoiceLine", "L1", "Invoice", invoice, "Source", job, "Hours", 4.0,
            "AmountExternal", 500.0 );
         // The time bit names the customer and the billed invoice directly, which ties its hours
         // to that invoice's line for the same job.
         de.norvovex.TestServer.stored( signedIn, "TimeBit", "T1", "Job", job, "Customer", customer, "Date", new DateTime( 2026, 2, 5 ),
            "Time", 2.0, "Billed", true, "InvoiceHeader", invoice );
         FiguresManager figures = signedIn.getFiguresManager();
         assertEquals( 250.0, figures.getFigure( signedIn.getClientId(), figures.getId( "Turnover.Accrued.Customer" ),
            BasicParam.total( customer, true ), new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );
      } );
   }

   /** The working-time weighted internal price of a job is filed under its own figure. */
   @Test
   void weightedInternalPriceOfAJobIsFiledUnderItsOwnFigure() throws Exception {
      de.norvovex.TestServer.runAs( 7505, "admin", signedIn -> {
         Document job = de.norvovex.TestServer.stored( signedIn, "Job", "J1" );
         FiguresManager figures = signedIn.getFiguresManager();
         // A job with no other data is enough, because only the figure id carried by the result is
         // checked against the one asked for.
         Result result = figures.getFigure( signedIn.getClientId(), figures.getId( "InternalPrice2.Valid.Job" ),
            BasicParam.total( job, false ), new FigureAgeDefinition( 0.0 ), true );
         assertEquals( figures.getId( "InternalPrice2.Valid.Job" ), result.getId().getFigureId() );
      } );
   }

   /** An accumulated accrued job turnover of a project without jobs is nothing, whenever the project started. */
   @Test
   void accumulatedAccruedJobTurnoverOfAProjectWithoutJobsIsNothing() throws Exception {
      // The February receipt dates the project before the March period, yet without jobs the
      // accumulated figure stays 0.
      Document project = store( "Project", "g6P1" );
      store( "Receipt", "g6R1", "Project", new Value( project.createDocumentLink() ), "Date", date( 2, 2 ) );
      assertEquals( 0.0, figure( "JobTurnover", "Accrued", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A project planned in February, started in February: its accumulated distributed offer in March is the whole offer. */
   @Test
   void accumulatedDistributedOfferOfAProjectAddsItsEarlierPeriods() throws Exception {
      // The project is planned for the first ten days of February, with an included offer of 100
      // and a receipt in February. So the whole offer lies before March, and accumulating up to
      // March gives 100.
      Document project = store( "Project", "g6P1", "ProjectBeginDatePlanning", date( 2, 1 ), "ProjectEndDatePlanning", date( 2, 10 ) );
      Value link = new Value( project.createDocumentLink() );
      store( "OfferHeader", "g6O1", "Project", link, "OfferStatus", new Value( "Offer Included" ), "Amount", new Value( 100.0 ) );
      store( "Receipt", "g6R1", "Project", link, "Date", date( 2, 2 ) );
      assertEquals( 100.0, figure( "Offer", "Distributed", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A job of the employee tracked from February 10, billed 100 in February and 50 in March. */
   private Document jobBilledInFebruaryAndMarch( Document employee ) throws Exception {
      // The time bit on the tenth of February is the job's only tracked time; the amounts come
      // from the invoice lines.
      Document job = store( "Job", "g6J1", "Employee", new Value( employee.createDocumentLink() ) );
      store( "TimeBit", "g6T1", "Job", new Value( job.createDocumentLink() ), "Date", date( 2, 10 ), "Time", new Value( 1.0 ) );
      // Makes one billed invoice per month, dated the fifteenth, each with one line for the job:
      // 100 in February and 50 in March. Keys end with the month number, so they stay distinct.
      for( int month = 2; month <= 3; month++ ) {
         Document invoice = store( "InvoiceHeader", "g6I" + month, "InvoiceStatus",
               new Value( de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() ), "InvoiceDate", date( month, 15 ) );
         store( "InvoiceLine", "g6L" + month, "Source", new Value( job.createDocumentLink() ), "Invoice",
               new Value( invoice.createDocumentLink() ), "AmountExternal", new Value( month == 2 ? 100.0 : 50.0 ) );
      }
      return job;
   }

   @Test
   void accumulatedTrackedTurnoverOfAnEmployeeCountsEachPeriodOnce() throws Exception {
      Document employee = store( "Employee", "g6E1" );
      jobBilledInFebruaryAndMarch( employee );
      // Accumulated up to March adds February's 100 and March's 50 once each: 150.
      assertEquals( 150.0, figure( "Turnover", "Tracked", "Employee",
            period( employee, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   @Test
   void accumulatedTrackedJobTurnoverOfAnEmployeeCountsEachPeriodOnce() throws Exception {
      Document employee = store( "Employee", "g6E1" );
      jobBilledInFebruaryAndMarch( employee );
      // The job turnover of the same employee over the same range must also be 100 + 50 = 150.
      assertEquals( 150.0, figure( "JobTurnover", "Tracked", "Employee",
            period( employee, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   @Test
   void accumulatedTrackedJobTurnoverOfAProjectCountsEachPeriodOnce() throws Exception {
      // The same job listed in a project's Jobs must give the project the same 150.
      Document job = jobBilledInFebruaryAndMarch( store( "Employee", "g6E1" ) );
      Document project = store( "Project", "g6P1", "Jobs", new Value( Arrays.asList( job.createDocumentLink() ) ) );
      assertEquals( 150.0, figure( "JobTurnover", "Tracked", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A job at 10 an hour, billed 2 hours in February and 3 in March: its project's accrued job turnover up to March is 50. */
   @Test
   void accumulatedAccruedJobTurnoverOfAProjectCountsEachPeriodOnce() throws Exception {
      de.norvovex.TestServer.runAs( 7505, "admin", signedIn -> {
         Document project = de.norvovex.TestServer.stored( signedIn, "Project", "g6P1" );
         // The job links the project through Project and is also added to the project's Jobs, and
         // the project is saved again.
         Document job = de.norvovex.TestServer.stored( signedIn, "Job", "g6J1", "Project", project, "ExternalPrice", 10.0 );
         project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
         project.save();
         // Each month's billed time bit has as many hours as the month number: 2 in February and 3
         // in March, so 10 * 2 + 10 * 3 = 50.
         for( int month = 2; month <= 3; month++ ) {
            de.norvovex.TestServer.stored( signedIn, "TimeBit", "g6T" + month, "Job", job, "Date", new DateTime( day( month, 10 ) ),
               "Time", (double) month, "Billed", true );
         }
         FiguresManager figures = signedIn.getFiguresManager();
         assertEquals( 50.0, figures.getFigure( signedIn.getClientId(), figures.getId( "JobTurnover.Accrued.Project" ),
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ), new FigureAgeDefinition( 0.0 ), true )
            .getValue().doubleValue(), 1e-9 );
      } );
   }

   /** A subproject's offer of February counts once in its project's accumulated distributed offer of March. */
   @Test
   void accumulatedDistributedOfferOfAProjectCountsTheEarlierPeriodsOfItsSubprojectsOnce() throws Exception {
      // The offer sits on the subproject only, and the parent and the subproject each get a
      // February receipt. The parent's accumulated March figure must be 100, not 200.
      Document sub = store( "Project", "g6P2", "ProjectBeginDatePlanning", date( 2, 1 ), "ProjectEndDatePlanning", date( 2, 10 ) );
      Document project = store( "Project", "g6P1", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      store( "OfferHeader", "g6O1", "Project", new Value( sub.createDocumentLink() ), "OfferStatus", new Value( "Offer Included" ),
            "Amount", new Value( 100.0 ) );
      store( "Receipt", "g6R1", "Project", new Value( project.createDocumentLink() ), "Date", date( 2, 2 ) );
      store( "Receipt", "g6R2", "Project", new Value( sub.createDocumentLink() ), "Date", date( 2, 2 ) );
      assertEquals( 100.0, figure( "Offer", "Distributed", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   @Test
   void accumulatedNumberOfVisitsOfAnEmployeeAddsTheEarlierPeriods() throws Exception {
      Document employee = store( "Employee", "g6E1" );
      // Travels count their NumberVisits in the month of their TimeEnd: February's 2 plus March's
      // 3 = 5 accumulated up to March.
      store( "Travel", "g6V1", "Employee", new Value( employee.createDocumentLink() ), "TimeEnd", date( 2, 12 ), "NumberVisits", new Value( 2 ) );
      store( "Travel", "g6V2", "Employee", new Value( employee.createDocumentLink() ), "TimeEnd", date( 3, 12 ), "NumberVisits", new Value( 3 ) );
      assertEquals( 5.0, figure( "NumberVisits", "Tracked", "Employee",
            period( employee, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   @Test
   void accumulatedNumberOfVisitsOfAProjectAddsTheEarlierPeriods() throws Exception {
      Document project = store( "Project", "g6P1" );
      // The same sum for travels linked to a project: 2 + 3 = 5.
      store( "Travel", "g6V1", "Project", new Value( project.createDocumentLink() ), "TimeEnd", date( 2, 12 ), "NumberVisits", new Value( 2 ) );
      store( "Travel", "g6V2", "Project", new Value( project.createDocumentLink() ), "TimeEnd", date( 3, 12 ), "NumberVisits", new Value( 3 ) );
      assertEquals( 5.0, figure( "NumberVisits", "Tracked", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A job of an employee paid 10 an hour, 2 hours tracked in February and 3 in March: its project's internal work cost up to March is 50. */
   @Test
   void accumulatedInternalWorkCostOfAProjectCountsEachPeriodOnce() throws Exception {
      Document employee = store( "Employee", "g6E1", "Salary", new Value( 10.0 ) );
      Document job = store( "Job", "g6J1", "Employee", new Value( employee.createDocumentLink() ) );
      for( int month = 2; month <= 3; month++ ) {
         // Each time bit sets Time and NormalizedTime to the month number, so Salary 10 over 2 and
         // 3 hours gives 10 * 2 + 10 * 3 = 50.
         store( "TimeBit", "g6T" + month, "Job", new Value( job.createDocumentLink() ), "Date", date( month, 10 ),
               "Time", new Value( (double) month ), "NormalizedTime", new Value( (double) month ) );
      }
      Document project = store( "Project", "g6P1", "Jobs", new Value( Arrays.asList( job.createDocumentLink() ) ) );
      assertEquals( 50.0, figure( "WorkCostInternal", "Tracked", "Project",
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ) ), 1e-9 );
   }

   /** A project started in February has accumulated figures of the sources that have no start figure of their own. */
   @Test
   void accumulatedFiguresOfAProjectStartedEarlierAreComputed() throws Exception {
      de.norvovex.TestServer.runAs( 7506, "admin", signedIn -> {
         // The February receipt alone puts the project's start before March; with no other
         // document stored, each of the four figures should be 0 up to March.
         Document project = de.norvovex.TestServer.stored( signedIn, "Project", "g6P2" );
         de.norvovex.TestServer.stored( signedIn, "Receipt", "g6R1", "Project", project, "Date", new DateTime( day( 2, 2 ) ) );
         FiguresManager figures = signedIn.getFiguresManager();
         for( String figure : new String[] { "Turnover.Accrued", "ExternalCostsInvoice.Billed", "TravelCostInvoice.Billed",
               "Turnover.ChargeableContract" } ) {
            assertEquals( 0.0, figures.getFigure( signedIn.getClientId(), figures.getId( figure + ".Project" ),
               period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ), new FigureAgeDefinition( 0.0 ), true )
               .getValue().doubleValue(), 1e-9 );
         }
      } );
   }

   /** A project and its subproject each billed 100 at no cost: the profit percentage of the tree is 100. */
   @Test
   void profitPercentOfAProjectWithSubprojectsIsThatOfTheWholeTree() throws Exception {
      Document sub = store( "Project", "g1P2" );
      Document project = store( "Project", "g1P1", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      // The project and its subproject each get one billed invoice with one line of 100, keyed by
      // the owner's key. With no costs, the tree's 200 billed is all profit: 100 percent.
      for( Document owner : new Document[] { project, sub } ) {
         String key = owner.stringValue( "Project" );
         store( "InvoiceHeader", "g1I" + key, "Project", new Value( owner.createDocumentLink() ), "InvoiceStatus",
               new Value( de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() ), "InvoiceLines", new Value( Arrays.asList(
               store( "InvoiceLine", "g1L" + key, "AmountExternal", new Value( 100.0 ) ).createDocumentLink() ) ) );
      }
      assertEquals( 100.0, figure( "ProfitPercent", "Tracked2", "Project", BasicParam.total( project, false ) ), 1e-9 );
   }

   /** A project's billed month of 100 and its subproject's of 40: the distributed revenue of the tree is 140, of the project alone 100. */
   @Test
   void distributedRevenueOfAProjectWithSubprojectsCountsTheirBilledMonths() throws Exception {
      Document sub = store( "Project", "g3P2" );
      Document project = store( "Project", "g3P1", "Subprojects", new Value( Arrays.asList( sub.createDocumentLink() ) ) );
      for( Document owner : new Document[] { project, sub } ) {
         String key = owner.stringValue( "Project" );
         Document invoice = store( "InvoiceHeader", "g3I" + key, "Project", new Value( owner.createDocumentLink() ), "InvoiceStatus",
               new Value( de.norvovex.pmkernel.InvoiceStatus.BILLED.toString() ) );
         // Each billed invoice carries one MonthlyRevenue entry: 100 for the project and 40 for
         // the subproject.
         store( "MonthlyRevenue", "g3M" + key, "InvoiceHeader", new Value( invoice.createDocumentLink() ),
               "MonthlyRevenueAmount", new Value( owner == project ? 100.0 : 40.0 ) );
      }
      // With subprojects 100 + 40 = 140; the project alone gives 100.
      assertEquals( 140.0, figure( "Revenue", "Distributed", "Project", BasicParam.total( project, false ) ), 1e-9 );
      assertEquals( 100.0, figure( "Revenue", "Distributed", "Project", BasicParam.total( project, true ) ), 1e-9 );
   }

   /** A project billed 100 in February and 50 in March at no cost: its accumulated profit percentage in March is 100. */
   @Test
   void accumulatedProfitPercentOfAProjectIsThatOfItsAmountsUpToThePeriod() throws Exception {
      de.norvovex.TestServer.runAs( 7511, "admin", signedIn -> {
         Document project = de.norvovex.TestServer.stored( signedIn, "Project", "g1P1" );
         // Invoices of 100 in February and 50 in March with no costs: up to March, a profit of 150
         // on 150 billed, 100 percent.
         for( int month = 2; month <= 3; month++ ) {
            de.norvovex.TestServer.stored( signedIn, "InvoiceHeader", "g1I" + month, "Project", project, "InvoiceStatus",
               de.norvovex.pmkernel.InvoiceStatus.BILLED.toString(), "InvoiceDate", new DateTime( day( month, 15 ) ),
               "InvoiceAmount", month == 2 ? 100.0 : 50.0 );
         }
         FiguresManager figures = signedIn.getFiguresManager();
         assertEquals( 100.0, figures.getFigure( signedIn.getClientId(), figures.getId( "ProfitPercent.Tracked.Project" ),
            period( project, FigureRange.ACCUMULATED, day( 3, 1 ), day( 3, 31 ) ), new FigureAgeDefinition( 0.0 ), true )
            .getValue().doubleValue(), 1e-9 );
      } );
   }

   /** Where only checked times count, a job at 100 an hour with 2 checked and 3 unchecked hours has a checked turnover of 200. */
   @Test
   void checkedTurnoverOfAJobPricesItsCheckedTimesWhereOnlyTheyCount() throws Exception {
      de.norvovex.TestServer.runAs( 7512, "admin", signedIn -> {
         // IncludeOnlyCheckedTimes is set on the default configuration document before the job and
         // its time bits are stored.
         de.norvovex.config.ProjectileDefault.getInstance().getDocument().setValue( "IncludeOnlyCheckedTimes", new Value( true ) );
         Document job = de.norvovex.TestServer.stored( signedIn, "Job", "g1J1", "ExternalPrice", 100.0 );
         // Stores a checked time bit of 2 hours on the second of March and an unchecked one of 3
         // hours on the third. Only the checked 2 hours at 100 an hour count: 200.
         for( int hours = 2; hours <= 3; hours++ ) {
            de.norvovex.TestServer.stored( signedIn, "TimeBit", "g1T" + hours, "Job", job, "Date", new DateTime( day( 3, hours ) ),
               "AssessableTime", (double) hours, "Checked", hours == 2 );
         }
         FiguresManager figures = signedIn.getFiguresManager();
         assertEquals( 200.0, figures.getFigure( signedIn.getClientId(), figures.getId( "Turnover.Checked.Job" ),
            BasicParam.total( job, false ), new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );
      } );
   }

}
