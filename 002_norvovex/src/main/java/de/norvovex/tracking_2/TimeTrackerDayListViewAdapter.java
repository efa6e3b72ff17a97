package de.norvovex.tracking_2;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.EntityFinder;

import java.text.Format;
import java.text.NumberFormat;
import java.util.Set;

/**
 * What a day list of the time tracker gives DayListView.storeFieldValues: the entered values of
 * its fields per day and entry (field ids "Field_What_...", "Field_Time_..." for the tracked
 * periods of a day, "Field_NewWhat_...", "Field_NewTime_..." for its new entries), its settings and
 * where messages go.
 */
public interface TimeTrackerDayListViewAdapter {

   void addLogMessage( LogMessage logMessage, boolean firstOption, boolean secondOption );

   /**
    * The field id, day index and entry index together name one value; getValue and setValue take
    * the same three.
    */
   boolean hasValue( String fieldId, int day, int entry );

   Value getValue( String fieldId, int day, int entry );

   /**
    * The field id takes the same forms as for getValue, e.g. "Field_NewTime_..." for a new entry
    * of the day.
    */
   void setValue( String field, int day, int entry, Value value );

   void removeLog();

   void showError( String category, String message );

   void showError( String message );

   void showWarning( String message );

   void showLog( MemoryLog log );

   NumberFormat getUserNumberFormat();

   Format getInternalNoteFormat();

   Comparable<?> getInternalNoteMin();

   Comparable<?> getInternalNoteMax();

   String getInternalNoteFormatString();

   boolean getInternalNoteNull();

   EntityFinder getEntityFinder();

   /** Whether the entered What names a job (else a presence). */
   boolean isJob( String what );

   boolean getRemainingTimeInput();

   /**
    * The only setting of the adapter that can also be changed through it.
    */
   void setRemainingTimeInput( boolean remainingTimeInput );

   boolean getUpdateOccupation();

   boolean getPresetDuration();

   boolean getImprovedView();

   /** The number of new entries of the day. */
   int getNewFieldCount( int day );

   int getAddNewJobsCount();

   /** Job and day of the periods already billed, which are not changed. */
   Set<SimpleCompoundKey> getBilledTimeTrackings();

   String getInternalName( String what );

   /** The id of the job the entered What names. */
   String getJobId( String what );

   String getManualDateTimeString( DateTime dateTime );

   boolean getPresetLocation();

   boolean getPresetOccupation();

}
