package de.norvovex.tracking_2;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.tracking_2.breaks.DayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tracked periods of one employee on one day: job periods (stored as "TimeBit" documents)
 * and presences (stored as "WorkingTime" documents), ordered by their start. Each period
 * remembers the document it was read from, so that saving writes only what changed. The breaks
 * manager changes the day through it (DayManager).
 */
public class Day implements DayManager {

   /**
    * A period with the document it is stored in (null while new) and whether it changed.
    */
   static class Entry {

      /**
       * May be replaced by an equal copy of itself (updatePeriod).
       */
      DependentTimePeriod period;

      /**
       * Null for a period not yet saved, or one whose stored document was queued for deletion.
       */
      Document stored;

      /**
       * Whether the period must be written on save.
       */
      boolean changed;

      Entry( DependentTimePeriod period, Document stored, boolean changed ) {
         this.period = period;
         this.stored = stored;
         this.changed = changed;
      }

   }

   private DateTime date;

   /** The tracker the day belongs to and its index there (null for a day on its own). */
   private TimeTrackerBase tracker;

   private int dayIndex;

   /**
    * Kept sorted by start after every change, so indices shift when a period is added or moved.
    */
   private List<Entry> entries = new ArrayList<Entry>();

   /** Stored documents of removed or replaced periods, deleted on save. */
   private List<Document> removed = new ArrayList<Document>();

   public Day( DateTime date ) {
      // The day is always at midnight, on a DateTime of its own.
      this.date = new DateTime( date );
      this.date.setMidnight( false );
   }

   Day( DateTime date, TimeTrackerBase tracker, int dayIndex ) {
      this( date );
      this.tracker = tracker;
      this.dayIndex = dayIndex;
   }

   public DateTime getDate() {
      // A new DateTime each call, so callers cannot move the day through it.
      return new DateTime( date );
   }

   List<Entry> getEntries() {
      return entries;
   }

   List<Document> getRemoved() {
      return removed;
   }

   void add( DependentTimePeriod period, Document stored, boolean changed ) {
      entries.add( new Entry( period, stored, changed ) );
      sort();
   }

   private void sort() {
      Collections.sort( entries, new Comparator<Entry>() {
         public int compare( Entry a, Entry b ) {
            // Collections.sort is stable, so periods with the same start keep the order they were
            // added in.
            return a.period.getStart().getTime().compareTo( b.period.getStart().getTime() );
         }
      } );
   }

   private static boolean selected( DependentTimePeriod period, int mode, boolean jobs, boolean presences ) {
      // Mode -2 takes every mode.
      if( mode != -2 && period.getMode() != mode ) {
         return false;
      }
      // Every type other than JOB counts as a presence.
      return period.getType() == TTType.JOB ? jobs : presences;
   }

   private List<Entry> select( int mode, boolean jobs, boolean presences ) {
      List<Entry> selected = new ArrayList<Entry>();
      for( Entry entry : entries ) {
         if( selected( entry.period, mode, jobs, presences ) ) {
            selected.add( entry );
         }
      }
      return selected;
   }

   /**
    * The number of periods of that mode (-2: any mode), of jobs and/or presences.
    */
   public int periodCount( int mode, boolean jobs, boolean presences ) {
      return select( mode, jobs, presences ).size();
   }

   /**
    * The index-th of the periods periodCount counts, or null past the last.
    */
   public DependentTimePeriod getPeriod( int index, int mode, boolean jobs, boolean presences ) {
      List<Entry> selected = select( mode, jobs, presences );
      return index >= 0 && index < selected.size() ? selected.get( index ).period : null;
   }

   /**
    * As periodCount( mode, jobs, presences ); without withOpen the periods still running are not
    * counted.
    */
   public int periodCount( boolean withOpen, int mode, boolean jobs, boolean presences ) {
      return select( withOpen, mode, jobs, presences ).size();
   }

   /**
    * The index-th of the periods periodCount( withOpen, mode, jobs, presences ) counts, or null
    * past the last.
    */
   public DependentTimePeriod getPeriod( int index, boolean withOpen, int mode, boolean jobs, boolean presences ) {
      List<Entry> selected = select( withOpen, mode, jobs, presences );
      return index >= 0 && index < selected.size() ? selected.get( index ).period : null;
   }

   private List<Entry> select( boolean withOpen, int mode, boolean jobs, boolean presences ) {
      List<Entry> selected = select( mode, jobs, presences );
      if( !withOpen ) {
         for( java.util.Iterator<Entry> i = selected.iterator(); i.hasNext(); ) {
            if( i.next().period.isOpen() ) {
               i.remove();
            }
         }
      }
      return selected;
   }

