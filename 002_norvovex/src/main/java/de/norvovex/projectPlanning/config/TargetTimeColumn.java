package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "TargetTime".
 */
public class TargetTimeColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public TargetTimeColumn() {
      // Eight em wide, and unlike its base class a time column.
      super( "TargetTime", 8 );
   }

   @Override
   public boolean isTimeColumn() {
      return true;
   }

}
