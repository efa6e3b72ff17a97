package de.norvovex.calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

/**
 * The bank holidays of one client, read per branch office from its "Holyday" documents on first
 * use and kept by day.
 */
public class HolidayCache {

   private final String clientId;
   private final Map<String, Map<PureDate, Holiday>> holidays = new HashMap<String, Map<PureDate, Holiday>>();

   public HolidayCache( String clientId ) {
      this.clientId = clientId;
   }

   /**
    * The holiday of the branch office on that day; null where there is none.
    */
   public synchronized Holiday getHoliday( Application application, String filiale, PureDate day ) {
      // The first request for a branch loads all of its holidays. Entries are only ever added, so
      // holidays changed later are not seen by this cache.
      Map<PureDate, Holiday> days = holidays.get( filiale );
      if( days == null ) {
         days = new HashMap<PureDate, Holiday>();
         Query query = Query.create( false, "Holyday" );
         query.add( Query.exp( "Filiale", "=", new Value( filiale ) ) );
         CollectionDocument documents = application.perform( query, "Default" );
         for( Document document : documents ) {
            Holiday holiday = new Holiday( document );
            if( !holiday.getDate().isNull() ) {
               // Two holidays on the same day: the one read later replaces the earlier.
               days.put( holiday.getDate(), holiday );
            }
         }
         // An empty map is stored as well, so a branch without holidays is not queried again.
         holidays.put( filiale, days );
      }
      return days.get( day );
   }

}
