// Stand-in for the platform's calendar event com.cyteto.v20.collab.icalendar.Event (the platform's
// iCalendar support is not available here).
package com.cyteto.v20.collab.icalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event of a calendar: start, end (or a length in minutes), summary, place, description,
 * category, organizer and attendees, and the uid the calendar clients know it by.
 */
public class Event implements Serializable {

   private static final long serialVersionUID = 1L;

   private Date start;
   private Date end;
   private int durationMinutes = -1;
   private final String summary;
   private String location;
   private String description;
   private String category;
   private String uid;
   private CalAddress organizer;
   private final List<CalAddress> attendees = new ArrayList<CalAddress>();

   public Event( Date start, String summary ) {
      this.start = start;
      this.summary = summary;
   }

   public Event( com.cyteto.v20.util.DateTime start, String summary ) {
      this( start.getTime(), summary );
   }

   public Date getStart() {
      return start;
   }

   public void setStart( Date start ) {
      this.start = start;
   }

   /**
    * The end; with a length instead of an end, the start plus the length.
    */
   public Date getEnd() {
      if( end == null && durationMinutes >= 0 && start != null ) {
         return new Date( start.getTime() + durationMinutes * 60000L );
      }
      return end;
   }

   public void setEnd( Date end ) {
      this.end = end;
      this.durationMinutes = -1;
   }

   public void setDurationMinutes( int durationMinutes ) {
      this.durationMinutes = durationMinutes;
      this.end = null;
   }

   public String getSummary() {
      return summary;
   }

   public String getLocation() {
      return location;
   }

   public String getDescription() {
      return description;
   }

   public CalAddress getOrganizer() {
      return organizer;
   }

   public void setLocation( String location ) {
      this.location = location;
   }

   public void setDescription( String description ) {
      this.description = description;
   }

   public String getCategory() {
      return category;
   }

   public void setCategory( String category ) {
      this.category = category;
   }

   public String getUid() {
      return uid;
   }

   public void setUid( String uid ) {
      this.uid = uid;
   }

   public void setOrganizer( CalAddress organizer ) {
      this.organizer = organizer;
   }

   public void addAttendee( CalAddress attendee ) {
      attendees.add( attendee );
   }

}
