/*
 * Starts one server for the whole class and runs two flows on it. The first stores an employee and
 * a travel header of that employee that holds one travel, refreshes the travelChecking2 view for a
 * period, selects the single listed header and confirms it. Afterwards both the header and the
 * travel read checked by finance. The second builds a web GUI session for a new user, stores a
 * travel on the 10th of last month with status checking, and opens the travelChecking3 check. It
 * selects the only listed travel and confirms it, which sets the status to checked and confirmed.
 */
package de.norvovex.modules.travelChecking2;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Travel checking on the running application server: the view of travel headers lists those their
 * employees confirmed in the period, and confirming a selected one marks it and its travels checked
 * by finance; the travel check of the web GUI (its own layout) confirms a selected travel to check.
 */
class TravelCheckViewTest {

   private static ProjectileRunner runner;

   @BeforeAll
   static void start() throws Exception {
      runner = TestServer.runner();
      runner.startServer();
   }

   @AfterAll
   static void stop() {
      runner.stopServer();
   }

   @Test
   void confirmingASelectedHeaderMarksItAndItsTravelsCheckedByFinance() throws Exception {
      UserApplication application = TestServer.userApplication( 7103, "cid" );
      Document employee = stored( application, "Employee", "cid" );
      Document travel = stored( application, "Travel", "T1", "Employee", employee, "Destination", "Berlin" );
      Document header = stored( application, "TravelHeader", "H1", "Employee", employee,
         "TimeBegin", new DateTime( "3.3.2026 08:00", true ), "TimeEnd", new DateTime( "4.3.2026 18:00", true ),
         "TravelChecked", "checked and confirmed" );
      // The travel is added to the header's Travels list, which is how confirming the header also
      // reaches the travel.
      header.collectionValue( "Travels" ).add( new Value( travel.createDocumentLink() ) );
      header.save();

      application.performAction( "java:" + TravelCheckingViewStarter.class.getName() );
      View view = application.getCurrentView();
      view.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
      view.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
      // Refresh fills DocumentList for the Start and End set just above.
      application.performViewAction( view, "Refresh" );
      ValueList headers = view.getDocument().collectionValue( "DocumentList" );
      assertEquals( 1, headers.size() );
      // Marks entry 0 as selected, and ConfirmSelected then acts on the marked entry.
      headers.select( 0, true );
      application.performViewAction( view, "ConfirmSelected" );

      // Both documents are reloaded by their links, so the checks read the stored status.
      assertEquals( "checked by finance", application.load( header.createDocumentLink() ).stringValue( "TravelChecked" ) );
      assertEquals( "checked by finance", application.load( travel.createDocumentLink() ).stringValue( "TravelChecked" ) );
   }

   @Test
   void theWebGuiCheckConfirmsASelectedTravelOfLastMonth() throws Exception {
      // Registers a new user on the running server's client so the web GUI session can be built
      // for it.
      User user = new User( 7106, Server.getServer().getClientId(), "gus" );
      Server.getServer().getAccessManager().addUser( user );
      Gui5Application application = new Gui5Application( user );
      Document employee = stored( application, "Employee", "gus" );
      // Takes the current moment, goes back one month and sets the day to 10, so the travel falls
      // in last month whatever today's date is.
      DateTime lastMonth = new DateTime();
      lastMonth.add( Calendar.MONTH, -1 );
      lastMonth.set( Calendar.DAY_OF_MONTH, 10 );
      Document travel = stored( application, "Travel", "T2", "Employee", employee, "TimeBegin", lastMonth,
         "TimeEnd", lastMonth, "TravelChecked", "checking", "Sum", 50.0 );

      // The name is fully qualified because travelChecking3 has its own starter class of the same
      // name.
      application.performAction( "java:" + de.norvovex.modules.travelChecking3.TravelCheckingViewStarter.class.getName() );
      View view = application.getCurrentView();
      ValueList travels = view.getDocument().collectionValue( "TravelList" );
      // No period is entered, yet the view lists this travel as soon as it opens.
      assertEquals( 1, travels.size() );
      travels.select( 0, true );
      application.performViewAction( view, "ConfirmSelected" );

      // Here confirming sets checked and confirmed, not the checked by finance status of the first
      // flow.
      assertEquals( "checked and confirmed", application.load( travel.createDocumentLink() ).stringValue( "TravelChecked" ) );
   }

}
