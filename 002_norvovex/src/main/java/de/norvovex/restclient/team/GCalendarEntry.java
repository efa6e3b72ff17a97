/*
 * Exposes a team calendar entry's fields over the GBean value map, with one JSON key per getter
 * and setter pair, and CalendarEntryManager lists these beans by employee and day range. Values
 * keep the type JSON gave them and are converted on each read.
 */
package de.norvovex.restclient.team;

import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.util.GBean;

import java.util.Date;
import java.util.List;

/**
 * Calendar entry as read from and written to the REST API.
 */
public class GCalendarEntry extends GBean implements CalendarEntry {

   public String getId() {
      return getString( "id" );
   }

   public void setId( String value ) {
      set( "id", value );
   }

   public String getName() {
      return getString( "name" );
   }

   public void setName( String value ) {
      set( "name", value );
   }

   public String getDescription() {
      return getString( "description" );
   }

   public void setDescription( String value ) {
      set( "description", value );
   }

   public String getType() {
      return getString( "type" );
   }

   public void setType( String value ) {
      set( "type", value );
   }

   public Date getStart() {
      // Text is parsed with DATE_FORMAT in the JVM's default time zone, and text that doesn't
      // match throws IllegalArgumentException; a number is taken as epoch milliseconds.
      return getDate( "start" );
   }

   public void setStart( Date value ) {
      set( "start", value );
   }

   public Date getEnd() {
      return getDate( "end" );
   }

   public void setEnd( Date value ) {
      set( "end", value );
   }

   public List<String> getEmployees() {
      // Each call builds a new list, and a single non-list value becomes a one-element list.
      return getStrings( "employees" );
   }

   public void setEmployees( List<String> value ) {
      set( "employees", value );
   }

   public long getTimestamp() {
      // A missing or empty timestamp reads as 0, and a fractional JSON number is cut to its whole
      // part.
      return getLong( "timestamp" );
   }

   public void setTimestamp( long value ) {
      set( "timestamp", value );
   }

   public String getTimeEntry_Category() {
      return getString( "timeEntry_Category" );
   }

   public void setTimeEntry_Category( String value ) {
      set( "timeEntry_Category", value );
   }

   public String getTimeEntry_Name() {
      return getString( "timeEntry_Name" );
   }

   public void setTimeEntry_Name( String value ) {
      set( "timeEntry_Name", value );
   }

}
