/*
 * Arithmetic in person-days: shifts a time by a number of person-days and measures the person-day
 * distance between two times.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.time.PersonDayTime;

public interface CalendarModel {

  PersonDayTime addPersonDays( PersonDayTime time, double personDays );
  double diff( PersonDayTime earliest, PersonDayTime end );

}
