// Stand-in for the platform's calendar chart (not in this repository): one entry of a calendar,
// which opens its document.
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.gui.cgi.ServletApplication;

public interface CalendarEntry {

   void open( ServletApplication application );
}
