package de.norvovex.calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.io.Serializable;

/**
 * The working-time calendar of a branch office, read from its "Calendar" document: working hours
 * per day, working days per week and the branch's bank holidays.
 */
public class Calendar implements com.cyteto.v20.access.Calendar, Serializable {

   private static final long serialVersionUID = 1L;

   private final String filiale;
   private final double workingHoursDay;
   private final double workingDaysWeek;
   private final DateTime compensationExpiresDate;
   /** The hours a week beyond which overtime is limited (WeeklyOverTimeLimit); null when not set. */
   private final Double weeklyOverTimeLimit;
   /** The application that read the calendar document, for its holidays. */
   private transient Application application;

   public Calendar( Document document ) {
      application = document.getApplication();
      filiale = document.stringValue( "Filiale" );
      // A missing WorkingHoursDay or WorkingDaysWeek reads as 0; with 0 working days a week,
      // isWorkingDay is false for every day.
      workingHoursDay = document.hasValue( "WorkingHoursDay" ) ? document.doubleValue( "WorkingHoursDay" ) : 0.0;
      workingDaysWeek = document.hasValue( "WorkingDaysWeek" ) ? document.doubleValue( "WorkingDaysWeek" ) : 0.0;
      // Checks both that the field exists and that it is not null, so an empty date field gives
      // null rather than a date.
      compensationExpiresDate = document.hasValue( "CompensationExpiresDate" ) && !document.getValue( "CompensationExpiresDate" ).isNull()
         ? document.dateValue( "CompensationExpiresDate" ) : null;
      weeklyOverTimeLimit = document.hasValue( "WeeklyOverTimeLimit" ) && !document.getValue( "WeeklyOverTimeLimit" ).isNull()
         ? Double.valueOf( document.doubleValue( "WeeklyOverTimeLimit" ) ) : null;
   }

   public boolean hasWeeklyOverTimeLimit() {
      return weeklyOverTimeLimit != null;
   }

   public Double getWeeklyOverTimeLimit() {
      return weeklyOverTimeLimit;
   }

   /**
    * The day in the year on which compensation time above the yearly entitlement expires
    * (CompensationExpiresDate; its year is of no meaning); a copy the caller may change, or null.
    */
   public DateTime getCompensationExpiresDate() {
      return compensationExpiresDate == null ? null : new DateTime( compensationExpiresDate );
   }

   public String getFiliale() {
      return filiale;
   }

   public double getWorkingHoursDay() {
      return workingHoursDay;
   }

   /**
    * Boxes the primitive field, so it is never null.
    */
   public Double getWorkingDaysWeek() {
      return workingDaysWeek;
   }

   /**
    * A weekday works while the working days per week exceed its index (Monday 0 to Sunday 6):
    * with 5, Monday to Friday.
    */
   public boolean isWorkingDay( PureDate day ) {
      java.util.Calendar calendar = java.util.Calendar.getInstance();
      calendar.setTime( day.getDate() );
      // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so this maps Monday 2 to 0, Saturday 7 to 5
      // and Sunday 1 to 6.
      int index = ( calendar.get( java.util.Calendar.DAY_OF_WEEK ) + 5 ) % 7;
      // With 5.5, Saturday (index 5) still counts as a working day; with 0, no day does.
      return workingDaysWeek > index;
   }

   public boolean isWorkDay( DateTime date ) {
      return isWorkingDay( new PureDate( date ) );
   }

   /**
    * 0 a working day without holiday, 1 a half day holiday, 2 no working day (weekend or full day
    * holiday).
    */
   public byte isWorkingDay( Application application, PureDate day ) {
      // Weekends return before the holiday query, so no holiday is looked up for them.
      if( !isWorkingDay( day ) ) {
         return 2;
      }
      Holiday holiday = findHoliday( application, day );
      if( holiday == null ) {
         return 0;
      }
      // Any mode other than 1 counts as a full day off, including 0 for a holiday without Mode.
      return holiday.getMode() == 1 ? (byte) 1 : (byte) 2;
   }

   /**
    * As isWorkingDay( application, day ) for the day of the date: 2 no working day.
    */
   public byte isWorkingDay( de.norvovex.projectile.Projectile projectile, Document employee, DateTime date ) {
      // projectile and employee are not read.
      return isWorkingDay( application, new PureDate( date ) );
   }

   /**
    * The working days of the calendar from the day of begin up to the day of end (end excluded):
    * a working day counts 1, a half day holiday 0.5.
    */
   public double getWorkingDays( de.norvovex.projectile.Projectile projectile, Document employee, DateTime begin,
                                 DateTime end ) {
      double days = 0.0;
      PureDate last = new PureDate( end );
      // Days are compared as whole days. Begin Monday 10:00 and end Wednesday 08:00 count Monday
      // and Tuesday only.
      for( DateTime day = begin.dateOnly(); new PureDate( day ).compareTo( last ) < 0; day.add( java.util.Calendar.DAY_OF_MONTH, 1 ) ) {
         byte mode = isWorkingDay( application, new PureDate( day ) );
         days += mode == 0 ? 1.0 : mode == 1 ? 0.5 : 0.0;
      }
      return days;
   }

   /**
    * The working days of the calendar from the day of begin up to the moment end (a day counts
    * when it begins before end, so an end at the last millisecond of a day counts that day): a
    * working day counts 1; with skipBankHolidays a half day holiday counts 0.5 and a full day
    * holiday 0, else holidays count as working days. No cache is kept here (callers pass none).
    */
   public double getWorkingDays( de.norvovex.projectile.Projectile projectile, Document employee, DateTime begin,
                                 DateTime end, Object cache, boolean skipBankHolidays ) {
      double days = 0.0;
      // Each day's midnight is compared with end. An end of Wednesday 00:00 leaves Wednesday out;
      // Wednesday 00:00:01 counts it.
      for( DateTime day = begin.dateOnly(); day.getTime().before( end.getTime() ); day.add( java.util.Calendar.DAY_OF_MONTH, 1 ) ) {
         if( !skipBankHolidays ) {
            // Without skipBankHolidays, only the weekday rule applies and no holiday is queried.
            days += isWorkingDay( new PureDate( day ) ) ? 1.0 : 0.0;
         }
         else {
            byte mode = isWorkingDay( application, new PureDate( day ) );
            days += mode == 0 ? 1.0 : mode == 1 ? 0.5 : 0.0;
         }
      }
      return days;
   }

   /**
    * The link of the branch's holiday on the day of date (read through the application that read
    * the calendar); null where there is none.
    */
   public DocumentLink findHoliday( DateTime date ) {
      Holiday holiday = findHoliday( application, new PureDate( date ) );
      return holiday == null ? null : holiday.createLink();
   }

   private Holiday findHoliday( Application application, PureDate day ) {
      Query query = Query.create( false, "Holyday" );
      query.add( Query.exp( "Filiale", "=", new Value( filiale ) ) );
      // The half-open range from the day's midnight to the next midnight finds a holiday beginning
      // at any time that day.
      query.add( Query.exp( "DateBegin", ">=", new Value( new DateTime( day.getDate() ) ) ) );
      DateTime next = new DateTime( day.getDate() );
      next.add( java.util.Calendar.DAY_OF_MONTH, 1 );
      query.add( Query.exp( "DateBegin", "<", new Value( next ) ) );
      // Each call runs one query, so getWorkingDays runs one per working day in its span.
      CollectionDocument holidays = application.perform( query, "Default" );
      // When several holidays begin on the day, only the first returned is used.
      return holidays.getDocumentCount() == 0 ? null : new Holiday( holidays.getDocument( 0 ) );
   }

}
