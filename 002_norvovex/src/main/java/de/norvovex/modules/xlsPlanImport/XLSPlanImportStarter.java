/*
 * Action that opens the plan import: it takes the import configuration container, importer and
 * provider container from the application, builds an ImportView from them and shows it, logging an
 * IOException from building the view instead.
 */
package de.norvovex.modules.xlsPlanImport;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;

import java.io.IOException;

public class XLSPlanImportStarter extends GeneralAction {

  public XLSPlanImportStarter() {
    super();
  }

  public void perform(Object source) {
    ImportConfigContainer importConfigs =
        application
            .getComponentOfType(ImportConfigContainer.class);
    Importer importer = application.getComponentOfType(Importer.class);
    ProviderContainer providerContainer =
        application.getComponentOfType(ProviderContainer.class);
    try {
      ImportView importView = new ImportView(application, importConfigs, importer,
          providerContainer);
      application.show(importView);
    } catch (IOException ex) {
      application.log(ex);
    }

  }

}
