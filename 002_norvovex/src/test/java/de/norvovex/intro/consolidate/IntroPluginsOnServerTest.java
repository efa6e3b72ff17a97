/*
 * Checks what the intro page finds for a logged-in user on one application server, started once
 * for the class through TestServer's runner. One test runs intro actions and counts the documents
 * they leave in the current view. The other two store, per plugin, a few items for the user and
 * compare the entry counts of all thirteen consolidate plugins over a day range with expected
 * counts. All tests share the server's stored data, so each uses its own user id, its own document
 * keys and a day range that the other tests' items fall outside.
 */
package de.norvovex.intro.consolidate;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.intro.actions.AllOffers;
import de.norvovex.intro.actions.FindOpenOutgoingPayments;
import de.norvovex.intro.actions.MyOffers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The intro page's plugins as the running application server registers them: each lists the items
 * of the logged-in employee from the stored documents.
 */
class IntroPluginsOnServerTest {

   /**
    * Adds offset days and then ten hours to a DateTime set by setMidnight(false). So day(61),
    * day(63) and day(65) lie two days apart at the same hour, and the bounds passed by listed are
    * built the same way.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      day.add( Calendar.HOUR_OF_DAY, 10 );
      return day;
   }

   /**
    * The order fixes which position of counts belongs to which plugin: the fourth is
    * MilestonesPlugin, the tenth CampaignsPlugin.
    */
   private static final List<Class<?>> PLUGINS = Arrays.<Class<?>>asList( DatesPlugin.class, JobEndsPlugin.class, IssuesPlugin.class,
      MilestonesPlugin.class, ProjectEndsPlugin.class, ActionsPlugin.class, TodosPlugin.class, OpenDecisionsPlugin.class, MeetingPlugin.class,
      CampaignsPlugin.class, AbsencesPlugin.class, HolidaysPlugin.class, BankHolidayPlugin.class );

   /**
    * Fetches each plugin as the application's registered component and records how many entries it
    * loads between day(from) and day(to), passing closed on. Entries keep PLUGINS order, so a
    * failed comparison prints them in the same order as counts.
    */
   private static Map<String, Integer> listed( UserApplication application, int from, int to, boolean closed ) {
      Map<String, Integer> listed = new LinkedHashMap<String, Integer>();
      for ( Class<?> type : PLUGINS ) {
         ConsolidatePlugin plugin = (ConsolidatePlugin) application.getComponentOfType( type );
         listed.put( type.getSimpleName(), plugin.loadEntries( day( from ).getTime(), day( to ).getTime(), closed ).size() );
      }
      return listed;
   }

   /**
    * Pairs the i-th number with the i-th plugin. Fewer numbers leave the later plugins out of the
    * map, and more than thirteen make PLUGINS.get throw.
    */
   private static Map<String, Integer> counts( int... counts ) {
      Map<String, Integer> expected = new LinkedHashMap<String, Integer>();
      for ( int i = 0; i < counts.length; i++ ) {
         expected.put( PLUGINS.get( i ).getSimpleName(), counts[i] );
      }
      return expected;
   }

   /**
    * Shared by all tests: started before the first and stopped after the last.
    */
   private static ProjectileRunner runner;

   @BeforeAll
   static void startServer() throws Exception {
      runner = TestServer.runner();
      runner.startServer();
   }

   @AfterAll
   static void stopServer() {
      runner.stopServer();
   }

   /**
    * Runs the action and counts the documents of the collection it leaves in the current view; the
    * cast fails if the view shows a single document.
    */
   private static int shown( UserApplication application, Executable action ) throws Throwable {
      action.execute();
      return ( (CollectionDocument) application.getCurrentView().getDocument() ).getDocumentCount();
   }

