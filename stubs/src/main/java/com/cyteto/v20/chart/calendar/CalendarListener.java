// Stand-in for the platform's calendar chart (not in this repository): told when the user opens a
// calendar entry.
package com.cyteto.v20.chart.calendar;

public interface CalendarListener {

   void open( CalendarEntry entry );
}
