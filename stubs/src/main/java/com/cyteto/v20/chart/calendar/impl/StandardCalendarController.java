// Stand-in for the platform's calendar chart (not in this repository): base of the controllers that
// handle the user's actions in a calendar view.
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.gui.cgi.ServletApplication;

public class StandardCalendarController {

   protected final ServletApplication application;

   public StandardCalendarController( ServletApplication application ) {
      this.application = application;
   }
}
