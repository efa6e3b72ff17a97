package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Type".
 */
public class TypeColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public TypeColumn() {
      // Ten em wide, the same as the base class default.
      super( "Type", 10 );
   }

}
