// Stand-in for the platform's calendar chart (not in this repository): the renderer that draws a
// calendar view from its model through a template (a renderer: a plain stand-in holding its parts).
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

public class VelocityCalendarRenderer {

   private final TemplateManager templateManager;
   private final ServletApplication application;
   private final AbstractCalendarModel model;
   private final CalendarConfig config;
   private final StandardCalendarController controller;
   private final View view;

   public VelocityCalendarRenderer( TemplateManager templateManager, ServletApplication application, AbstractCalendarModel model,
         CalendarConfig config, StandardCalendarController controller, View view ) {
      this.templateManager = templateManager;
      this.application = application;
      this.model = model;
      this.config = config;
      this.controller = controller;
      this.view = view;
   }

}
