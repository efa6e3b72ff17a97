/*
 * Runs the product's workflows on a live application server started once for the class. Documents
 * are stored, each workflow is started from the clerk's application, and boss votes through the
 * WorkflowContainer. Setup puts boss in the groups "Managers" and "CommercialEmployees". Each
 * start() call registers a one-level config for the workflow name with the Managers group, and
 * vote() finds boss's open ballot by its description and reports the mails sent meanwhile. Stored
 * documents stay on the server across tests, so each test stores its own keys, and boss() reuses
 * the boss employee if an earlier test stored it.
 */
package de.norvovex.workflow.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.base.SimpleWorkflowConfig;
import com.cyteto.v20.workflow.base.SimpleWorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.absence.application.AbsenceApplicationManager;
import de.norvovex.tracking.absence.application.AbsenceApplicationRequest;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workflows the server registry registers, run on stored documents by the application server. */
class WorkflowsTest {

   /**
    * Set by startServer and shared by every test and helper.
    */
   private static Server server;
   /**
    * The voter of most workflows, member of both groups added at startup.
    */
   private static User boss;
   /**
    * The clerk's application, from which workflows are started, so the clerk is their initiator.
    */
   private static Application clerks;

   @BeforeAll
   static void startServer() throws Exception {
      // The application path must point to a fresh temporary directory before Server.startServer
      // is called.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "workflows" ).toFile().getAbsolutePath() );
      Server.startServer();
      server = Server.getServer();
      boss = new User( 21, server.getClientId(), "boss" );
      User clerk = new User( 22, server.getClientId(), "clerk" );
      server.getAccessManager().addUser( boss );
      server.getAccessManager().addUser( clerk );
      for ( String name : new String[] { "Managers", "CommercialEmployees" } ) {
         // The group id is the name's length: 8 for "Managers" and 19 for "CommercialEmployees",
         // so the two ids differ.
         Group group = new Group( name.length(), server.getClientId(), name, true );
         group.addUser( boss );
         server.getAccessManager().addGroup( group );
      }
      clerks = new UserApplication( clerk );
   }

   @AfterAll
   static void stopServer() {
      Server.shutdown( false );
      Server.setNull();
   }

   /**
    * The document type and its key field share a name; the key is set and the document saved right
    * away.
    */
   private static Document store( String type, String key ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      document.save();
      return document;
   }

   /** The boss's employee, stored by the first test that needs it. */
   private static Document boss() throws Exception {
      Query boss = Query.create( false, "Employee" );
      boss.add( Query.exp( "Employee", "=", new Value( "boss" ) ) );
      // If no boss employee is stored, one is stored now. Otherwise the query runs a second time
      // and its first document is returned.
      return server.perform( boss ).getDocumentCount() == 0 ? store( "Employee", "boss" ) : server.perform( boss ).getDocument( 0 );
   }

   /**
    * Name and description of the config are both the workflow name, which vote() later matches
    * against the ballot description.
    */
   private static SimpleWorkflowConfig configure( String workflow, String group ) {
      SimpleWorkflowConfig config = new SimpleWorkflowConfig( workflow, workflow );
      config.addLevel( new SimpleWorkflowGroup( group ) );
      WorkflowContainer.getInstance().addWorkflowConfig( server.getClientId(), config );
      return config;
   }

   private static String start( String workflow, String argument, Object value ) {
      Map<String, Object> args = new HashMap<String, Object>();
      args.put( argument, value );
      return start( workflow, args );
   }

   /**
    * Every start goes through configure with the Managers group, so boss is the voter of each
    * workflow started here.
    */
   private static String start( String workflow, Map<String, Object> args ) {
      SimpleWorkflowConfig config = configure( workflow, "Managers" );
      // A one-element array lets the anonymous callback set the flag. It is read right after
      // startWorkflow returns, so "started" means the callback ran before that.
      final boolean[] started = { false };
      clerks.getComponentOfType( WorkflowStarting.class ).startWorkflow( clerks, config, args,
         new AfterWorkflowStart() {
            public void wasStarted() {
               started[0] = true;
            }
         } );
      return started[0] ? "started" : "not started";
   }

