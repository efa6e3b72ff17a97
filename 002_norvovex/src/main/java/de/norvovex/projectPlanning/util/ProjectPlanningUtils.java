/*
 * Conversions between a job's absolute dates and time points and the percentages used by stored
 * plannings. Relative values are percentages of the span between the job's start and end, with 0
 * at the start and 100 at the end. Time points are a day plus a day fraction from 0 to 1, changed
 * to real time with 86400000 milliseconds per day. The normalize methods move a start at fraction
 * 1.0 to the next day's 0.0, and an end at 0.0 to the previous day's 1.0.
 */
package de.norvovex.projectPlanning.util;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.pmkernel.Job;

import java.util.Calendar;
import java.util.Date;

public class ProjectPlanningUtils {
    public static double relativeTimepoint( Job job,
                                            PersonDayTime date )
    {
        return relativeTimepoint( job.getStartTimepoint(),
                                  job.getEndTimepoint(),
                                  date );
    }


    public static double relativeTimepoint( PersonDayTime start,
                                            PersonDayTime end,
                                            PersonDayTime date )
    {
        Time morning = new Time( 0, 0 );
        Time evening = new Time( 24, 0 );
        
        // All three points are turned into real times with a full 0:00 to 24:00 day, so the
        // fraction is measured in wall-clock milliseconds.
        Date dateTime = date.createRealTime( morning, evening );
        Date startTime = start.createRealTime( morning, evening );
        Date endTime = end.createRealTime( morning, evening );
        
        long total = endTime.getTime() - startTime.getTime();
        long distance = dateTime.getTime() - startTime.getTime();
        
        // Example: a start at day 0, end at day 10 and date at day 2.5 give 25. An empty span
        // gives 0, and a date outside the span gives a value below 0 or above 100.
        return total == 0 ? 0 : ( (double)distance / (double)total * 100.0 );
    }


    public static double relativeTime( Job job,
                                       double time )
    {
        double jobTime = job.getEstimatedTime();
        
        // A job with no estimated time gives 0 and not a division by zero.
        if ( jobTime == 0.0 )
        {
            return 0.0;
        }
        else
        {
            return ( time / jobTime ) * 100.0;
        }
    }


    public static double relativeDate( Job job,
                                       Date date,
                                       boolean startDate )
    {
        return relativeDate( job.getBeginDatePlanning(),
                             job.getEndDatePlanning(),
                             date,
                             startDate );
    }


    public static double relativeDate( Date start,
                                       Date end,
                                       Date date,
                                       boolean startDate)
    {
        DateTime dateTime = new DateTime( date );
        // A start date is measured from its morning and an end date from its evening; the span
        // always ends at the evening of the end date.
        dateTime.setMidnight( !startDate );
        
        DateTime endTime = new DateTime( end );
        endTime.setMidnight( true );
        
        long total = endTime.getTime().getTime() - start.getTime();
        long distance = dateTime.getTime().getTime() - start.getTime();
        
        return total == 0 ? 0 : ( (double)distance / (double)total * 100.0 );
    }


    public static Date absoluteDate( Job job,
                                     double relativeDate,
                                     boolean startDate )
    {
        return absoluteDate( job.getBeginDatePlanning(),
                             job.getEndDatePlanning(),
                             relativeDate,
                             startDate );
    }


    public static Date absoluteDate( Date start,
                                     Date end,
                                     double relativeDate,
                                     boolean isStartDate )
    {
        DateTime startDate = new DateTime( start );
        startDate.setMidnight( false );
        
        DateTime endDate = new DateTime( end );
        endDate.setMidnight( true );

        long t0 = startDate.getTime().getTime();
        long total = endDate.getTime().getTime() - t0;
        // The offset is truncated to whole milliseconds after scaling the span by the percentage.
        long t1 = t0 + (long)( total * ( relativeDate / 100.0 ) );
        
        DateTime absoluteDate = new DateTime( t1 );
        
        if ( isStartDate )
        {
            // A start falling at noon or later is rounded to the next midnight, and an earlier one
            // to the same day's midnight.
            absoluteDate.setMidnight( absoluteDate.get( Calendar.HOUR_OF_DAY ) >= 12 );
        }
        else
        {
            // An end before noon counts as the previous day; the result is then set to the morning
            // of that day.
            if ( absoluteDate.get( Calendar.HOUR_OF_DAY ) < 12 )
            {
                absoluteDate.add( Calendar.DAY_OF_MONTH, -1 );
            }
            absoluteDate.setMidnight( false );
        }

        return absoluteDate.getTime();
    }


