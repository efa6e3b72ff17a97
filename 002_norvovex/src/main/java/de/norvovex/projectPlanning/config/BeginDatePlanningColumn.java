package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "BeginDatePlanning".
 */
public class BeginDatePlanningColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public BeginDatePlanningColumn() {
      super( "BeginDatePlanning", 10 );
   }

}