   @Test
   void theIntroActionsFindTheIncludedOffersOfActiveProjectsAndTheOpenOutgoingPayments() throws Throwable {
      // The Employee keyed with the login name cid is the user's own; the one keyed dan belongs to
      // someone else.
      UserApplication application = TestServer.userApplication( 7203, "cid" );
      Value cid = new Value( new ValueList( Arrays.asList( new Value( stored( application, "Employee", "cid" ).createDocumentLink() ) ) ) );
      Value dan = new Value( new ValueList( Arrays.asList( new Value( stored( application, "Employee", "dan" ).createDocumentLink() ) ) ) );
      Value mine = new Value( stored( application, "Project", "Q1", "ProjectManagers", cid, "Active", "Active" ).createDocumentLink() );
      Value dans = new Value( stored( application, "Project", "Q2", "ProjectManagers", dan, "Active", "Active" ).createDocumentLink() );
      Value passive = new Value( stored( application, "Project", "Q3", "ProjectManagers", cid, "Active", "Passive" ).createDocumentLink() );
      // Of the five offers, MyOffers expects OF1 and OF2: OF3 is still open, OF4 is in dan's
      // project and OF5 in a passive one. AllOffers drops only the open offer and the one in the
      // passive project, and finds OF1, OF2 and OF4.
      stored( application, "OfferHeader", "OF1", "Project", mine, "OfferStatus", "Offer Included" );
      stored( application, "OfferHeader", "OF2", "Project", mine, "OfferStatus", "Offer Included" );
      stored( application, "OfferHeader", "OF3", "Project", mine, "OfferStatus", "Offer Open" );
      stored( application, "OfferHeader", "OF4", "Project", dans, "OfferStatus", "Offer Included" );
      stored( application, "OfferHeader", "OF5", "Project", passive, "OfferStatus", "Offer Included" );
      // Invoice totals against receipts: 120 with 100 received and 30 with nothing received are
      // open, while 50 with 50 received is settled, so two payments are expected.
      stored( application, "ForeignPayment", "FP1", "InvoiceTotals", 120.0, "Receipt", 100.0 );
      stored( application, "ForeignPayment", "FP2", "InvoiceTotals", 30.0, "Receipt", 0.0 );
      stored( application, "ForeignPayment", "FP3", "InvoiceTotals", 50.0, "Receipt", 50.0 );

      // the included offers of the active projects: the user's, then everybody's
      assertEquals( 2, shown( application, () -> new MyOffers().perform( application ) ) );
      assertEquals( 3, shown( application, () -> new AllOffers().perform( application ) ) );
      assertEquals( 2, shown( application, () -> new FindOpenOutgoingPayments().perform( application ) ) );
   }

   @Test
   void eachPluginListsTheItemsOfTheLoggedInEmployee() throws Exception {
      UserApplication application = TestServer.userApplication( 7201, "ann" );
      Value ann = new Value( stored( application, "Employee", "ann", "Filiale", "Berlin" ).createDocumentLink() );
      Value bob = new Value( stored( application, "Employee", "bob", "Filiale", "Berlin" ).createDocumentLink() );
      // Three rounds: items 0 and 1 belong to ann, item 2 to bob, on days 61, 63 and 65. All lie
      // inside the range 60 to 70 used below, so ann has two of each kind.
      for ( int i = 0; i < 3; i++ ) {
         Value who = i < 2 ? ann : bob;
         DateTime day = day( 61 + 2 * i );
         stored( application, "TimeEntry", "TE" + i, "Name", "Review", "Date", day, "DateEnd", day,
            "Users", new Value( new ValueList( Arrays.asList( who ) ) ) );
         stored( application, "Job", "J" + i, "Employee", who, "EndDatePlanning", day );
         stored( application, "Issue", "I" + i, "Responsible", who, "Deadline", day );
         stored( application, "Milestone", "M" + i, "Employee", who, "Date", day );
         stored( application, "Project", "P" + i, "ProjectManagers", new Value( new ValueList( Arrays.asList( who ) ) ),
            "ProjectEndDatePlanning", day );
         stored( application, "Action", "A" + i, "Employee", who, "Date", day );
         stored( application, "Todo", "T" + i, "Employee", who, "Date", day );
         stored( application, "OpenDecision", "O" + i, "NextStepBy", who, "FollowUpDate", day );
         stored( application, "Meeting", "E" + i, "AttendeesClient", new Value( new ValueList( Arrays.asList( who ) ) ), "Start", day );
         // Besides her two Doctor entries, ann's first working time is a Holiday and her second a
         // HalfVacation; AbsencesPlugin and HolidaysPlugin each expect two entries.
         stored( application, "WorkingTime", "W" + i, "Employee", who, "Date", day, "Presence", i == 0 ? "Holiday" : "HalfVacation", "Duration", 0.0 );
         stored( application, "WorkingTime", "D" + i, "Employee", who, "Date", day, "Presence", "Doctor", "Duration", 0.0 );
         // Bank holidays go by branch: ann's branch, Berlin, has the first two, and the third is
         // in Hamburg.
         stored( application, "Holyday", "H" + i, "Filiale", i < 2 ? "Berlin" : "Hamburg", "DateBegin", day( 61 + 2 * i ), "Mode", 2 );
      }
      // campaigns are everybody's: the active ones
      stored( application, "Campaign", "C0", "CampaignStatus", "ACTIVE", "CampaignEnd", day( 61 ) );
      stored( application, "Campaign", "C1", "CampaignStatus", "RECORDED", "CampaignEnd", day( 62 ) );

      // Every plugin is expected to list two entries for ann with closed items included, among
      // them both campaigns on days 61 and 62.
      assertEquals( counts( 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 ), listed( application, 60, 70, true ) );

      // a user without an employee document has no items (the campaigns are everybody's)
      User stranger = new User( 7202, Server.getServer().getClientId(), "mallory" );
      Server.getServer().getAccessManager().addUser( stranger );
      assertEquals( counts( 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0 ), listed( new UserApplication( stranger ), 60, 70, true ) );
   }

