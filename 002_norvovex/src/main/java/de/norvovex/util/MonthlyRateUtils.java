package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;

/**
 * Jobs staffed at a monthly rate: the rate the job links to (field "MonthlyRate", a MonthlyRate
 * document whose "Amount" is the turnover of one full month), the share of a period the job's
 * planned time (BeginDatePlanning till EndDatePlanning, both days included) covers, and the
 * turnover of the rate in a period.
 */
public class MonthlyRateUtils {

   /**
    * The monthly rate of the job; null when the job has none or it cannot be read.
    */
   public static Document getMonthlyRate( Document job ) {
      if ( job == null || !job.hasValue( "MonthlyRate" ) || job.getValue( "MonthlyRate" ).isNull() ) {
         return null;
      }
      DocumentLink link = new DocumentLink( job.documentLinkValue( "MonthlyRate" ) );
      // Read without access control, so a rate the user cannot see still counts; a rate that
      // cannot be read or found gives null.
      link.setAccessControl( false );
      try {
         return job.getApplication().getDocument( link );
      }
      catch ( AccessException ex ) {
         return null;
      }
      catch ( DataNotFoundException ex ) {
         return null;
      }
   }

   /**
    * The share (0 to 1) of the period from start till end that the job's planned time covers.
    */
   public static double calculateOverlapCoefficient( Document job, DateTime start, DateTime end ) {
      return calculateOverlapCoefficient( job, start, end, false, false );
   }

   /**
    * As above; with fromDayStart the period starts at the start of its first day, with tillDayEnd
    * it ends with its last day (the given dates are moved).
    */
   public static double calculateOverlapCoefficient( Document job, DateTime start, DateTime end,
                                                     boolean fromDayStart, boolean tillDayEnd ) {
      if ( job == null || start == null || end == null ) {
         return 0;
      }
      // Moves the caller's start and end objects in place, not copies.
      if ( fromDayStart ) {
         start.setMidnight( false );
      }
      if ( tillDayEnd ) {
         end.setMidnight( true );
      }
      double period = end.getTime().getTime() - start.getTime().getTime();
      // A zero or negative period gives 0, which also keeps the division below from dividing by
      // zero.
      if ( period <= 0 ) {
         return 0;
      }
      // Example: a job planned on 10 of a 30-day period gives 10/30 = 0.33.
      return Math.min( 1d, overlap( job, start, end ) / period );
   }

   /**
    * The turnover of the job's monthly rate from start till end: for each calendar month the rate
    * times the share of the month's days that both the period and the job's planned time cover;
    * 0 without a monthly rate.
    */
   public static double calculateTurnover( Document job, DateTime start, DateTime end ) {
      Document monthlyRate = getMonthlyRate( job );
      if ( monthlyRate == null || start == null || end == null ) {
         return 0;
      }
      double amount = monthlyRate.doubleValue( "Amount" );
      double turnover = 0;
      // A new object, so start is not moved; begins at 00:00 on the first day of start's month.
      DateTime month = new DateTime( start );
      month.setMidnight( false );
      month.set( Calendar.DAY_OF_MONTH, 1 );
      // One pass per calendar month until end; each month's share is divided by that month's own
      // length, so months of 28 and 31 days weigh alike.
      while ( month.compare( end ) < 0 ) {
         DateTime next = new DateTime( month );
         next.add( Calendar.MONTH, 1 );
         // Clamped to the period, so partial first and last months count only their covered part.
         DateTime from = month.compare( start ) < 0 ? start : month;
         DateTime till = next.compare( end ) > 0 ? end : next;
         double monthLength = next.getTime().getTime() - month.getTime().getTime();
         // Example: amount 3000 and 15 of June's 30 days covered add 1500.
         turnover += amount * overlap( job, from, till ) / monthLength;
         month = next;
      }
      return turnover;
   }

   /**
    * Milliseconds of the period from start till end that lie in the job's planned time; an open
    * planning date leaves that side open.
    */
   private static double overlap( Document job, DateTime start, DateTime end ) {
      long from = start.getTime().getTime();
      long till = end.getTime().getTime();
      DateTime begin = job.dateValue( "BeginDatePlanning" );
      if ( begin != null && !begin.isNull() ) {
         DateTime jobBegin = new DateTime( begin );
         // From the start of the planned begin day.
         jobBegin.setMidnight( false );
         from = Math.max( from, jobBegin.getTime().getTime() );
      }
      DateTime finish = job.dateValue( "EndDatePlanning" );
      if ( finish != null && !finish.isNull() ) {
         DateTime jobEnd = new DateTime( finish );
         // Till the end of the planned end day, so that day is included.
         jobEnd.setMidnight( true );
         till = Math.min( till, jobEnd.getTime().getTime() );
      }
      // No overlap gives 0, never a negative value.
      return Math.max( 0, till - from );
   }

}
