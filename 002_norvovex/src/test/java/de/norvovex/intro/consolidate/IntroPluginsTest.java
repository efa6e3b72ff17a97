/*
 * Checks intro actions, the MyProjects portlet and the DatesPlugin on a UserApplication built
 * in-process, without a running server. Each test takes a client id made unique with nanoTime and
 * wires the application's Default datastore, a ClientsDatastore and a directory service through
 * the clients helper. It then stores Employee documents keyed by login name and the documents to
 * be found, and checks counts. The application registers five component classes, DatesPlugin among
 * them, which the last test fetches back as a component.
 */
package de.norvovex.intro.consolidate;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.intro.plugins.MyProjects;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class IntroPluginsTest {

   /**
    * Like the server test's day, but with the hour given. day(2, 10) and day(2, 11) span one hour
    * two days ahead, and day(1, 0) keeps the hour the DateTime holds after setMidnight(false).
    */
   private static DateTime day( int offset, int hour ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      day.add( Calendar.HOUR_OF_DAY, hour );
      return day;
   }

   /**
    * Fixes the registered component classes to these five.
    */
   private static Application applicationOf( User user ) {
      return new UserApplication( user ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class,
               PMEntityRealm.class, DatesPlugin.class );
         }
      };
   }

   /**
    * Each client id gets one named in-memory H2 database for Default and another for the clients
    * datastore, opened through DriverManager. The clients datastore is also added as a component,
    * and a directory service is added last. Returns the clients datastore for tests that store
    * into it or share it.
    */
   private static ClientsDatastore clients( Application application, String clientId ) throws Exception {
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      return clients;
   }

   @Test
   void theOpenPaymentsActionsFindTheOpenPaymentsOfTheUsersOrAllProjects() throws Exception {
      // A fresh id per run keeps the in-memory databases of the tests apart.
      String clientId = "payments" + System.nanoTime();
      Application application = applicationOf( new User( 1, clientId, "alice" ) );
      clients( application, clientId );
      Document alice = stored( application, "Employee", "alice" );
      Document bob = stored( application, "Employee", "bob" );
      Document mine = stored( application, "Project", "P1", "ProjectManagers",
         new Value( new ValueList( Arrays.asList( new Value( alice.createDocumentLink() ) ) ) ) );
      Document bobs = stored( application, "Project", "P2", "ProjectManagers",
         new Value( new ValueList( Arrays.asList( new Value( bob.createDocumentLink() ) ) ) ) );
      // Differences of 100, 0 and 50. MyOpenPayments expects only the open payment of alice's
      // project, and AllOpenPayments adds bob's; the payment with difference 0 is in neither.
      stored( application, "Payment", "open", "Project", new Value( mine.createDocumentLink() ), "Difference", 100.0 );
      stored( application, "Payment", "paid", "Project", new Value( mine.createDocumentLink() ), "Difference", 0.0 );
      stored( application, "Payment", "bobs", "Project", new Value( bobs.createDocumentLink() ), "Difference", 50.0 );

      // alice's project's payment that is still open; the paid one is left out
      new de.norvovex.intro.actions.MyOpenPayments().perform( application );
      assertEquals( 1, ( (CollectionDocument) application.getCurrentView().getDocument() ).getDocumentCount() );
      new de.norvovex.intro.actions.AllOpenPayments().perform( application );
      assertEquals( 2, ( (CollectionDocument) application.getCurrentView().getDocument() ).getDocumentCount() );
   }

   @Test
   void theMyProjectsPortletListsTheTopProjectsTheUserManages() throws Exception {
      String clientId = "myprojects" + System.nanoTime();
      Application application = applicationOf( new User( 1, clientId, "alice" ) );
      clients( application, clientId );
      Document alice = stored( application, "Employee", "alice" );
      Document bob = stored( application, "Employee", "bob" );
      Value byAlice = new Value( new ValueList( Arrays.asList( new Value( alice.createDocumentLink() ) ) ) );
      // P1 and P3 are alice's top projects, P1.1 has P1 as its parent, and P2 is bob's. So the
      // list expects two entries, with P1 first.
      Document top = stored( application, "Project", "P1", "ProjectManagers", byAlice );
      stored( application, "Project", "P1.1", "ProjectManagers", byAlice, "ParentProject", new Value( top.createDocumentLink() ) );
      stored( application, "Project", "P3", "ProjectManagers", byAlice );
      stored( application, "Project", "P2", "ProjectManagers",
         new Value( new ValueList( Arrays.asList( new Value( bob.createDocumentLink() ) ) ) ) );

      Portlet portlet = new MyProjects( application ).createPortlet( new PortalView(), new PortletConfig( 0 ), true );
      // The portlet's view document holds the found projects in its List collection, each entry a
      // link whose key is the project key.
      ValueList projects = portlet.getView().getDocument().collectionValue( "List" );
      assertEquals( 2, projects.size() );
      assertEquals( "P1", projects.get( 0 ).documentLinkValue().getKey().stringValue() );
   }

   @Test
   void theDatesPluginListsTheUsersComingAppointments() throws Exception {
      String clientId = "intro" + System.nanoTime();
      Application application = applicationOf( new User( 1, clientId, "alice" ) );
      ClientsDatastore clients = clients( application, clientId );
      // Only this test stores a ConsolidateViewConfig, keyed Default, in the clients datastore
      // before using DatesPlugin.
      Document consolidateConfig = application.create( ClientsDatastore.DATASTORE_NAME, "ConsolidateViewConfig" );
      consolidateConfig.setValue( "ConsolidateViewConfig", new Value( "Default" ) );
      consolidateConfig.save();

      Document alice = stored( application, "Employee", "alice" );
      Document bob = stored( application, "Employee", "bob" );
      ValueList both = new ValueList( Arrays.asList( new Value( alice.createDocumentLink() ), new Value( bob.createDocumentLink() ) ) );
      ValueList bobOnly = new ValueList( Arrays.asList( new Value( bob.createDocumentLink() ) ) );
      // Within the range from day -7 to day 7: review in two days and party tomorrow involve
      // alice, bobs involves bob only, and past lies three days back.
      stored( application, "TimeEntry", "review", "Name", "Review", "Date", day( 2, 10 ), "DateEnd", day( 2, 11 ), "Users", new Value( both ) );
      stored( application, "TimeEntry", "party", "Name", "Party", "Date", day( 1, 0 ), "DateEnd", day( 1, 0 ), "Users", new Value( both ) );
      stored( application, "TimeEntry", "bobs", "Name", "Bob's", "Date", day( 1, 9 ), "DateEnd", day( 1, 10 ), "Users", new Value( bobOnly ) );
      stored( application, "TimeEntry", "past", "Name", "Past", "Date", day( -3, 9 ), "DateEnd", day( -3, 10 ), "Users", new Value( both ) );

      DatesPlugin plugin = application.getComponentOfType( DatesPlugin.class );
      // alice's appointments in the span: from today on, and with the closed ones also the past one
      assertEquals( 2, plugin.loadEntries( day( -7, 0 ).getTime(), day( 7, 0 ).getTime(), false ).size() );
      // The expected three are review, party and past; bobs is not alice's appointment.
      assertEquals( 3, plugin.loadEntries( day( -7, 0 ).getTime(), day( 7, 0 ).getTime(), true ).size() );
      // nothing for a user without an employee document
      Application stranger = applicationOf( new User( 2, clientId, "mallory" ) );
      stranger.addDatastore( application.getDatastore( "Default" ) );
      stranger.addDatastore( clients );
      stranger.addComponent( clients );
      stranger.addComponent( new ProjectileDirectoryService( stranger ) );
      assertEquals( 0, stranger.getComponentOfType( DatesPlugin.class )
         .loadEntries( day( -7, 0 ).getTime(), day( 7, 0 ).getTime(), true ).size() );
   }

}
