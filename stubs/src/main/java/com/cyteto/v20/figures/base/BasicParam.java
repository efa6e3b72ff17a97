// Stand-in for the platform's key figure framework (not in this repository): the parameters of a
// key figure value: document, range, period (milliseconds) and flatness (without sub-documents).
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Calendar;
import java.util.Date;

public class BasicParam implements FigureParam {

   private final Document document;
   private final FigureRange range;
   private final TimeInterval interval;
   private final Date date1;
   private final Date date2;
   private boolean flat;

   /** Parameters for the period date1..date2 (null: open at that end). */
   public BasicParam( Document document, FigureRange range, TimeInterval interval, Date date1, Date date2, boolean flat ) {
      this.document = document;
      this.range = range;
      this.interval = interval;
      this.date1 = date1;
      this.date2 = date2;
      this.flat = flat;
   }

   /** Parameters for the period. */
   public BasicParam( Document document, FigureRange range, TimeInterval interval, TimePeriod period, boolean flat ) {
      this( document, range, interval, period.getStart().getTime(), period.getEnd().getTime(), flat );
   }

   /** Parameters for the document's total (all time). */
   public static FigureParam total( Document document, boolean flat ) {
      return new BasicParam( document, FigureRange.TOTAL, null, (Date)null, (Date)null, flat );
   }

   /**
    * The same parameters for the period just before: one interval back when the parameters have
    * an interval; else whole months are shifted by their number of months, other periods by their
    * length. A period open at its start has nothing before it: it is returned as it is.
    */
   public static FigureParam previousPeriod( FigureParam param ) {
      if( param.getDate1() == null ) {
         return param;
      }
      long start = param.getDate1().getTime();
      Date before = new Date( start - 1 );
      TimeInterval interval = param.getInterval();
      int field = -1;
      int amount = 1;
      if( interval == TimeInterval.DAILY ) {
         field = Calendar.DAY_OF_MONTH;
      }
      else if( interval == TimeInterval.WEEKLY ) {
         field = Calendar.WEEK_OF_YEAR;
      }
      else if( interval == TimeInterval.MONTHLY ) {
         field = Calendar.MONTH;
      }
      else if( interval == TimeInterval.QUARTERLY ) {
         field = Calendar.MONTH;
         amount = 3;
      }
      else if( interval == TimeInterval.HALFYEARLY ) {
         field = Calendar.MONTH;
         amount = 6;
      }
      else if( interval == TimeInterval.YEARLY ) {
         field = Calendar.YEAR;
      }
      if( field >= 0 ) {
         Calendar c = Calendar.getInstance();
         c.setTimeInMillis( start );
         c.add( field, -amount );
         return new BasicParam( param.getDocument(), param.getRange(), interval, c.getTime(), before, param.isFlat() );
      }
      if( param.getDate2() == null ) {
         return new BasicParam( param.getDocument(), param.getRange(), interval, (Date)null, before, param.isFlat() );
      }
      long end = param.getDate2().getTime();
      Calendar from = Calendar.getInstance();
      from.setTimeInMillis( start );
      Calendar after = Calendar.getInstance();
      after.setTimeInMillis( end + 1 );
      boolean wholeMonths = from.get( Calendar.DAY_OF_MONTH ) == 1 && after.get( Calendar.DAY_OF_MONTH ) == 1
            && isMidnight( from ) && isMidnight( after );
      if( wholeMonths ) {
         int months = ( after.get( Calendar.YEAR ) - from.get( Calendar.YEAR ) ) * 12 + after.get( Calendar.MONTH ) - from.get( Calendar.MONTH );
         from.add( Calendar.MONTH, -months );
         return new BasicParam( param.getDocument(), param.getRange(), interval, from.getTime(), before, param.isFlat() );
      }
      long length = end - start;
      return new BasicParam( param.getDocument(), param.getRange(), interval, new Date( start - length - 1 ), before, param.isFlat() );
   }

   private static boolean isMidnight( Calendar c ) {
      return c.get( Calendar.HOUR_OF_DAY ) == 0 && c.get( Calendar.MINUTE ) == 0 && c.get( Calendar.SECOND ) == 0
            && c.get( Calendar.MILLISECOND ) == 0;
   }

   public Document getDocument() {
      return document;
   }

   public BasicParamId getId() {
      String key = null;
      if( document != null ) {
         DocumentLink link = document.createDocumentLink();
         key = link == null ? document.getType() + ":" + System.identityHashCode( document ) : link.toString();
      }
      return new BasicParamId( key, range, interval, date1, date2, flat );
   }

   public FigureRange getRange() {
      return range;
   }

   public TimeInterval getInterval() {
      return interval;
   }

   public Date getDate1() {
      return date1;
   }

   public Date getDate2() {
      return date2;
   }

   public boolean isTotal() {
      return range == FigureRange.TOTAL;
   }

   public boolean isAccumulated() {
      return range == FigureRange.ACCUMULATED;
   }

   public boolean isFlat() {
      return flat;
   }

   public void setFlat( boolean flat ) {
      this.flat = flat;
   }

   public FigureParam forDocument( Document document ) {
      return new BasicParam( document, range, interval, date1, date2, flat );
   }
}
