package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "InternalNote".
 */
public class InternalNoteColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public InternalNoteColumn() {
      super( "InternalNote", 30 );
   }

}
