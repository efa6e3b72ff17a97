package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Priority".
 */
public class PriorityColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public PriorityColumn() {
      super( "Priority", 10 );
   }

}
