// Stand-in for the platform's calendar chart (not in this repository): one entry of a calendar,
// which opens its document.
package com.cyteto.v20.chart.calendar;


public interface CalendarEntry {

   /** Opens the entry's document in the (web GUI) application. */
   void open( com.cyteto.v20.application.Application application );
}
