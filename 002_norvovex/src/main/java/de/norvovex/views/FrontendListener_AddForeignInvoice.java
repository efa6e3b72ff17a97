/*
 * Turns the budgets selected in a selection view into new ForeignInvoiceLine documents for the
 * foreign invoice whose view was stored beforehand under the application data key
 * CurrentForeignInvoice, then closes the selection view.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Adds foreign invoice lines for selected project budgets
 *
 */
public class FrontendListener_AddForeignInvoice extends AbstractFrontendListener {

   public void includeProjectBudgets(final ActionEvent e, final View view) {
      final Application app = view.getApplication();
      final View oldView = (View) app.getData("CurrentForeignInvoice");
      final Document foreignInvoice = oldView.getDocument();
      final Document selectedDocument = view.getDocument();
      // Only the selected rows of the Entries collection are used; an empty selection just closes
      // the view.
      ValueList selectedBudgets = selectedDocument.collectionValue("Entries").getSelected();
      for(final Value budgetVal : selectedBudgets) {
         Document budgetDoc = null;
         try {
            // A budget that cannot be found is logged and skipped, and a line whose save fails is
            // logged, so the remaining budgets are still processed.
            budgetDoc = app.load(budgetVal.documentLinkValue());
         } catch(final DataNotFoundException ex) {
            app.log(ex);
         }
         if(budgetDoc != null) {
            final Document additionalForeignInvoiceLine = app.create("ForeignInvoiceLine");
            additionalForeignInvoiceLine.setValue("Invoice", foreignInvoice.createDocumentLink());
            additionalForeignInvoiceLine.setValue("Budget", budgetDoc.createDocumentLink());
            try {
               additionalForeignInvoiceLine.save(true);
            } catch(final DatastoreException ex) {
               app.log(ex);
            } catch(final ApplicationException ex) {
               app.log(ex);
            }
         }
      }
      view.close();
   }

}
