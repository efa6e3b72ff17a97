package de.norvovex.modules.appointments;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.calendar.TeamCalendarController;
import de.norvovex.calendar.TeamCalendarModel;
import de.norvovex.calendar.TeamCalendarView;
import de.norvovex.calendar.gui5.ProjectileTeamCalendarBackend;
import de.norvovex.projectile.Projectile;

/**
 * The team calendar entry of the team menu: shows the team calendar of the user, in the web GUI
 * over the team calendar backend, else as the calendar view with its model and controller.
 */
public class TeamCalendarAction extends AbstractAction implements ApplicationComponent {

   private static final long serialVersionUID = 1L;

   public static final String NAME = "TeamCalendar";

   public TeamCalendarAction() {
      super( NAME, "calendar", new LocalizedString( "Menu", "Team calendar" ), null );
   }

   public void perform( Application application ) {
      try {
         if ( application.gui5() ) {
            ProjectileTeamCalendarBackend backend =
               application.getComponentOfType( ProjectileTeamCalendarBackend.class );
            application.show( new TeamCalendar( backend ) );
         } else {
            Projectile projectile = application.getComponentOfType( Projectile.class );
            TeamCalendarConfig config = application.getComponentOfType( TeamCalendarConfig.class );
            TeamCalendarModel model = new TeamCalendarModel( projectile, config );
            TeamCalendarView view = new TeamCalendarView( projectile, model, config );
            view.prepare( new TeamCalendarController( projectile, model, view ) );
            application.show( view );
         }
      } catch ( Exception ex ) {
         application.log( ex );
         application.show( ex );
      }
   }

}
