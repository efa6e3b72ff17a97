// Stand-in for the platform's calendar sharing backend interface com.cyteto.v20.collab.CalendarBackend
// (the platform's CalDAV server is not available here); the product hands its implementation in.
package com.cyteto.v20.collab;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.DateTime;

import java.util.List;

/**
 * The calendar of one user as the calendar clients see it.
 */
public interface CalendarBackend {

   List<Event> loadEvents( DateTime start, DateTime end );

   void create( Event event ) throws DatastoreException, ApplicationException;

   void update( Event event ) throws DatastoreException, ApplicationException;

   void delete( String uniqueId ) throws DatastoreException, AccessException, ApplicationException;

   /** When the calendar last changed (clients reload when it moves on). */
   long getTimestamp();

}
