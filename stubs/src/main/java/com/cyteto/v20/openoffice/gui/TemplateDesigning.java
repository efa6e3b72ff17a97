// Stand-in for the platform's com.cyteto.v20.openoffice.gui.TemplateDesigning (the office template
// designer of the platform is not available here): a plain view that holds the chosen template and
// the print action to run with it. Holds only the members the project calls.
package com.cyteto.v20.openoffice.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;

import java.io.File;

public class TemplateDesigning extends BasicView {

   public TemplateDesigning( Application application, View parent, String actionCommand, File template,
      TemplateSelectedCallback printAction, String baseTemplateName ) {
      super( application );
   }

}
