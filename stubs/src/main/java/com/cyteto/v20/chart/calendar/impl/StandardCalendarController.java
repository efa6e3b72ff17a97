// Stand-in for the platform's calendar chart (not in this repository): base of the controllers that
// handle the user's actions in a calendar view.
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.application.Application;

import com.cyteto.v20.gui.cgi.ServletApplication;

public class StandardCalendarController {

   protected final Application application;

   /** The web GUI application, an Application. */
   public StandardCalendarController( ServletApplication application ) {
      this.application = (Application) application;
   }
}