   /** The boss votes on the open ballot of the workflow; the number of mails sent meanwhile. */
   private static int vote( String workflow, boolean agree ) throws Exception {
      // Counts the sent mails before voting. Only the first ballot whose description equals the
      // workflow gets a vote, and -1 means boss has no such open ballot.
      int mails = BsmMailer.getInstance().getSentMails().size();
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( boss ) ) ) {
         if ( ballot.getDescription().equals( workflow ) ) {
            WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( boss ), agree, null, null ) );
            return BsmMailer.getInstance().getSentMails().size() - mails;
         }
      }
      return -1;
   }

   private static String value( Document document, String field ) throws Exception {
      // Reloads through the link, so the value is the stored one and not the copy held by the
      // test.
      return server.load( document.createDocumentLink() ).stringValue( field );
   }

   /**
    * A workflow started by its name runs the class of that name, also one whose subclass is
    * registered as well (TimetrackingConfirmation) and two whose names were once swapped.
    */
   @Test
   void aWorkflowStartedByItsNameRunsItsOwnClass() throws Exception {
      // One argument map serves all three workflows; here employeeLink is a bare DocumentLink.
      Map<String, Object> args = new HashMap<String, Object>();
      args.put( "employeeLink", store( "Employee", "wfe" ).createDocumentLink() );
      for ( String workflow : new String[] { "TimetrackingConfirmation", "TimeEntryInvitation", "OtherUnitResources" } ) {
         assertEquals( "started", start( workflow, args ), workflow );
         // The last workflow instance in the container's list is taken as the one just started,
         // and its class name must equal the workflow name.
         List<WorkflowContainer.Instance> instances = WorkflowContainer.getInstance().getWorkflows( server.getClientId() );
         assertEquals( workflow, WorkflowContainer.getInstance().getWorkflowClassById( instances.get( instances.size() - 1 ).getId() )
            .getClass().getSimpleName() );
         vote( workflow, false );
      }
   }

   @Test
   void offersAndInvoicesAreAppliedForAndThenApprovedOrRejected() throws Exception {
      Document offer = store( "OfferHeader", "O1" );
      Document other = store( "OfferHeader", "O2" );
      assertEquals( "started", start( "OfferConfirmation", "offer", offer.createDocumentLink() ) );
      assertEquals( OfferStatus.APPLIED_FOR.getName(), value( offer, "OfferStatus" ) );
      // an offer applied for is not applied for twice
      assertEquals( "not started", start( "OfferConfirmation", "offer", offer.createDocumentLink() ) );
      // An agreeing vote sends one mail and sets the offer's status to included.
      assertEquals( 1, vote( "OfferConfirmation", true ) );
      assertEquals( OfferStatus.INCLUDED.getName(), value( offer, "OfferStatus" ) );
      assertEquals( "started", start( "OfferConfirmation", "offer", other.createDocumentLink() ) );
      // The other offer gets a disagreeing vote, which sets its status to rejected.
      vote( "OfferConfirmation", false );
      assertEquals( OfferStatus.REJECTED.getName(), value( other, "OfferStatus" ) );

      Document invoice = store( "InvoiceHeader", "I1" );
      assertEquals( "started", start( "InvoiceConfirmation", "invoice", invoice.createDocumentLink() ) );
      assertEquals( InvoiceStatus.APPLIED_FOR.getName(), value( invoice, "InvoiceStatus" ) );
      // A rejected invoice ends without an invoice; an approved one, I2, is billed.
      vote( "InvoiceConfirmation", false );
      assertEquals( InvoiceStatus.NO_INVOICE.getName(), value( invoice, "InvoiceStatus" ) );
      Document billed = store( "InvoiceHeader", "I2" );
      assertEquals( "started", start( "InvoiceConfirmation", "invoice", billed.createDocumentLink() ) );
      vote( "InvoiceConfirmation", true );
      assertEquals( InvoiceStatus.BILLED.getName(), value( billed, "InvoiceStatus" ) );
   }

   /** A travel applied for is cleared when the managers agree and denied when they don't. */
   @Test
   void travelsAppliedForAreClearedOrDenied() throws Exception {
      // The same steps run once per outcome, with keys "Ttrue" and "Tfalse".
      for ( boolean agree : new boolean[] { true, false } ) {
         Document travel = store( "Travel", "T" + agree );
         assertEquals( "started", start( "TravelApplication", "travel", travel.createDocumentLink() ) );
         assertEquals( TravelStatus.APPLIED_FOR_CLEARANCE.getName(), value( travel, "TravelChecked" ) );
         assertEquals( 1, vote( "TravelApplication", agree ) );
         assertEquals( ( agree ? TravelStatus.CLEARED : TravelStatus.CLEARANCE_DENIED ).getName(), value( travel, "TravelChecked" ) );
      }
      // a travel that is not stored is not applied for
      assertEquals( "not started", start( "TravelApplication", "travel", new DocumentLink( "Default", "Travel", new Value( "T3" ) ) ) );
   }

   /** The commercial employees vote on sales pipeline sheets: each vote is kept in the voter's result. */
   @Test
   void theSalesPipelineVotesAreRecordedOnTheSheet() throws Exception {
      // This workflow is voted on by CommercialEmployees, a group that also contains boss.
      configure( "SalesPipelineConfirmation", "CommercialEmployees" );
      Document employee = boss();
      for ( boolean agree : new boolean[] { true, false } ) {
         Document sheet = store( "ControllingSheet", "CS" + agree );
         // the listener of the sheet works on its status and copies its results to its sales pipeline
         sheet.setValue( "Status", "A" );
         sheet.setValue( "SalesPipeline", new Value( store( "SalesPipeline", "SP" + agree ).createDocumentLink() ) );
         sheet.save();
         // A commercial vote result for the boss's employee, saved and then listed in the sheet's
         // "CommercialFPA".
         Document result = ControllingSheetUtils.createVoteResultCommercial( sheet, new Value( employee.createDocumentLink() ) );
         result.save();
         sheet.collectionValue( "CommercialFPA" ).add( result.createDocumentLink() );
         // a sheet in a status without a workflow starts none
         sheet.setValue( "Status", "A" );
         ControllingSheetUtils.startWorkflow( sheet );
         // Status "A" starts no workflow, so boss has no matching ballot and vote returns -1.
         assertEquals( -1, vote( "SalesPipelineConfirmation", agree ) );
         // saved with Y10, the sheet's listener starts the workflow
         sheet.setValue( "Status", "Y10" );
         sheet.save();
         assertEquals( "WF10", value( sheet, "Status" ) );
         // The first-turn vote sends no mail in either outcome.
         assertEquals( 0, vote( "SalesPipelineConfirmation", agree ) );
         // handed back (X1) after the first turn, the listener starts the second confirmation (WF11)
         assertEquals( "WF11", value( sheet, "Status" ) );
         assertEquals( "1st turn", value( sheet, "CommercialState" ) );
         // The boss's result records "1" for an agreement and "0" for a disagreement, and only an
         // agreement counts among the agreed results.
         assertEquals( agree ? "1" : "0", value( result, "FirstVote" ) );
         assertEquals( agree ? 1 : 0, ControllingSheetUtils.getAgreedCommercial( server.load( sheet.createDocumentLink() ) ).size() );
      }
   }

   /** The generic workflows only ballot: the initiator is told the result; the voters follow the levels' groups. */
   @Test
   void theGenericWorkflowsTellTheirResult() throws Exception {
      // The generic workflows start with a null document and send one mail on either outcome.
      assertEquals( "started", start( "GenericWorkflow", "document", null ) );
      assertEquals( 1, vote( "GenericWorkflow", true ) );
      assertEquals( "started", start( "StateWorkflow", "document", null ) );
      assertEquals( 1, vote( "StateWorkflow", false ) );
      // The StateWorkflow ballot is already answered, so a second vote finds nothing and returns
      // -1.
      assertEquals( -1, vote( "StateWorkflow", false ) );
      // the initiator's own ballot (meta group Initiator) is open for him, not for the managers
      clerks.getComponentOfType( WorkflowStarting.class ).startWorkflow( clerks,
         configure( "StateWorkflow", "Initiator" ), new HashMap<String, Object>(), AfterWorkflowStart.NO_ACTION );
      BsmWorkflowUser clerk = new BsmWorkflowUser( clerks.getUser() );
      List<Ballot> own = WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), clerk );
      assertEquals( 1, own.size() );
      // Boss has no matching ballot here, so his vote returns -1 and the clerk's ballot stays
      // open.
      assertEquals( -1, vote( "StateWorkflow", true ) );
      // The clerk votes from his own application; after that, no user (null) has an open ballot
      // left.
      WorkflowContainer.getInstance().vote( clerks, own.get( 0 ).getId(), new SimpleVote( clerk, true, null, null ) );
      assertEquals( 0, WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), null ).size() );
   }

   /** The employee's time account changes of the type, summed. */
   private static double account( Document employee, String type ) {
      // Sums every account change on the server whose employee link and type match, whatever its
      // booking date.
      double sum = 0;
      for ( Document change : server.perform( Query.create( false, "EmployeeTimeAccountChange" ) ) ) {
         if ( employee.createDocumentLink().equals( change.documentLinkValue( "Employee" ) )
            && type.equals( change.stringValue( "EmployeeTimeAccountChangeType" ) ) ) {
            sum += change.doubleValue( "Amount" );
         }
      }
      return sum;
   }

   /**
    * Flexible time above the contract's limit goes to overtime when the managers agree and is cut
    * off when they don't; an employee without a contract for the month keeps his time.
    */
   @Test
   void overTimeAboveTheLimitIsBookedOrCutOff() throws Exception {
      // Three employees: the first gets an agreeing vote, the second a disagreeing one, and the
      // third has no contract.
      for ( String key : new String[] { "agreed", "denied", "no contract" } ) {
         Document employee = store( "Employee", key );
         employee.setValue( "DateEntry", new DateTime( "1.2.2026", true ) );
         if ( !key.equals( "no contract" ) ) {
            Document contract = store( "EmployeeContract", key );
            contract.setValue( "ContractBegin", new DateTime( "1.1.2026", true ) );
            contract.setValue( "FlexibleWorkingHoursLimit", 5.0 );
            contract.setValue( "NoFlexTime", false );
            contract.setValue( "NoOvertime", false );
            contract.save();
            employee.collectionValue( "Contracts" ).add( contract.createDocumentLink() );
         }
         employee.save();
         Document flexTime = store( "EmployeeTimeAccountChange", key );
         flexTime.setValue( "Employee", employee.createDocumentLink() );
         flexTime.setValue( "EmployeeTimeAccountChangeType", "Flexible Time" );
         flexTime.setValue( "BookingDate", new DateTime( "15.1.2026", true ) );
         // 20 hours of flexible time against the contract limit of 5.
         flexTime.setValue( "Amount", 20.0 );
         flexTime.save();

         Map<String, Object> args = new HashMap<String, Object>();
         args.put( "end", new DateTime( "31.1.2026", true ) );
         args.put( "employeeLink", new Value( employee.createDocumentLink() ) );
         assertEquals( "started", start( "OverTimeConfirmation", args ) );
         vote( "OverTimeConfirmation", !key.equals( "denied" ) );
      }
      // Agreed: 20 - 5 = 15 goes to overtime and 5 stays flexible. Denied: no overtime and
      // flexible time is cut to 5. No contract: all 20 stay flexible.
      assertEquals( 15.0, account( server.load( new DocumentLink( "Default", "Employee", new Value( "agreed" ) ) ), "OverTime" ) );
      assertEquals( 5.0, account( server.load( new DocumentLink( "Default", "Employee", new Value( "agreed" ) ) ), "Flexible Time" ) );
      assertEquals( 0.0, account( server.load( new DocumentLink( "Default", "Employee", new Value( "denied" ) ) ), "OverTime" ) );
      assertEquals( 5.0, account( server.load( new DocumentLink( "Default", "Employee", new Value( "denied" ) ) ), "Flexible Time" ) );
      assertEquals( 20.0, account( server.load( new DocumentLink( "Default", "Employee", new Value( "no contract" ) ) ), "Flexible Time" ) );
   }

   /** The presences of the employee's working times, by date. */
   private static Map<String, String> presences( Document employee ) {
      // A TreeMap keyed by the date string, so the entries sort as text and not as dates.
      Map<String, String> presences = new java.util.TreeMap<String, String>();
      for ( Document workingTime : server.perform( Query.create( false, "WorkingTime" ) ) ) {
         if ( employee.createDocumentLink().equals( workingTime.documentLinkValue( "Employee" ) ) ) {
            presences.put( workingTime.dateValue( "Date" ).getDateString(), workingTime.stringValue( "Presence" ) );
         }
      }
      return presences;
   }

   /**
    * With the installation's workflow configs (none set here), a past holiday applied for goes to the
    * managers of the employee's unit, whose vote books it.
    */
   @Test
   void aPastAbsenceGoesToTheUnitManagersTheInstallationNames() throws Exception {
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "U1" ) );
      // The manager link is built from the key "boss"; the call to boss() below makes sure that
      // employee is stored.
      unit.collectionValue( "UnitManagers" ).add( new Value( new DocumentLink( "Default", "Employee", new Value( "boss" ) ) ) );
      unit.save();
      boss();
      User user = new User( 23, server.getClientId(), "intern" );
      server.getAccessManager().addUser( user );
      Document intern = store( "Employee", "intern" );
      intern.setValue( "Active", true );
      intern.setValue( "WorkTime", 100.0 );
      intern.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      intern.save();
      AbsenceApplicationRequest request = new AbsenceApplicationRequest();
      request.employee = new EmployeeDocument( intern );
      request.absenceType = WorkingTimeType.HOLIDAY;
      request.afterStart = AfterWorkflowStart.NO_ACTION;
      request.start = new DateTime( "2.2.2026", true );
      request.end = new DateTime( "3.2.2026", true );
      // Only step 2 runs, from the intern's own application; the past dates lead to the
      // "AbsenceApplicationPast" workflow.
      AbsenceApplicationManager.applyForAbsenceStep2( request, new UserApplication( user ).getComponentOfType( Projectile.class ) );
      assertEquals( 1, vote( "AbsenceApplicationPast", true ) );
      // Both applied days, 2 and 3 February 2026, are booked as holiday after boss agrees.
      assertEquals( "{Feb 2, 2026=Holiday, Feb 3, 2026=Holiday}", presences( intern ).toString() );
   }

   /**
    * A unit manager delegates to a deputy (her delegation reads her rights): the next absence of her
    * unit still goes to her, the deputy finds its ballot among his delegator's and his vote approves it.
    */
   @Test
   void theDeputyOfTheUnitManagerApprovesAnAbsenceOfTheUnit() throws Exception {
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "U2" ) );
      unit.collectionValue( "UnitManagers" ).add( new Value( boss().createDocumentLink() ) );
      unit.save();
      User deputy = new User( 24, server.getClientId(), "deputy" );
      server.getAccessManager().addUser( deputy );
      UserApplication bosses = new UserApplication( boss );
      // Creating the delegation opens a view in the boss's application whose document is the new
      // delegation, filled and saved below.
      new de.norvovex.delegation.CreateNewDelegation( bosses );
      Document delegation = bosses.getCurrentView().getDocument();
      delegation.setValue( "Delegation", new Value( "D2" ) );
      delegation.collectionValue( "Delegates" ).add( new Value( store( "Employee", "deputy" ).createDocumentLink() ) );
      // The delegation runs from one day before now (86,400,000 ms) to one day after, so it is
      // active during the test.
      delegation.setValue( "Start", new Value( new DateTime( System.currentTimeMillis() - 86400000L ) ) );
      delegation.setValue( "End", new Value( new DateTime( System.currentTimeMillis() + 86400000L ) ) );
      delegation.save();

      User user = new User( 25, server.getClientId(), "trainee" );
      server.getAccessManager().addUser( user );
      Document trainee = store( "Employee", "trainee" );
      trainee.setValue( "Active", true );
      trainee.setValue( "WorkTime", 100.0 );
      trainee.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      trainee.save();
      AbsenceApplicationRequest request = new AbsenceApplicationRequest();
      request.employee = new EmployeeDocument( trainee );
      request.absenceType = WorkingTimeType.HOLIDAY;
      request.afterStart = AfterWorkflowStart.NO_ACTION;
      request.start = new DateTime( "9.2.2026", true );
      request.end = new DateTime( "9.2.2026", true );
      AbsenceApplicationManager.applyForAbsenceStep2( request, new UserApplication( user ).getComponentOfType( Projectile.class ) );

      UserApplication deputies = new UserApplication( deputy );
      BallotManager ballots = deputies.getComponentOfType( BallotManager.class );
      // The deputy's mobile workflow view counts one ballot, the one delegated by boss.
      assertEquals( 1, de.norvovex.gui.mobile.views.WorkflowsView.getCount( deputies ) );
      // The ballot ids come from the deputy's BallotManager, which lists boss's open ballots.
      List<String> open = ballots.getOpenBallots( boss );
      // The vote is cast in the deputy's application, under the boss's workflow user.
      WorkflowContainer.getInstance().vote( deputies, open.get( 0 ), new SimpleVote( new BsmWorkflowUser( boss ), true, null, null ) );
      assertEquals( "{Feb 9, 2026=Holiday}", presences( trainee ).toString() );
   }

   /** An absence applied for is booked as applied for, then as absence or denied by the managers' vote. */
   @Test
   void absencesAppliedForAreApprovedOrDenied() throws Exception {
      configure( "AbsenceApplication", "Managers" );
      Document clerk = store( "Employee", "clerk" );
      clerk.setValue( "Active", true );
      clerk.setValue( "WorkTime", 100.0 );
      clerk.save();
      Projectile projectile = clerks.getComponentOfType( Projectile.class );
      AbsenceApplicationRequest request = new AbsenceApplicationRequest();
      request.employee = new EmployeeDocument( clerk );
      request.absenceType = WorkingTimeType.HOLIDAY;
      request.afterStart = AfterWorkflowStart.NO_ACTION;
      // the start after the end is refused
      request.start = new DateTime( "6.1.2027", true );
      request.end = new DateTime( "4.1.2027", true );
      // A start after the end fails in step 1; swapping the dates makes it pass.
      assertEquals( false, AbsenceApplicationManager.applyForAbsenceStep1( request, projectile ).ok );
      request.start = new DateTime( "4.1.2027", true );
      request.end = new DateTime( "6.1.2027", true );
      assertEquals( true, AbsenceApplicationManager.applyForAbsenceStep1( request, projectile ).ok );
      AbsenceApplicationManager.applyForAbsenceStep2( request, projectile );
      // 4 to 6 January 2027 are three working days, each booked as applied for before the vote.
      assertEquals( "[AppliedForHoliday, AppliedForHoliday, AppliedForHoliday]", presences( clerk ).values().toString() );
      assertEquals( 1, vote( "AbsenceApplication", true ) );
      assertEquals( "[Holiday, Holiday, Holiday]", presences( clerk ).values().toString() );
      // Saturday and Sunday are no working days
      request.start = new DateTime( "8.1.2027", true );
      request.end = new DateTime( "10.1.2027", true );
      AbsenceApplicationManager.applyForAbsenceStep2( request, projectile );
      vote( "AbsenceApplication", false );
      // The text sort of the keys happens to match the date order for these four dates.
      assertEquals( "{Jan 4, 2027=Holiday, Jan 5, 2027=Holiday, Jan 6, 2027=Holiday, Jan 8, 2027=DeniedHoliday}", presences( clerk ).toString() );
   }

   /** An employee with a contract limit of 5 and the flexible time and overtime of the account changes. */
   private static Document flexEmployee( String key, double flexTime, double overTime ) throws Exception {
      // Same setup as the loop above, plus an overtime change. The change keys append the type, so
      // the two changes of one employee differ.
      Document employee = store( "Employee", key );
      employee.setValue( "DateEntry", new DateTime( "1.2.2026", true ) );
      Document contract = store( "EmployeeContract", key );
      contract.setValue( "ContractBegin", new DateTime( "1.1.2026", true ) );
      contract.setValue( "FlexibleWorkingHoursLimit", 5.0 );
      contract.setValue( "NoFlexTime", false );
      contract.setValue( "NoOvertime", false );
      contract.save();
      employee.collectionValue( "Contracts" ).add( contract.createDocumentLink() );
      employee.save();
      for ( String type : new String[] { "Flexible Time", "OverTime" } ) {
         Document change = store( "EmployeeTimeAccountChange", key + " " + type );
         change.setValue( "Employee", employee.createDocumentLink() );
         change.setValue( "EmployeeTimeAccountChangeType", type );
         change.setValue( "BookingDate", new DateTime( "15.1.2026", true ) );
         change.setValue( "Amount", type.equals( "OverTime" ) ? overTime : flexTime );
         change.save();
      }
      return employee;
   }

   /**
    * Wraps the employee link in a Value, with the month's end as the cut-off.
    */
   private static Map<String, Object> overTimeArgs( Document employee ) throws Exception {
      Map<String, Object> args = new HashMap<String, Object>();
      args.put( "end", new DateTime( "31.1.2026", true ) );
      args.put( "employeeLink", new Value( employee.createDocumentLink() ) );
      return args;
   }

   /**
    * Approved (in the boss's application, whose time tracker settings set no maximum: 0) while the
    * overtime is already above the maximum, only the flexible time above the limit is booked off:
    * 20 - 5 = 15 leaves 5, the overtime stays 10.
    */
   @Test
   void anApprovedOverTimeAboveTheMaximumBooksOffOnlyTheFlexibleTimeAboveTheLimit() throws Exception {
      Document employee = flexEmployee( "ostwald", 20.0, 10.0 );
      assertEquals( "started", start( "NewOverTimeConfirmation", overTimeArgs( employee ) ) );
      // The vote runs in a new application of boss, once on every open ballot of this workflow.
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( boss ) ) ) {
         if ( ballot.getDescription().equals( "NewOverTimeConfirmation" ) ) {
            WorkflowContainer.getInstance().vote( new UserApplication( boss ), ballot.getId(), new SimpleVote( new BsmWorkflowUser( boss ), true, null, null ) );
         }
      }
      assertEquals( 5.0, account( employee, "Flexible Time" ) );
      assertEquals( 10.0, account( employee, "OverTime" ) );
   }

   /** Denied, a flexible time below the contract's limit is left as it is, not raised to the limit. */
   @Test
   void aDeniedOverTimeLeavesFlexibleTimeBelowTheLimitAsItIs() throws Exception {
      // 3 hours of flexible time, below the limit of 5, and no overtime.
      Document employee = flexEmployee( "kroll", 3.0, 0.0 );
      assertEquals( "started", start( "OverTimeConfirmation", overTimeArgs( employee ) ) );
      vote( "OverTimeConfirmation", false );
      // The denial leaves 3 hours as they are and does not raise them to the limit.
      assertEquals( 3.0, account( employee, "Flexible Time" ) );
   }
}