   /**
    * The index of the period among all periods of the day (as counted with mode -2, jobs and
    * presences), or -1.
    */
   public int getPeriodIndex( DependentTimePeriod period ) {
      // Identity comes first, so of two equal periods the very object is found. Equality (same
      // type and times) comes second, so a copy whose booked values changed still finds its
      // original.
      for( int i = 0; i < entries.size(); i++ ) {
         if( entries.get( i ).period == period ) {
            return i;
         }
      }
      for( int i = 0; i < entries.size(); i++ ) {
         if( entries.get( i ).period.equals( period ) ) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Removes the index-th period of the day (counted as getPeriodIndex does).
    */
   public void remove( int index ) {
      // Throws IndexOutOfBoundsException for an index out of range. An entry that was never stored
      // is just dropped.
      Entry entry = entries.remove( index );
      if( entry.stored != null ) {
         removed.add( entry.stored );
      }
   }

   void setDayIndex( int dayIndex ) {
      this.dayIndex = dayIndex;
   }

   /** The tracker the day belongs to. */
   public TimeTrackerBase getBase() {
      return tracker;
   }

   /**
    * Removes the period from the day, where the day holds it; where delete, its stored document
    * is deleted on save, else it is left in the store.
    */
   public void remove( DependentTimePeriod period, boolean delete ) {
      int index = getPeriodIndex( period );
      if( index >= 0 ) {
         Entry entry = entries.remove( index );
         // Without delete the document stays in the store and the day no longer refers to it.
         if( delete && entry.stored != null ) {
            removed.add( entry.stored );
         }
      }
   }

   /**
    * Removes the period from the day, where the day holds it.
    */
   public void remove( DependentTimePeriod period ) {
      int index = getPeriodIndex( period );
      if( index >= 0 ) {
         remove( index );
      }
   }

   /**
    * The index of the period of that type and name (hours only, or starting at start), counted
    * as getPeriodIndex does; -1 if there is none.
    */
   public int findPeriod( boolean hoursOnly, TTType type, String name, DateTime start ) {
      for( int i = 0; i < entries.size(); i++ ) {
         DependentTimePeriod period = entries.get( i ).period;
         // A null name matches only periods without a name. For hours-only periods, or with a null
         // start, the start is not compared.
         if( period.getType() == type && period.isHoursOnly() == hoursOnly
               && ( name == null ? period.getName() == null : name.equals( period.getName() ) )
               && ( hoursOnly || start == null || period.getStart().getTime().equals( start.getTime() ) ) ) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Takes the period as changed: the day's same period is replaced by it (or it is added), to be
    * stored anew on save.
    */
   public void updatePeriod( DependentTimePeriod period ) {
      int index = getPeriodIndex( period );
      // Not found: the period is added as new. The same object: its stored document is queued for
      // deletion. An equal copy: the copy takes the original's place.
      if( index < 0 ) {
         add( period, null, true );
      }
      else if( entries.get( index ).period == period ) {
         changed( period );
      }
      else {
         replace( index, period );
      }
   }

   /**
    * Replaces the period at index by the changed one; it is stored anew on save.
    */
   void replace( int index, DependentTimePeriod period ) {
      // The old stored document is queued for deletion and the new period is saved as a new
      // document.
      remove( index );
      add( period, null, true );
   }

   /**
    * Marks the period as changed (e.g. closed), so that it is stored anew on save.
    */
   void changed( DependentTimePeriod period ) {
      for( Entry entry : entries ) {
         if( entry.period == period ) {
            // A changed period is not updated in place: its document is deleted on save and a new
            // one is written.
            if( entry.stored != null ) {
               removed.add( entry.stored );
               entry.stored = null;
            }
            entry.changed = true;
         }
      }
      // Its start may have changed.
      sort();
   }


   // - DayManager ----------------------------------------------------------------------------------

   /**
    * Adds the message to the tracker's messages.
    */
   public void addMessage( DateTime date, LogLevel level, LocalizedString message ) {
      // The date is ignored. The day needs a tracker, which a day made with the public constructor
      // lacks.
      tracker.getMessages().log( level, message );
   }

   /**
    * The periods of that type and name (start to end).
    */
   public TimePeriods getPeriods( TTType type, String name ) {
      TimePeriods periods = new TimePeriods();
      for( Entry entry : entries ) {
         // Here a null name takes all periods of the type, unlike in findPeriod.
         if( entry.period.getType() == type && ( name == null || name.equals( entry.period.getName() ) ) ) {
            periods.add( new TimePeriod( entry.period.getStart(), entry.period.getEnd() ) );
         }
      }
      return periods;
   }

   public TimePeriods getPeriods( TTType type ) {
      return getPeriods( type, null );
   }

   /**
    * Adds a period to the day as the tracker's addPeriod does; 0 or the code of the rule it breaks.
    */
   public byte add( TTType type, String name, String note, String internalNote, Value assessableTime,
         Value normalizedTime, TimePeriod period, Double duration, DocumentLink customer, DocumentLink occupation,
         String location, DocumentLink contract, DocumentLink costUnit, DocumentLink ticket, byte mode, boolean visualize,
         String unused, Double industrialHours, String networkSection, String travelType, String travelResource,
         String clearance, Integer kilometers, Double partPercent, Double planPercent, String diamantExportState,
         boolean checked ) {
      // Adds through the tracker by the day's index, so the day must belong to that tracker and
      // its index must be current (setDayIndex).
      return tracker.addPeriod( dayIndex, type, name, note, internalNote, assessableTime, normalizedTime, period, duration,
            customer, occupation, location, contract, costUnit, ticket, mode, visualize, industrialHours, networkSection,
            travelType, travelResource, clearance, kilometers, partPercent, planPercent, diamantExportState, checked );
   }

   /**
    * Whether a period was added, changed or removed since the day was read or saved.
    */
   boolean isChanged() {
      // A removal alone counts as a change.
      if( !removed.isEmpty() ) {
         return true;
      }
      for( Entry entry : entries ) {
         if( entry.changed ) {
            return true;
         }
      }
      return false;
   }

}
