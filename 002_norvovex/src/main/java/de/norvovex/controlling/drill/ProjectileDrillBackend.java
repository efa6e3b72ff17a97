package de.norvovex.controlling.drill;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstances;
import com.cyteto.v20.datastore.DataNotFoundException;

import de.norvovex.controlling.drill.entities.Customers;
import de.norvovex.controlling.drill.entities.Employees;
import de.norvovex.controlling.drill.entities.Jobs;
import de.norvovex.controlling.drill.entities.ProjectStates;
import de.norvovex.controlling.drill.entities.Projects;

/**
 * The drill down analysis of the application: the members of each drill dimension, taken from
 * the stored projects (their customers, states, jobs and the jobs' employees).
 */
public class ProjectileDrillBackend implements ApplicationComponent {

   private final Application application;

   public ProjectileDrillBackend( Application application ) {
      this.application = application;
   }

   /** All members of the dimension over the projects the user may read. */
   public DrillInstances getInstances( DrillDimension dimension ) throws DataNotFoundException {
      // The cast throws ClassCastException for any dimension that is not a
      // ProjectileDrillDimension, and a null dimension throws NullPointerException. PROJECT has no
      // case of its own and falls to the default, as would any constant added later without a
      // case.
      switch( (ProjectileDrillDimension) dimension ) {
         case CUSTOMER:
            return new Customers( application );
         case PROJECT_STATE:
            return new ProjectStates( application );
         case EMPLOYEE:
            return new Employees( application );
         case JOB:
            // Jobs are built from a Projects instance rather than from the application, so the
            // jobs are those of the projects it yields.
            return new Jobs( new Projects( application ) );
         default:
            return new Projects( application );
      }
   }
}
