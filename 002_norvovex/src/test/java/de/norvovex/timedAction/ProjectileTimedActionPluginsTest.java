/*
 * Each test starts a fresh server in its own temporary application path and takes the timed-action
 * plugins from the server's timed action manager. Tests store documents through store, run a
 * plugin by its name through perform, or build a plugin object directly, then reload documents
 * from the server to check what the plugin wrote. The cases cover cost rollup in a project tree,
 * state report mails, moving passive projects, contract renewal, copying contact data, travel
 * check state, project states, invoice plans and the counting of sickness days. The server is shut
 * down and cleared after each test, so no documents carry over.
 */
package de.norvovex.timedAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Planned actions reach their plugins through the plugins the host creates for the timed action
 * manager, and run on stored documents: a recalculation, a report and a document action.
 */
class ProjectileTimedActionPluginsTest {

   /**
    * Both fields are set again by each startServer call before the test runs.
    */
   private Server server;
   private TimedActionPlugins plugins;

   @BeforeEach
   void startServer() throws Exception {
      // A new temporary directory per test keeps the files of one server start apart from the
      // next.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "timedActions" ).toFile().getAbsolutePath() );
      assertTrue( Server.startServer() );
      server = Server.getServer();
      // The same plugin set serves perform and is passed to the plugin objects that tests build
      // directly.
      plugins = server.getTimedActionManager().getTimedActions();
      // costs are given in the currency of the installed settings (Config, EUR)
      assertTrue( plugins instanceof ProjectileTimedActionPlugins );
   }

   @AfterEach
   void stopServer() {
      // Shutting down and then clearing the server lets the next startServer create a new one.
      Server.shutdown( false );
      Server.setNull();
   }

