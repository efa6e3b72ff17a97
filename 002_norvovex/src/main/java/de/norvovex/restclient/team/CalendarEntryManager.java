package de.norvovex.restclient.team;

import de.norvovex.api.team.CalendarEntry;
import de.norvovex.restclient.EntityManager;
import de.norvovex.restclient.RestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Team calendar entries of the REST API (module Team, entity CalendarEntry).
 */
public class CalendarEntryManager extends EntityManager<GCalendarEntry> {

   public CalendarEntryManager( RestClient client ) {
      super( client, "Team", "CalendarEntry" );
   }

   protected GCalendarEntry newBean() {
      return new GCalendarEntry();
   }

   protected String getId( GCalendarEntry bean ) {
      return bean.getId();
   }

   /**
    * All entries of the employee from the day of start to the day of end, both included.
    */
   public Collection<CalendarEntry> findAllBetween( String employeeId, Date start, Date end ) {
      // Only the day of start and end is sent, in the default time zone, so their time of day
      // plays no part. A new formatter per call, as SimpleDateFormat is not thread-safe.
      SimpleDateFormat day = new SimpleDateFormat( "yyyy-MM-dd" );
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put( "showMine", "false" );
      params.put( "employeeId", employeeId );
      params.put( "startDate", day.format( start ) );
      params.put( "endDate", day.format( end ) );
      params.put( "maxEntryCount", "-1" );
      // In Java's generics a List of GCalendarEntry is not a Collection of CalendarEntry, hence
      // the copy.
      return new ArrayList<CalendarEntry>( list( params ) );
   }

}
