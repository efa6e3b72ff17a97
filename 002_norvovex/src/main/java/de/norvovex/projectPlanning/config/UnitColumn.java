package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Unit".
 */
public class UnitColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public UnitColumn() {
      // Twenty em wide, twice the default of the base class.
      super( "Unit", 20 );
   }

}
