package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "OccupationSkillLevels".
 */
public class OccupationSkillLevelsColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public OccupationSkillLevelsColumn() {
      super( "OccupationSkillLevels", 20 );
   }

}
