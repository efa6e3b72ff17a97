/*
 * Person-day arithmetic for sample nets. The fractional part of the day count is added to the
 * current day fraction, and the result is carried into the next or previous calendar day when it
 * leaves the range 0 to 1. The diff method returns 0 for any two time points.
 */
package de.norvovex.projectPlanning.net.sample;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.CalendarModel;

import java.util.Calendar;

public class SampleCalendarModel
  implements CalendarModel
{


  @Override
  public double diff( PersonDayTime first, PersonDayTime second )
  {
    return 0;
  }


  @Override
  public PersonDayTime addPersonDays( PersonDayTime time,
                                      double days )
  {
    // The int cast truncates toward zero, so -1.5 gives fullDays -1 and partTime -0.5, and the
    // carry below fixes the sign. Example: personTime 0.25 gives -0.25, which becomes 0.75 one day
    // earlier, so the net move is two days back.
    int fullDays = (int)days;
    double partTime = days - fullDays;

    DateTime day = new DateTime( time.getDay() );
    day.add( Calendar.DAY_OF_MONTH, fullDays );

    partTime = time.getPersonTime() + partTime;
    // Example: personTime 0.5 plus 2.75 days gives 0.5 + 0.75 = 1.25, so the time lands at 0.25 on
    // the third day. A sum of exactly 1.0 is kept as the end of the same day.
    if ( partTime > 1 )
    {
      partTime = partTime - 1;
      day.add( Calendar.DAY_OF_MONTH, 1 );
    }
    else if ( partTime < 0 )
    {
      partTime = partTime + 1;
      day.add( Calendar.DAY_OF_MONTH, -1 );
    }

    return new PersonDayTime( day, partTime );
  }

}
