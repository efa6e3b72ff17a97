// Stand-in for the platform's key figure framework (not in this repository): a key figure result
// that also carries the results of other figures computed along with it.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;

import java.util.ArrayList;
import java.util.List;

public class BasicCompoundResult extends BasicResult {

   private final List<Result> others = new ArrayList<>();

   public BasicCompoundResult( ResultId id, SimpleDatedValue value ) {
      super( id, value );
   }

   public void addOther( Result other ) {
      if( other != null ) {
         others.add( other );
      }
   }

   /** This result or the carried one of that figure; null when there is none. */
   public Result get( FigureId figureId ) {
      if( getId() != null && figureId.equals( getId().getFigureId() ) ) {
         return this;
      }
      for( Result other : others ) {
         if( other.getId() != null && figureId.equals( other.getId().getFigureId() ) ) {
            return other;
         }
      }
      return null;
   }
}
