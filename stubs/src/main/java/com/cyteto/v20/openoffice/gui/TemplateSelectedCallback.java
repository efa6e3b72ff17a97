// Stand-in for the platform's com.cyteto.v20.openoffice.gui.TemplateSelectedCallback (the office
// template dialogs of the platform are not available here): what runs once a template is chosen.
package com.cyteto.v20.openoffice.gui;

import java.io.File;

public interface TemplateSelectedCallback {

   void call( File selectedTemplate ) throws Exception;

}
