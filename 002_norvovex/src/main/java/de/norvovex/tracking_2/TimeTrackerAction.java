/*
 * Supplies a tracking menu entry with a fixed name, group, icon and localized caption, guarded by
 * the access key the menu access manager holds for that name. When performed, it builds a time
 * tracker for the user of the Projectile component over the period DateUtils.createPeriod returns,
 * and shows it in a new view.
 */
package de.norvovex.tracking_2;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.config.TTConfigAdapter;

/**
 * Tracking menu action: opens the time tracker of the logged-in employee for this week.
 */
public class TimeTrackerAction implements Action, ApplicationComponent {

   private static final long serialVersionUID = 1L;

   private static final String NAME = "TimeTracker";

   private final AccessControlKey accessKey;

   public TimeTrackerAction( MenuAccessManager menuAccessManager ) {
      // The key is looked up once here, so the action keeps it for its whole life.
      accessKey = menuAccessManager.getAccessKey( NAME );
   }

   public String getName() {
      return NAME;
   }

   public String getGroup() {
      return "tracking";
   }

   public String getIcon() {
      return "clock";
   }

   public LocalizedString getCaption() {
      return Loc.name( NAME );
   }

   public AccessControlKey getAccessControlKey() {
      return accessKey;
   }

   public void perform( Application application ) throws Exception {
      Projectile projectile = application.getComponentOfType( Projectile.class );
      Document employee = projectile.getUser();
      TimePeriod week = DateUtils.createPeriod( ( byte ) 5 );
      // With limit true the range stays at these days. A null configuration adapter makes the
      // tracker fall back to the application's own adapter.
      TimeTrackerBase base = new TimeTrackerBase( application, employee, new DateTime( week.getStart() ),
         new DateTime( week.getEnd() ), true, application.getComponentOfType( TTConfigAdapter.class ),
         projectile );
      // The view gets whether Projectile wants the occupation chart shown in the tracker.
      application.show( new TimeTrackerView( base, projectile.occupationChartInTimeTracker() ) );
   }

}
