/*
 * Stores one branch calendar with eight working hours a day and five working days a week, three
 * dated holidays across two branches, and one holiday without a day. It then reads them back
 * through a holiday cache and through the calendar. The assertions show that isWorkingDay returns
 * 0 for a working day, 1 for a mode-1 holiday, and 2 for a mode-2 holiday or a weekend day.
 * findHoliday returns a reference that the application resolves to the stored holiday document.
 */
package de.norvovex.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CalendarTest {

   /**
    * Parses in the JVM's default time zone, so each call yields local midnight of the given day.
    */
   private static Date day( String date ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( date );
   }

   /**
    * Stores a "Holyday" document for one branch and day. The mode is saved as given; 1 and 2 are
    * the values the assertions tell apart.
    */
   private static void holiday( Application application, String filiale, String date, int mode, String description ) throws Exception {
      Document holiday = application.create( "Holyday" );
      holiday.setValue( "Filiale", new Value( filiale ) );
      holiday.setValue( "DateBegin", new Value( day( date ) ) );
      holiday.setValue( "Mode", new Value( mode ) );
      holiday.setValue( "Description", new Value( description ) );
      holiday.save();
   }

   @Test
   void theHolidaysOfABranchAreReadFromItsStoredDocuments() throws Exception {
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:calendar" + System.nanoTime() ) );
      Document document = application.create( "Calendar" );
      document.setValue( "Filiale", new Value( "Berlin" ) );
      document.setValue( "WorkingHoursDay", new Value( 8.0 ) );
      document.setValue( "WorkingDaysWeek", new Value( 5.0 ) );
      document.save();
      holiday( application, "Berlin", "2020-12-24", 1, "Christmas Eve" );
      holiday( application, "Berlin", "2020-12-25", 2, "Christmas" );
      holiday( application, "Hamburg", "2020-12-23", 2, "Not Berlin" );
      // a holiday entered without its day is left out
      Document undated = application.create( "Holyday" );
      undated.setValue( "Filiale", new Value( "Berlin" ) );
      undated.setValue( "Mode", new Value( 2 ) );
      undated.save();

      Calendar calendar = new Calendar( document );
      // The cache is bound only to the datastore name; the application is passed in on each
      // lookup.
      HolidayCache holidays = new HolidayCache( "Default" );
      assertEquals( "Christmas", holidays.getHoliday( application, "Berlin", new PureDate( day( "2020-12-25" ) ) ).getDescription() );
      // Only the other branch has a holiday on this day, so the lookup for this branch finds
      // nothing.
      assertNull( holidays.getHoliday( application, "Berlin", new PureDate( day( "2020-12-23" ) ) ) );

      // Wednesday the 23rd works (another branch's holiday), the 24th is half a holiday, the
      // 25th a full one, Saturday the 26th no working day
      assertEquals( 0, calendar.isWorkingDay( application, new PureDate( day( "2020-12-23" ) ) ) );
      assertEquals( 1, calendar.isWorkingDay( application, new PureDate( day( "2020-12-24" ) ) ) );
      assertEquals( 2, calendar.isWorkingDay( application, new PureDate( day( "2020-12-25" ) ) ) );
      assertEquals( 2, calendar.isWorkingDay( application, new PureDate( day( "2020-12-26" ) ) ) );
      assertEquals( "Christmas Eve", application.getDocument( calendar.findHoliday( new DateTime( day( "2020-12-24" ) ) ) ).stringValue( "Description" ) );
   }

}
