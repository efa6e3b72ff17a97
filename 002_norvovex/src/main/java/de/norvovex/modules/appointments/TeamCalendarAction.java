/*
 * Menu action that opens the team calendar. The constructor fetches the access key once from the
 * menu access manager. The getters describe the menu entry: its name, the group "team", an icon
 * and a localized caption. perform shows a new TeamCalendarAjaxView for the application passed in.
 */
package de.norvovex.modules.appointments;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.calendar.ajax.TeamCalendarAjaxView;

/**
 * Team menu action of the Appointments module: shows the team calendar.
 */
public class TeamCalendarAction implements Action, ApplicationComponent {

   private static final long serialVersionUID = 1L;

   /**
    * Used as the action name, as the caption key and as the lookup key for access control, so
    * changing it changes all three.
    */
   private static final String NAME = "TeamCalendar";

   private final AccessControlKey accessKey;

   public TeamCalendarAction( MenuAccessManager menuAccessManager ) {
      // The access key is looked up by NAME, as for the other menu actions.
      accessKey = menuAccessManager.getAccessKey( NAME );
   }

   public String getName() {
      return NAME;
   }

   public String getGroup() {
      return "team";
   }

   public String getIcon() {
      return "calendar";
   }

   public LocalizedString getCaption() {
      return Loc.name( NAME );
   }

   public AccessControlKey getAccessControlKey() {
      return accessKey;
   }

   /**
    * Each call shows a newly built view; the action keeps no state between calls.
    */
   public void perform( Application application ) throws Exception {
      application.showView( new TeamCalendarAjaxView( application ) );
   }

}
