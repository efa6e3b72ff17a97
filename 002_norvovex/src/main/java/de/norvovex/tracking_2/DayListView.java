package de.norvovex.tracking_2;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.WorkingTimeType;

import java.util.Calendar;

/**
 * The day list of the time tracker: per day the tracked periods (fields "Field_What_d_e",
 * "Field_Time_d_e") and the new entries (fields "Field_NewWhat_d_e", "Field_NewTime_d_e") of the
 * employee, written into the tracker's model by storeFieldValues.
 */
public class DayListView extends View {

   private boolean remainingTimeInput;


   /**
    * The day list of the tracker; its action "Save" stores the tracker's pending changes after
    * the plausibility check.
    */
   public DayListView( final TimeTrackerBase base ) {
      super( base.getApplication() );
      setActionListener( new com.cyteto.v20.application.ExtendedActionListener() {
         public void actionPerformed( java.awt.event.ActionEvent e ) throws Exception {
            // Any command ending in "Save" saves.
            if( e.getActionCommand().endsWith( "Save" ) ) {
               de.norvovex.tracking_2.gui5.Gui5TimeTrackerView.save( DayListView.this, base, base.getApplication(), true, true, true );
            }
         }
      } );
   }


   /**
    * Whether the time to completion is entered as remaining time (else the job list takes it).
    */
   public void setRemainingTimeInput( boolean remainingTimeInput ) {
      this.remainingTimeInput = remainingTimeInput;
   }


   /**
    * Writes the entered values of the day list into the model: a tracked period whose time was
    * changed gets the new hours, a new entry with a What and a time above zero becomes a period of
    * the job (or presence) it names. With day -1 all days are written, with entry -1 all entries of
    * a day. A value the rules refuse is reported to the list and left out; with onlyCheck nothing
    * is written. False when a value was refused.
    */
   public static boolean storeFieldValues( TimeTrackerBase base, TimeTrackerDayListViewAdapter adapter, int day, int entry,
         boolean onlyCheck ) {
      boolean stored = true;
      // A negative day writes all days; otherwise only that day is written.
      for( int d = day < 0 ? 0 : day; d < ( day < 0 ? base.getDayCount() : day + 1 ); d++ ) {
         int entries = 0;
         // Entries are counted by probing What fields from 0 upwards; the first missing one ends
         // the day's entries.
         while( adapter.hasValue( field( "What", d, entries ), d, entries ) ) {
            entries++;
         }
         // The last rows are the new ones. With 5 rows and 2 new fields, rows 0 to 2 are tracked
         // and rows 3 and 4 read "Field_NewWhat_d_e". A negative new count counts as 0.
         int tracked = entries - Math.max( 0, adapter.getNewFieldCount( d ) );
         // An entry at or past the row count writes nothing.
         for( int e = entry < 0 ? 0 : entry; e < ( entry < 0 ? entries : Math.min( entries, entry + 1 ) ); e++ ) {
            String prefix = e < tracked ? "" : "New";
            Value what = adapter.getValue( field( prefix + "What", d, e ), d, e );
            Value time = adapter.getValue( field( prefix + "Time", d, e ), d, e );
            // A row lacking a What or a time is skipped without an error.
            if( what == null || what.isNull() || time == null || time.isNull() ) {
               continue;
            }
            // A job is booked under its id; any other text is taken as the presence's name.
            String name = adapter.isJob( what.stringValue() ) ? adapter.getJobId( what.stringValue() ) : what.stringValue();
            TTType type = adapter.isJob( what.stringValue() ) ? TTType.JOB : TTType.PRESENCE;
            double hours = hours( time );
            byte result = 0;
            if( e < tracked ) {
               DependentTimePeriod period = trackedPeriod( base, d, e, type );
               // Only a changed time above zero is written; zero hours leave the tracked period as
               // it is.
               if( period != null && time.hasChanged() && hours > 0 && !onlyCheck ) {
                  result = base.updatePeriod( d, period.getNote(), period.getInternalNote(), period.getAssessableTime(),
                        period.getNormalizedTime(), null, hours, period.getCustomer(), period.getOccupation(),
                        period.getLocation(), period.getContract(), period.getCostUnit(), period.getTicket(), period, null,
                        null, period.getChecked(), period.getNetworkSection(), period.getTravelType(),
                        period.getTravelResource(), period.getClearance(), period.getKilometers(), null,
                        period.getPercentagePlan(), period.getDiamantExportState() );
               }
            }
            else if( hours > 0 && !onlyCheck ) {
               // New rows with zero hours are left out without an error.
               result = base.addPeriod( d, type, name, null, null, null, null, null, hours, null, null, null, null, null,
                     null, (byte) 0, false, null, null, null, null, null, null, null, null, null, false );
            }
            // A refused value fails the result, but the other rows are still written.
            if( result != 0 ) {
               stored = false;
               adapter.showError( TimeTrackerMessages.get( result ).toString( base.getApplication() ) + ": " + name );
            }
         }
      }
      return stored;
   }


   /**
    * The name shown for a presence tracked as half day: that of its half-day kind.
    */
   public static String checkHalfDayModeName( DependentTimePeriod entry ) {
      try {
         // A name that is no working time type, or a type without a half-day kind, is shown as it
         // is.
         WorkingTimeType half = WorkingTimeType.getHalfType( WorkingTimeType.forName( entry.getName() ) );
         return half != null ? half.getName() : entry.getName();
      }
      catch( ClassNotFoundException ex ) {
         return entry.getName();
      }
   }


   private static String field( String name, int day, int entry ) {
      // For example, ( "NewTime", 2, 0 ) gives "Field_NewTime_2_0".
      return "Field_" + name + "_" + day + "_" + entry;
   }


   /**
    * The hours of an entered time: decimal hours, or hours and minutes of a time of day.
    */
   private static double hours( Value time ) {
      // A number is hours. Anything else is read as a time of day, so 01:30 gives 1.5 and seconds
      // are dropped.
      if( time.getType() == Value.TYPE_DOUBLE || time.getType() == Value.TYPE_INT ) {
         return time.doubleValue();
      }
      DateTime t = time.dateTimeValue();
      return t.get( Calendar.HOUR_OF_DAY ) + t.get( Calendar.MINUTE ) / 60.0;
   }


   /**
    * The entry-th tracked period of the type on the day.
    */
   private static DependentTimePeriod trackedPeriod( TimeTrackerBase base, int day, int entry, TTType type ) {
      int index = 0;
      for( int i = 0; i < base.periodCount( day, 0, true, true ); i++ ) {
         DependentTimePeriod period = base.getPeriod( day, i, 0, true, true );
         // The entry is counted only among the periods of that type.
         if( period.getType() == type && index++ == entry ) {
            return period;
         }
      }
      return null;
   }
}
