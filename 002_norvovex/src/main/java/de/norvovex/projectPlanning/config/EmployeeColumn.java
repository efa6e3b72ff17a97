package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Employee".
 */
public class EmployeeColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public EmployeeColumn() {
      super( "Employee", 20 );
   }

}
