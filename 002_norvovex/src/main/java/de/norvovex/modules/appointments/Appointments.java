package de.norvovex.modules.appointments;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.ajax.TeamCalendarAjaxView;
import de.norvovex.projectile.Projectile;

/**
 * The appointments of the calendar module, shown in the team calendar.
 */
public class Appointments {

   /**
    * Shows the team calendar for the days from start to end (kept on the view as Start and End).
    */
   public static void start( Application application, Projectile projectile, DateTime start, DateTime end ) {
      View view = new TeamCalendarAjaxView( application );
      // Start and End are the keys under which the days are handed to the view; they must match
      // what the view reads.
      view.putData( "Start", start );
      view.putData( "End", end );
      application.showView( view );
   }

}
