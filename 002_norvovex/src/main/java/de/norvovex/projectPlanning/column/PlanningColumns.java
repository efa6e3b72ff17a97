package de.norvovex.projectPlanning.column;

import java.util.Collection;

/**
 * The extra planning columns known to the application, by field.
 */
public interface PlanningColumns {

   /**
    * The extra column of the field, or null if there is none.
    */
   PlanningColumn get( String field );

   /**
    * All extra columns the application knows, whatever their field.
    */
   Collection<PlanningColumn> getColumns();

}
