/*
 * Stores five absences with begin and end times in an in-memory datastore and queries them through
 * QueryUtils.getIntervalQuery2 on the Begin and End fields. The test checks which absences a
 * period of whole days finds, once with an end date and once without one.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class QueryUtilsTest {

   /**
    * Parses "yyyy-MM-dd HH:mm" in the default time zone.
    */
   private static DateTime time( String time ) throws Exception {
      return new DateTime( new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).parse( time ) );
   }

   private static void absence( Application application, String name, String begin, String end ) throws Exception {
      Document absence = application.create( "Absence" );
      absence.setValue( "Absence", new Value( name ) );
      absence.setValue( "Begin", new Value( time( begin ) ) );
      absence.setValue( "End", new Value( time( end ) ) );
      absence.save();
   }

   /**
    * Collects the matching absence names in a sorted set, so the assertions do not depend on query
    * order.
    */
   private static Set<String> find( Application application, PureDate start, PureDate end ) {
      Query query = Query.create( false, "Absence" );
      query.add( QueryUtils.getIntervalQuery2( true, start, end, "Begin", "End" ) );
      Set<String> found = new TreeSet<String>();
      for( Document absence : application.performQuery( query ) ) {
         found.add( absence.stringValue( "Absence" ) );
      }
      return found;
   }

   @Test
   void recordsOverlappingThePeriodAreFoundUpToTheEndOfItsLastDay() throws Exception {
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:interval" + System.nanoTime() ) );
      absence( application, "ends inside", "2021-01-01 08:00", "2021-01-05 12:00" );
      absence( application, "on the last day", "2021-01-10 08:00", "2021-01-10 17:00" );
      absence( application, "around", "2020-12-20 08:00", "2021-02-01 17:00" );
      absence( application, "after", "2021-01-11 08:00", "2021-01-12 17:00" );
      absence( application, "before", "2020-12-01 08:00", "2021-01-04 17:00" );

      // The period runs from 5 January to 10 January, both given at 00:00.
      PureDate start = new PureDate( time( "2021-01-05 00:00" ) );
      PureDate end = new PureDate( time( "2021-01-10 00:00" ) );
      // "ends inside" ends 5 January at 12:00, and "around" spans the whole period. "on the last
      // day" starts 10 January at 08:00, after the 00:00 of the end date, and is still found.
      // "after" starts 11 January and "before" ends 4 January at 17:00, so both are left out.
      assertEquals( new TreeSet<String>( java.util.Arrays.asList( "around", "ends inside", "on the last day" ) ),
                    find( application, start, end ) );
      // only a start: everything that has not ended before it
      assertEquals( new TreeSet<String>( java.util.Arrays.asList( "after", "around", "ends inside", "on the last day" ) ),
                    find( application, start, null ) );
   }

}
