// Stand-in for the platform's key figure framework (not in this repository): identifies the
// parameters of a key figure value: document, range, period and flatness.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

public class BasicParamId {

   private final String document;
   private final FigureRange range;
   private final TimeInterval interval;
   private final Date date1;
   private final Date date2;
   private final boolean flat;

   public BasicParamId( DocumentId document, FigureRange range, TimeInterval interval, Date date1, Date date2, boolean flat ) {
      this( document == null ? null : document.toString(), range, interval, date1, date2, flat );
   }

   BasicParamId( String document, FigureRange range, TimeInterval interval, Date date1, Date date2, boolean flat ) {
      this.document = document;
      this.range = range;
      this.interval = interval;
      this.date1 = date1;
      this.date2 = date2;
      this.flat = flat;
   }

   public boolean equals( Object o ) {
      return o instanceof BasicParamId && toString().equals( o.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return document + "/" + range + "/" + interval + "/" + ( date1 == null ? "" : String.valueOf( date1.getTime() ) ) + "-"
            + ( date2 == null ? "" : String.valueOf( date2.getTime() ) ) + ( flat ? "/flat" : "" );
   }
}
