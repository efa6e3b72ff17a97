// Stand-in for the platform's calendar chart (not in this repository): one entry of a calendar,
// which opens its document.
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.application.Application;

public interface CalendarEntry {

   void open( Application application );
}
