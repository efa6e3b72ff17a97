// Stand-in for the platform's calendar chart (not in this repository): base of the calendar models,
// which load the entries their configuration asks for.
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarConfig;

public abstract class AbstractCalendarModel {

   private final CalendarConfig calendarConfig;

   public AbstractCalendarModel( CalendarConfig calendarConfig ) {
      this.calendarConfig = calendarConfig;
   }

}
