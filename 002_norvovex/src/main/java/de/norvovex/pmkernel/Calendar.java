/*
 * Declares a read-only working-time calendar entity with a Filiale string, a description and a
 * note, daily and weekly hour figures, flexible and special time bounds, a time difference, twelve
 * monthly integer FTE values, and vacation expiry and limit settings. The remaining methods take a
 * Projectile and dates and return a day mode or planned working times, either for one date or as a
 * DateList of Double values over a range.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectile.Projectile;

import java.util.Date;

public interface Calendar extends Entity {

    public String getFiliale();


    public String getDescription();


    public double getWorkingHoursDay();


    public double getWorkingHoursWeek();


    public double getWorkingDaysWeek();


    public double getMaxTimeExceeding();


    /**
     * Two overloads look up the holiday expiry date, one from an int year and one from a Date.
     */
    public Date findHolidayExpiryDate( int year );


    public Date findHolidayExpiryDate( Date year );
    
    
    public Date getVacationExpiresDate();


    public double getMaxFlexibleWorkingHours();


    public double getMinFlexibleWorkingHours();


    public double getMaxSpecialTime();


    public double getMinSpecialTime();


    public String getPeriod();


    public int getTimeDifference();


    public String getNote();


    public int getFTEJanuary();


    public int getFTEFebruary();


    public int getFTEMarch();


    public int getFTEApril();


    public int getFTEMay();


    public int getFTEJune();


    public int getFTEJuly();


    public int getFTEAugust();


    public int getFTESeptember();


    public int getFTEOctober();


    public int getFTENovember();


    public int getFTEDecember();


    public DayMode getDayMode( Projectile projectile, Date date );


	public DateList<Double> findPlannedWorkingTimes( Projectile projectile,
    Date firstDate, Date lastDate );


    public DateList<Double> findPlannedWorkingTimes( Projectile projectile,
    PersonDayTime firstDate, PersonDayTime lastDate );


    public double findPlannedWorkingTime( Projectile projectile, Date date );


    public Double getVacationLimit( WorkingTimeType wttype );
    
    public Double getMaxMiscShortAbsenceDuration();
}
