package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

/**
 * The command "leave": the employee of the user leaves now (the running presence, and a running
 * job, end).
 * Made per call (the servlet's external command); the work is done when it is made.
 */
public class Leave implements ApplicationComponent {

   /**
    * The whole command runs here: the object is only made to leave, and nothing is kept after the
    * constructor returns.
    */
   public Leave( Application application, Projectile projectile ) {
      Document employee = projectile.getEmployee();
      if( employee == null ) {
         application.showMessage( "No employee for the user: cannot leave" );
         return;
      }
      try {
         DateTime today = application.now();
         // Start and end are both now, so the tracker holds just today, and a running presence or
         // job on another day is not found.
         TimeTrackerBase timeTracker = new TimeTrackerBase( application, employee, today, today, true );
         timeTracker.leave();
         // This saves without the plausibility check that saveAndCheck runs first.
         timeTracker.save( false );
      }
      catch( Exception ex ) {
         // Failures go to the user, not out of the constructor.
         application.show( ex );
      }
   }

}