   @Test
   void thePluginsLeaveOutTheClosedAndPastItemsUnlessAskedFor() throws Exception {
      UserApplication application = TestServer.userApplication( 7204, "eve" );
      Value eve = new Value( stored( application, "Employee", "eve", "Filiale", "Munich" ).createDocumentLink() );
      Value eves = new Value( new ValueList( Arrays.asList( eve ) ) );
      // per plugin an open item in the coming weeks and a closed one (or one in the past)
      for ( int i = 0; i < 2; i++ ) {
         // Round 0 stores the open item and round 1 the closed one. Types closed by a field use
         // the day 40 or 41 for it. Types without such a field use when: day 40 for the open round
         // and day -3, in the past, for the other.
         boolean open = i == 0;
         DateTime day = day( 40 + i );
         DateTime when = day( open ? 40 : -3 );
         stored( application, "TimeEntry", "eTE" + i, "Name", "Review", "Date", when, "DateEnd", when, "Users", eves );
         // An open job has an empty date as Closed; the closed job has the day before.
         stored( application, "Job", "eJ" + i, "Employee", eve, "EndDatePlanning", day, "Closed", open ? new Value( Value.TYPE_DATE ) : day( -1 ) );
         stored( application, "Issue", "eI" + i, "Responsible", eve, "Deadline", day, "State", open ? "Processing" : "Closed" );
         stored( application, "Milestone", "eM" + i, "Employee", eve, "Date", day, "MilestoneClosed", !open );
         stored( application, "Project", "eP" + i, "ProjectManagers", eves, "ProjectEndDatePlanning", day, "Active", open ? "Active" : "ClosedLive" );
         stored( application, "Action", "eA" + i, "Employee", eve, "Date", day, "Checked", !open );
         stored( application, "Todo", "eT" + i, "Employee", eve, "Date", day, "State", open ? "Processing" : "Finished" );
         stored( application, "OpenDecision", "eO" + i, "NextStepBy", eve, "FollowUpDate", day, "Checked", !open );
         stored( application, "Meeting", "eE" + i, "AttendeesClient", eves, "Start", day, "Closed", !open );
         stored( application, "Campaign", "eC" + i, "CampaignStatus", open ? "ACTIVE" : "FINISHED", "CampaignEnd", day );
         stored( application, "WorkingTime", "eW" + i, "Employee", eve, "Date", when, "Presence", "Holiday", "Duration", 0.0 );
         stored( application, "WorkingTime", "eD" + i, "Employee", eve, "Date", when, "Presence", "Doctor", "Duration", 0.0 );
         stored( application, "Holyday", "eH" + i, "Filiale", "Munich", "DateBegin", when, "Mode", 2 );
      }
      // the milestones closed are left out either way
      assertEquals( counts( 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 ), listed( application, -5, 50, false ) );
      assertEquals( counts( 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2 ), listed( application, -5, 50, true ) );
   }

}
