package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "EndDatePlanning".
 */
public class EndDatePlanningColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public EndDatePlanningColumn() {
      super( "EndDatePlanning", 10 );
   }

}
