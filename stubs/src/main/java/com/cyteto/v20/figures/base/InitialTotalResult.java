// Stand-in for the platform's key figure framework (not in this repository): the starting value of
// a key figure's total for a document.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

public class InitialTotalResult extends BasicResult {

   public InitialTotalResult( FigureId figureId, DocumentId documentId, Value value ) {
      super( new SimpleResultId( figureId, new BasicParamId( documentId, FigureRange.TOTAL, null, null, null, false ) ),
            new SimpleDatedValue( value, new Date() ) );
   }
}
