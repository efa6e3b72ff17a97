// Stand-in for the platform's key figure framework (not in this repository): what a key figure is
// computed for: a document, a range (total, period, accumulated) and the period's bounds.
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.base.BasicParamId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

public interface FigureParam {

   Document getDocument();

   BasicParamId getId();

   FigureRange getRange();

   TimeInterval getInterval();

   /** Start of the period; null when it is open at the start. */
   Date getDate1();

   /** End of the period; null when it is open at the end. */
   Date getDate2();

   boolean isTotal();

   boolean isAccumulated();

   boolean isFlat();

   void setFlat( boolean flat );

   /** The same parameters for another document. */
   FigureParam forDocument( Document document );
}
