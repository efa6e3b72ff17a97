// Stand-in for the platform's key figure framework (not in this repository): a result id from the
// figure id and the id of the parameters.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.ResultId;

public class SimpleResultId implements ResultId {

   private final FigureId figureId;
   private final BasicParamId paramId;

   public SimpleResultId( FigureId figureId, BasicParamId paramId ) {
      this.figureId = figureId;
      this.paramId = paramId;
   }

   public FigureId getFigureId() {
      return figureId;
   }

   public boolean equals( Object o ) {
      return o instanceof SimpleResultId && toString().equals( o.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return figureId + "@" + paramId;
   }
}
