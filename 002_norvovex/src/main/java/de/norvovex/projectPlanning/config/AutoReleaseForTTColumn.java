package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "AutomatedReleaseForTimeTracker".
 */
public class AutoReleaseForTTColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public AutoReleaseForTTColumn() {
      super( "AutomatedReleaseForTimeTracker", 3 );
   }

}
