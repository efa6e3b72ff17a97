/*
 * Opens a new invoice edit-and-print view whenever this general action is performed.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.GeneralAction;

public class InvoiceEditAndPrintViewStarter extends GeneralAction {

  public void perform (Object source) {
    InvoiceEditAndPrintView view = new InvoiceEditAndPrintView(application);
    application.show(view);
  }

}
