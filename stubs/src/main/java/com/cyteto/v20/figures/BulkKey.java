// Stand-in for the platform's key figure framework (not in this repository): one figure (with
// range, interval and flatness) of a bulk computation over many documents and periods.
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.figures.constants.FigureRange;

public class BulkKey {

   private final FigureId figureId;
   private final FigureRange range;
   private final TimeInterval interval;
   private final boolean flat;

   public BulkKey( FigureId figureId, FigureRange range, TimeInterval interval, boolean flat ) {
      this.figureId = figureId;
      this.range = range;
      this.interval = interval;
      this.flat = flat;
   }

   public FigureId getFigureId() {
      return figureId;
   }

   public FigureRange getRange() {
      return range;
   }

   public TimeInterval getInterval() {
      return interval;
   }

   public boolean isFlat() {
      return flat;
   }
}
