package de.norvovex.controlling.drill;

import com.cyteto.v20.controlling.drill.DrillDimension;

/**
 * The dimensions the drill down analysis can follow: customers, projects, project states,
 * employees and jobs.
 */
public enum ProjectileDrillDimension implements DrillDimension {

   /**
    * The backend has a case for every constant but PROJECT, which it serves through its default
    * branch.
    */
   CUSTOMER, PROJECT, PROJECT_STATE, EMPLOYEE, JOB
}
