package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

/**
 * The command "come": the employee of the user comes now (a presence "Present" starts today).
 * Made per call (the servlet's external command); the work is done when it is made.
 */
public class Come implements ApplicationComponent {

   /**
    * All the work runs in the constructor; the object holds no state afterwards.
    */
   public Come( Application application, Projectile projectile ) {
      Document employee = projectile.getEmployee();
      // Without an employee only a message is shown and nothing is tracked.
      if( employee == null ) {
         application.showMessage( "No employee for the user: cannot come" );
         return;
      }
      try {
         DateTime today = application.now();
         TimeTrackerBase timeTracker = new TimeTrackerBase( application, employee, today, today, true );
         timeTracker.come();
         timeTracker.save( false );
      }
      catch( Exception ex ) {
         // Any failure is shown to the user and not rethrown, so the caller always gets the
         // component.
         application.show( ex );
      }
   }

}
