/*
 * Runs the absence-tracking starter as a logged-in user whose name matches a saved Employee key.
 * The application is limited to four registered component classes and has a default H2 datastore
 * plus a separate clients datastore. The opened view must preselect that employee; the test then
 * sets presence and hours and performs twice through the view's action listener. An end before the
 * start must raise a dialog and store no WorkingTime. A valid three-day period must store one
 * WorkingTime per day, each carrying the chosen presence and the hours as its Duration.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * "Track absences" of the intro page tracks an absence of the logged-in employee on each day of
 * the period, through the employee's time tracker.
 */
class TrackEmployeePresencesViewStarterTest {

   /**
    * Returns today moved by offset days, so day(-4) to day(-2) is an inclusive span of three days,
    * which is why three WorkingTime documents are expected.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      return day;
   }

   @Test
   void anAbsenceIsTrackedOnEachDayOfThePeriod() throws Exception {
      String clientId = "presences" + System.nanoTime();
      // The user's login name must equal the Employee key saved below, since the view is asserted
      // to preselect that employee's link.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class, PMEntityRealm.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // The clients database name also carries the unique client id, so every run opens a separate
      // one.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      // The clients datastore is registered both as a datastore and as a component.
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      Document alice = application.create( "Employee" );
      alice.setValue( "Employee", new Value( "alice" ) );
      alice.save();
      Document config = application.create( "Config" );
      config.setValue( "Config", new Value( "Config" ) );
      config.setValue( "Filiale", new Value( "Standard" ) );
      config.save();
      ValueList presences = new ValueList();
      presences.add( "Vacation" );
      // The Presence collection offers only the value the test then sets in the view.
      application.getCollectionManager().setCollection( "Presence", presences );

      new SimpleAction( TrackEmployeePresencesViewStarter.class ).perform( application );
      View view = application.getCurrentView();
      Document data = view.getDocument();
      assertEquals( alice.createDocumentLink(), data.documentLinkValue( "Employee" ) );
      data.setValue( "Presence", new Value( "Vacation" ) );
      data.setValue( "Hours", new Value( 8d ) );

      // the end before the start: refused, nothing tracked
      data.setValue( "Start", new Value( day( -2 ) ) );
      data.setValue( "End", new Value( day( -4 ) ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "perform" ) );
      assertNotNull( view.getDialog() );
      // One query for the employee's WorkingTime documents serves both the refused perform and the
      // accepted one.
      Query query = Query.create( false, "WorkingTime" );
      query.add( Query.exp( "Employee", "=", new Value( alice.createDocumentLink() ) ) );
      assertEquals( 0, application.performQuery( query ).getDocumentCount() );

      // The dialog from the refused run is removed, so the assertNull below reflects only the
      // valid period.
      view.removeDialog();
      data.setValue( "Start", new Value( day( -4 ) ) );
      data.setValue( "End", new Value( day( -2 ) ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "perform" ) );
      assertNull( view.getDialog() );
      assertEquals( 3, application.performQuery( query ).getDocumentCount() );
      for ( Document workingTime : application.performQuery( query ) ) {
         assertEquals( "Vacation", workingTime.stringValue( "Presence" ) );
         assertEquals( 8d, workingTime.doubleValue( "Duration" ) );
      }
   }

}
