package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A wrapper for a document of type <code>WorkingTime</code>: a presence (present, holiday,
 * sickness, travel ...) of an employee on one day. Its periods are stored in "Times" as in
 * <code>TimeTracking</code> documents (<code>8:00-12:00,13:00-17:00</code> or plain hours); without
 * "Times" the day is one period of "Duration" hours. Line i of the note belongs to period i.
 */
public class WorkingTime extends BusinessObjectImpl {

   /**
    * The periods are parsed once from Times and kept, so later changes to Times are not seen by
    * this wrapper.
    */
   private List<Object> periods;

   /**
    * The notes are parsed once on first use and kept as well.
    */
   private List<String> notes;

   public WorkingTime( Document workingTime ) {
      super( workingTime );
   }

   /**
    * Wraps each document of the collection.
    */
   public static Collection<WorkingTime> getWorkingTimes( CollectionDocument workingTimes ) {
      List<WorkingTime> result = new ArrayList<WorkingTime>();
      for( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
         result.add( new WorkingTime( workingTimes.getDocument( i ) ) );
      }
      return result;
   }

   public DateTime getDate() {
      return bobData.dateTimeValue( "Date" );
   }

   public String getPresence() {
      return bobData.stringValue( "Presence" );
   }

   /**
    * The mode of the day (1: half day), -1 where none is stored.
    */
   public int getMode() {
      // A missing or null Mode gives -1, which getDependentPeriod turns into 0.
      if( !bobData.hasValue( "Mode" ) || bobData.getValue( "Mode" ).isNull() ) {
         return -1;
      }
      return bobData.intValue( "Mode" );
   }

   /**
    * The hours of the day: "Duration", else the sum of the periods.
    */
   public double getDuration() {
      // A stored Duration wins even when Times holds periods.
      if( bobData.hasValue( "Duration" ) && !bobData.getValue( "Duration" ).isNull() ) {
         return bobData.doubleValue( "Duration" );
      }
      double hours = 0.0;
      for( int i = 0; i < getPeriodCount(); i++ ) {
         hours += getDependentPeriod( i ).getHours();
      }
      return hours;
   }

   private List<Object> getPeriods() {
      if( periods == null ) {
         periods = OldTimeTracking.parse( bobData.stringValue( "Times" ), getDate() );
         // When Times yields no periods, the day becomes one period of Duration hours, so there is
         // always at least one period.
         if( periods.isEmpty() ) {
            periods.add( Double.valueOf( bobData.doubleValue( "Duration" ) ) );
         }
      }
      return periods;
   }

   public int getPeriodCount() {
      return getPeriods().size();
   }

   /**
    * Period index of the day, named by the presence; a period without start and end holds just
    * its hours.
    */
   public DependentTimePeriod getDependentPeriod( int index ) {
      Object time = getPeriods().get( index );
      DateTime start = null;
      DateTime end = null;
      Double hours = null;
      if( time instanceof TimePeriod ) {
         start = ( (TimePeriod) time ).getStart();
         end = ( (TimePeriod) time ).getEnd();
      }
      else {
         // The elements are either TimePeriod or Double hours, and anything else fails this cast.
         hours = (Double) time;
      }
      int mode = getMode();
      return new DependentTimePeriod( getDate(), start, end, hours, TTType.PRESENCE, getPresence(), getNote( index ),
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            (byte) ( mode < 0 ? 0 : mode ), null, null, false, null );
   }

   /**
    * The note of period index, null where there is none.
    */
   public String getNote( int index ) {
      if( notes == null ) {
         DocumentLink furtherNote = bobData.hasValue( "FurtherNote" ) ? bobData.documentLinkValue( "FurtherNote" ) : null;
         notes = de.norvovex.entity.entities.WorkingTimes.parseNotes( bobData.stringValue( "Note" ), furtherNote,
               bobData.getApplication() );
      }
      // An index past the notes, or an empty line, gives null.
      if( index >= notes.size() || notes.get( index ).length() == 0 ) {
         return null;
      }
      return notes.get( index );
   }

   /**
    * Gives the working time the access rights of its employee (none where the employee has none);
    * saves it where save is set.
    * Without access to the employee nothing is set.
    */
   public static void createRights( Document workingTime, boolean save ) throws DatastoreException,
         ApplicationException {
      Application application = workingTime.getApplication();
      DocumentLink employeeLink = workingTime.documentLinkValue( "Employee" );
      // Without an employee link there are no rights to take, and nothing is saved.
      if( employeeLink == null ) {
         return;
      }
      // The employee is read without access control, so its rights can be taken whatever the
      // current user may see.
      employeeLink.setAccessControl( false );
      try {
         Document employee = application.getDocument( employeeLink );
         // an employee without rights of its own is open to all, and so stays the working time
         IndividualAccessRights rights = com.cyteto.v20.access.AccessManager.getRights( employee, false );
         if( rights != null ) {
            // The rights are set as a new IndividualAccessRights built from the employee's.
            workingTime.setAccessRights( new IndividualAccessRights( rights ) );
         }
      }
      catch( AccessException ex ) {
         // Without access to the employee, the method returns before saving, even when save is
         // set.
         return;
      }
      if( save ) {
         workingTime.save( true );
      }
   }

}