   /**
    * Builds an action whose name and plugin name are both the given string, which is how perform
    * picks the plugin; every other member returns null or false, and equals holds only for the
    * same instance.
    */
   private static PlannedAction action( final String pluginName ) {
      return new PlannedAction() {
         public String getName() { return pluginName; }
         public boolean equals( PlannedAction other ) { return other == this; }
         public User getUser() { return null; }
         public List<User> getRecipientUsers() { return null; }
         public TimedActionExecutionType getExecutionType() { return null; }
         public String getPluginName() { return pluginName; }
         public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) { return null; }
         public String getMailSubject() { return null; }
         public String getMailMessage() { return null; }
         public DocumentLink getAdditionalInformation() { return null; }
         public String getDocumentType() { return null; }
         public DocumentLink getConfiguration() { return null; }
         public String getAdditionalChartResultDirectory() { return null; }
         public String getText() { return null; }
         public void notifyFinished() { }
         public String getProfiquery() { return null; }
         public boolean getIgnoreEmptyResult() { return false; }
      };
   }

   /**
    * recipients is a count: the array holds that many null entries, so 2 yields two mail entries
    * for the ProjectState report.
    */
   private CollectedMails perform( String pluginName, Document source, int recipients ) {
      CollectedMails mails = new CollectedMails();
      plugins.performAction( server, action( pluginName ), source, new MailRecipient[recipients], mails );
      return mails;
   }

   /**
    * The key is stored under the field named like the type. The rest of fields are name and value
    * pairs; a value that is not a Value is cast to String and wrapped, so numbers, dates and links
    * must be passed as Value, and an odd count fails on the missing last value.
    */
   private Document store( String type, String key, Object... fields ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < fields.length; i += 2 ) {
         document.setValue( (String) fields[i], fields[i + 1] instanceof Value ? (Value) fields[i + 1]
            : new Value( (String) fields[i + 1] ) );
      }
      document.save();
      return document;
   }

   /** A project tree: P with the subproject S; a travel of 100 on S, a receipt of 50 on P. */
   private Document[] projects() throws Exception {
      // P is stored first because S needs P's link; P is then saved again with S in its
      // Subprojects.
      Document parent = store( "Project", "P", "Name", "Portal" );
      Document sub = store( "Project", "S", "Name", "Shop", "ParentProject", new Value( parent.createDocumentLink() ) );
      parent.collectionValue( "Subprojects" ).add( new Value( sub.createDocumentLink() ) );
      parent.save();
      // The travel on S sums 100 and the receipt on P is 50, both dated now.
      store( "Travel", "T1", "Project", new Value( sub.createDocumentLink() ), "Sum", new Value( 100.0 ),
         "TimeBegin", new Value( new DateTime() ), "TimeEnd", new Value( new DateTime() ) );
      store( "Receipt", "R1", "Project", new Value( parent.createDocumentLink() ), "Amount", new Value( 50.0 ),
         "Date", new Value( new DateTime() ) );
      return new Document[] { parent, sub };
   }

   @Test
   void theActualCostsOfAProjectAreStoredWithThoseOfItsParents() throws Exception {
      Document[] projects = projects();
      // Run with S as source: S gets its own 100, and P gets its receipt's 50 plus S's 100, which
      // is 150.
      perform( "Calculate Projects Actual Costs", projects[1], 0 );

      assertEquals( 100.0, server.load( projects[1].createDocumentLink() ).doubleValue( "ActualCost" ), 1e-9 );
      assertEquals( 150.0, server.load( projects[0].createDocumentLink() ).doubleValue( "ActualCost" ), 1e-9 );
   }

   @Test
   void theProjectStateReportGoesToEachRecipientAndOnlyForProjects() throws Exception {
      Document[] projects = projects();
      // Two recipients give two mails; the second mail's header is P's display name.
      CollectedMails mails = perform( "ProjectState", projects[0], 2 );

      assertEquals( 2, mails.getEntries().size() );
      assertEquals( "Project State Report", mails.getEntries().get( 0 ).getSubject() );
      assertEquals( projects[0].getDisplayName(), mails.getEntries().get( 1 ).getHeader() );

      // a source of another type is logged, nothing is sent
      Document travel = server.load( new DocumentLink( "Default", "Travel", new Value( "T1" ) ) );
      // The same plugin with a travel as source collects nothing.
      assertEquals( 0, perform( "ProjectState", travel, 2 ).getEntries().size() );
      // an action no plugin handles does nothing
      assertEquals( 0, perform( "NoSuchPlugin", projects[0], 2 ).getEntries().size() );
   }

   @Test
   void thePassiveProjectsThatShouldHaveBegunAreMovedWithTheirJobsByFourWeeks() throws Exception {
      // P1 is passive and has a job beginning a week after it, P2 is passive with no job, and P3
      // is active with the same begin.
      DateTime begin = new DateTime( "5.1.2026", true );
      DateTime jobBegin = new DateTime( "12.1.2026", true );
      Document passive = store( "Project", "P1", "Active", "Passive", "ProjectBeginDatePlanning", new Value( begin ) );
      Document job = store( "Job", "J1", "Project", new Value( passive.createDocumentLink() ),
         "BeginDatePlanning", new Value( jobBegin ) );
      passive.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      // P1 is saved again once its job link has been added to Jobs.
      passive.save();
      store( "Project", "P2", "Active", "Passive", "ProjectBeginDatePlanning", new Value( begin ) );
      // the harmless mistake: an active project is left where it is
      store( "Project", "P3", "Active", "Active", "ProjectBeginDatePlanning", new Value( begin ) );

      // the option of the Project template that registers the plugin is not set here: run it as the plugins would
      new Plugin_MoveProjectStructure( plugins ).performAction( server, action( "MovePassiveStructures" ), null,
         new MailRecipient[0], new CollectedMails() );

      // Day 5 of a 31-day month plus 28 days lands on day 2 of the next month, and the job's day
      // 12 lands on day 9; P3 must keep its begin.
      DateTime moved = new DateTime( begin );
      moved.add( Calendar.DATE, 28 );
      DateTime jobMoved = new DateTime( jobBegin );
      jobMoved.add( Calendar.DATE, 28 );
      for( String key : new String[] { "P1", "P2" } ) {
         assertEquals( moved.getDateString(), server.load( new DocumentLink( "Default", "Project", new Value( key ) ) )
            .dateTimeValue( "ProjectBeginDatePlanning" ).getDateString() );
      }
      assertEquals( jobMoved.getDateString(), server.load( job.createDocumentLink() ).dateTimeValue( "BeginDatePlanning" ).getDateString() );
      assertEquals( begin.getDateString(), server.load( new DocumentLink( "Default", "Project", new Value( "P3" ) ) )
         .dateTimeValue( "ProjectBeginDatePlanning" ).getDateString() );
   }

   @Test
   void aLapsedContractIsRenewedUntilAfterTodayAndConfirmedButATerminatedOneIsNot() throws Exception {
      Document employee = store( "Employee", "E1", "Name", "Hill" );
      DateTime initialEnd = new DateTime();
      // An end 13 months back with a 12-month renewal period means two renewals are due to reach
      // past today.
      initialEnd.add( Calendar.MONTH, -13 );
      Document lapsed = store( "Contract", "C1", "Employee", new Value( employee.createDocumentLink() ),
         "DateEnd", new Value( initialEnd ), "InitialPeriodEnd", new Value( initialEnd ),
         "RenewalPeriod", new Value( 12 ), "ExtendPeriodBy", new Value( 0 ) );
      DateTime yesterday = new DateTime();
      yesterday.add( Calendar.DATE, -1 );
      // C2 has the same dates but TerminatedOn yesterday and no employee.
      Document terminated = store( "Contract", "C2", "DateEnd", new Value( initialEnd ),
         "InitialPeriodEnd", new Value( initialEnd ), "RenewalPeriod", new Value( 12 ), "ExtendPeriodBy", new Value( 0 ),
         "TerminatedOn", new Value( yesterday ) );
      // The mailer's sent list is global, so the count is taken now and compared relatively
      // afterwards.
      int sent = BsmMailer.getInstance().getSentMails().size();

      // Each contract is passed as the source of its own run.
      perform( "Extend contracts", lapsed, 0 );
      perform( "Extend contracts", terminated, 0 );

      // two renewal periods were missed: the contract now ends 24 months after its initial period
      Document renewed = server.load( lapsed.createDocumentLink() );
      assertEquals( 2, renewed.intValue( "ExtendPeriodBy" ) );
      // The expected end is initial end plus 1 day, plus 24 months, minus 1 day, so an end on the
      // 31st becomes the 1st, then the 1st 24 months later, then the last day of the month before
      // it.
      DateTime expectedEnd = new DateTime( initialEnd );
      expectedEnd.add( Calendar.DATE, 1 );
      expectedEnd.add( Calendar.MONTH, 24 );
      expectedEnd.add( Calendar.DATE, -1 );
      assertEquals( expectedEnd.getDateString(), renewed.dateTimeValue( "DateEnd" ).getDateString() );
      // each renewal told the contract's employee, one confirmation covers both
      assertEquals( sent + 2, BsmMailer.getInstance().getSentMails().size() );
      // Counts the ConfirmationHeader documents whose Contract is C1; exactly one must exist.
      Query confirmations = Query.create( false, "ConfirmationHeader" );
      confirmations.add( Query.exp( "Contract", "=", new Value( lapsed.createDocumentLink() ) ) );
      assertEquals( 1, server.performQuery( confirmations ).getDocumentCount() );

      // The terminated contract keeps ExtendPeriodBy 0 and gets no RenewalPeriodDate.
      Document kept = server.load( terminated.createDocumentLink() );
      assertEquals( 0, kept.intValue( "ExtendPeriodBy" ) );
      assertTrue( kept.getValue( "RenewalPeriodDate" ).isNull() );
   }

   @Test
   void aCopyContactGetsTheDataOfItsBasisContact() throws Exception {
      Document basis = store( "Contact", "B1", "Name", "Lee" );
      // BasisContact false with a ContactBasisLink marks K1 as a copy of B1.
      Document copy = store( "Contact", "K1", "Name", "Old", "BasisContact", new Value( false ),
         "ContactBasisLink", new Value( basis.createDocumentLink() ) );
      // No source is passed: the plugin has to find the copies itself.
      perform( "Copy Base Contacts to their copies", null, 0 );

      Document copied = server.load( copy.createDocumentLink() );
      assertEquals( "Lee", copied.stringValue( "Name" ) );
   }

   @Test
   void aCopyContactKeepsItsOwnCustomer() throws Exception {
      Document customerA = store( "Customer", "4850", "ContactNumber", "4850", "Customer1", "Alpha" );
      Document customerB = store( "Customer", "4851", "ContactNumber", "4851", "Customer1", "Beta" );
      Document basis = store( "Contact", "4852", "Name", "Lee", "Customer", new Value( customerA.createDocumentLink() ) );
      // The copy points at customer 4851 while its basis points at 4850.
      Document copy = store( "Contact", "4853", "Name", "Old", "BasisContact", new Value( false ),
         "Customer", new Value( customerB.createDocumentLink() ),
         "ContactBasisLink", new Value( basis.createDocumentLink() ) );
      perform( "Copy Base Contacts to their copies", null, 0 );

      Document copied = server.load( copy.createDocumentLink() );
      assertEquals( "Lee", copied.stringValue( "Name" ) );
      // The copy gets the basis Name but keeps its own customer link.
      assertEquals( customerB.createDocumentLink(), copied.documentLinkValue( "Customer" ) );
   }

   /** The unchecked travels of last month are set to checking, and the travel check (travelChecking3) of a user lists them. */
   @Test
   void theUncheckedTravelsOfLastMonthAreSetToCheckingAndListedForTheCheck() throws Exception {
      DateTime day = new DateTime();
      // The day is set to 10 before the month is moved back, and every month has a 10th, so the
      // date stays in the previous month.
      day.set( Calendar.DATE, 10 );
      day.add( Calendar.MONTH, -1 );
      Document travel = server.create( "Travel" );
      travel.setValue( "TimeBegin", new Value( day ) );
      travel.setValue( "TimeEnd", new Value( day ) );
      travel.save();
      Plugin_SetTravelCheckState plugin = new Plugin_SetTravelCheckState( plugins );
      // Each source the plugin lists is performed in turn.
      for( Object source : plugin.getSources( server, action( "Set travel check state" ) ) ) {
         plugin.performAction( server, action( "Set travel check state" ), (Document) source, new MailRecipient[0], new CollectedMails() );
      }
      assertEquals( "checking", server.load( travel.createDocumentLink() ).stringValue( "TravelChecked" ) );

      // A user session is opened and runs the travel check view starter, whose document must list
      // exactly the one travel.
      Application user = de.norvovex.TestServer.userApplication( 4312, "admin" );
      user.performAction( "java:de.norvovex.modules.travelChecking3.TravelCheckingViewStarter" );
      assertEquals( 1, user.getCurrentView().getDocument().collectionValue( "TravelList" ).size() );
   }

   /** The timed project states report each active top project's state (a back-linked state report). */
   @Test
   void theActiveTopProjectsGetAStateReport() throws Exception {
      Document project = store( "Project", "P", "Active", "Active" );
      store( "Job", "J", "Project", new Value( project.createDocumentLink() ), "EstimatedTime", new Value( 10.0 ) );
      store( "Project", "Q", "Active", "Passive" );
      // The consolidator is switched off in the server's current transaction only for this run and
      // switched on again straight after.
      de.norvovex.consolidator.TimeTrackingConsolidator.setActive( false, server.currentTransaction() );
      perform( "Create Project States", null, 0 );
      de.norvovex.consolidator.TimeTrackingConsolidator.setActive( true, server.currentTransaction() );
      // Only the active top project P gets a state: its States holds one, and one State exists in
      // total because Q is passive.
      assertEquals( 1, server.load( project.createDocumentLink() ).collectionValue( "States" ).size() );
      assertEquals( 1, server.performQuery( Query.create( false, "State" ) ).getDocumentCount() );
   }

   /** An invoice plan with a begin date and no end bills the line of a foreign invoice billed for a period after it. */
   @Test
   void anInvoicePlanWithOnlyABeginDateBillsTheLinesOfABilledForeignInvoice() throws Exception {
      Document project = store( "Project", "P7", "Name", "Harbour" );
      // The foreign invoice is billed for a whole month that lies after the plan's
      // AccountingBegin, and the plan has no end date.
      Document foreign = store( "ForeignInvoice", "FI7", "InvoiceStatus", "Billed",
         "DateBegin", new Value( new DateTime( "1.3.2026", true ) ), "DateEnd", new Value( new DateTime( "31.3.2026", true ) ) );
      Document line = store( "ForeignInvoiceLine", "FL7", "Project", new Value( project.createDocumentLink() ),
         "Invoice", new Value( foreign.createDocumentLink() ), "CashUp", new Value( false ), "Amount", new Value( 500.0 ) );
      // The invoice data lists ForeignInvoiceLine as its document type, and the plan links this
      // data.
      Document data = store( "ProjectInvoiceData", "PD7", "DocumentType", new Value( java.util.Arrays.asList( "ForeignInvoiceLine" ) ) );
      Document plan = store( "ProjectInvoicePlan", "IP7", "Project", new Value( project.createDocumentLink() ),
         "ProjectInvoiceData", new Value( java.util.Arrays.asList( data.createDocumentLink() ) ),
         "AccountingBegin", new Value( new DateTime( "1.2.2026", true ) ) );
      perform( "CreateInvoice", plan, 0 );

      // Finds the invoice line whose Source is the foreign line; its AmountExternal must be the
      // line's Amount of 500.
      Query lines = Query.create( false, "InvoiceLine" );
      lines.add( Query.exp( "Source", "=", new Value( line.createDocumentLink() ) ) );
      assertEquals( 500.0, server.performQuery( lines ).getDocument( 0 ).doubleValue( "AmountExternal" ), 1e-9 );
   }

   /** Two sickness entries of one day count as one day of the employee's series of sickness days. */
   @Test
   void twoSicknessEntriesOfOneDayCountAsOneDayOfTheSeries() throws Exception {
      Document employee = store( "Employee", "E5", "Name", "Moss", "Active", new Value( true ), "WorkTime", new Value( 100.0 ) );
      // the morning and the afternoon of the month's first Monday, then Tuesday and Wednesday
      DateTime monday = new DateTime();
      // Starts at the 1st of the current month and moves forward day by day until it reaches the
      // first Monday.
      monday.set( Calendar.DATE, 1 );
      while( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
         monday.add( Calendar.DATE, 1 );
      }
      // Each row is a day offset from that Monday, a start hour and a duration: two 4-hour entries
      // on Monday, then 8 hours on Tuesday and on Wednesday.
      int[][] entries = { { 0, 8, 4 }, { 0, 13, 4 }, { 1, 8, 8 }, { 2, 8, 8 } };
      for( int i = 0; i < entries.length; i++ ) {
         DateTime date = new DateTime( monday );
         date.add( Calendar.DATE, entries[i][0] );
         date.set( Calendar.HOUR_OF_DAY, entries[i][1] );
         store( "WorkingTime", "S" + i, "Employee", new Value( employee.createDocumentLink() ), "Date", new Value( date ),
            "Presence", "Sickness", "Duration", new Value( (double) entries[i][2] ) );
      }
      // Four entries fall on three distinct days, so the single mail for the one recipient must
      // report 3 days.
      CollectedMails mails = perform( "SicknessEmployees", null, 1 );

      assertEquals( 1, mails.getEntries().size() );
      assertTrue( mails.getEntries().get( 0 ).getBody().toString().contains( " recorded 3 days off sick" ) );
   }

}