    public static PersonDayTime absoluteTimepoint( Job job,
                                                   double relativeDate,
                                                   double dayOffset,
                                                   boolean startDate )
    {
        PersonDayTime startPoint = job.getStartTimepoint();
        PersonDayTime endPoint = job.getEndTimepoint();
        
        DateTime startTime = getRealTime( startPoint );
        DateTime endTime = getRealTime( endPoint );
        
        // no day offset: position relative to job start and end
        if ( dayOffset == 0 && relativeDate > 0 )
        {
            long t0 = startTime.getTime().getTime();
            long total = endTime.getTime().getTime() - t0;
            long t1 = t0 + (long)( total * ( relativeDate / 100.0 ) );
            
            DateTime absoluteDate = new DateTime( t1 );
            return getTimePoint( absoluteDate,
                                 startDate );
        }
        else
        {
            int fullDays = (int)dayOffset;
            double dayPart = dayOffset - fullDays;
            
            // The fraction is added to the start's day fraction and carried into a full day past
            // 1.0. Example: offset 2.5 from a start at 0.75 gives 1.25, so 3 full days and
            // fraction 0.25. A sum of exactly 1.0 is not carried.
            dayPart += startPoint.getTime().getTime();
            if ( dayPart > 1.0 )
            {
                fullDays++;
                dayPart -= 1.0;
            }

            // The day is reset to midnight before the whole days are added, so the start's own
            // time of day only enters through dayPart.
            startTime.setMidnight( false );
            startTime.add( Calendar.DAY_OF_MONTH, fullDays );

            return new PersonDayTime( startTime, dayPart );
        }
    }

    
    public static PersonDayTime getTimePoint( DateTime date,
                                              boolean isStart )
    {
        DateTime day = new DateTime( date );
        day.setMidnight( false );
        
        // Milliseconds since midnight of the given date, turned into a day fraction below.
        long millis = date.getTime().getTime() - day.getTime().getTime();
        
        double dayPart = 0.0;
        
        // massage real time to time point:
        // if date == midnight and isStart == false, set personDay = day - 1 and dayTime = 1.0
        if ( millis == 0 && !isStart )
        {
            day.add( Calendar.DAY_OF_MONTH, -1 );
            dayPart = 1.0;
        }
        else
        {
            dayPart = millis / 86400000.0;
        }
        
        return new PersonDayTime( day.getTime(), dayPart );
    }
    
    
    public static DateTime getRealTime( PersonDayTime timePoint )
    {
        DateTime day = new DateTime( timePoint.getDay() );
        day.setMidnight( false );
        
        // Example: fraction 0.5 adds 43200000 ms, giving noon of the point's day.
        long timestamp = day.getTime().getTime() + (long)( timePoint.getPersonTime() * 86400000 );
        
        return new DateTime( timestamp );
    }

    
    public static double absoluteTime( Job job,
                                       double relativeTime )
    {
        // Reverse of relativeTime: 25 percent of a 40h job gives 10h.
        return job.getEstimatedTime() * ( relativeTime / 100.0 );
    }


    public static PersonDayTime normalizeStart( PersonDayTime start )
    {
        // A start within 1e-7 of the day's end is moved to the start of the next day.
        if ( MathUtils.equal( start.getPersonTime(),
                              1.0,
                              0.0000001 ) )
        {
            DateTime day = new DateTime( start.getDay() );
            day.add( Calendar.DATE,
                     1 );
            
            start = new PersonDayTime( day, 0.0 );
        }
        
        return start;
    }

    
    public static PersonDayTime normalizeEnd( PersonDayTime end )
    {
        // An end within 1e-7 of the day's start is moved to the end of the previous day.
        if ( MathUtils.equal( end.getPersonTime(), 0.0, 0.0000001 ) )
        {
            DateTime day = new DateTime( end.getDay() );
            day.add( Calendar.DATE,
                     -1 );

            end = new PersonDayTime( day, 1.0 );
        }
        
        return end;
    }


    public static double calculateOffset( Job job, PersonDayTime date )
    {
        PersonDayTime jobStart = job.getStartTimepoint();
        
        // The offset is the difference from the job's start time point to the given date, as
        // computed by PersonDayTime.diff.
        return jobStart.diff( date );
    }
}
