package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "EstimatedTime".
 */
public class EstimatedTimeColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public EstimatedTimeColumn() {
      super( "EstimatedTime", 8 );
   }

   /**
    * Overridden to true, as in the other time-field columns here.
    */
   @Override
   public boolean isTimeColumn() {
      return true;
   }

}
