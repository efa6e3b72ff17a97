/*
 * Turns a saved supplier contract into a new foreign invoice with one invoice line. The invoice
 * takes the contract's Description, Customer as Supplier, DateBegin and DateEnd, plus a link back
 * to the contract. It is saved before the line is created with a link to it. The line takes
 * Description, Project and ValueAddedTax. The invoice is then reloaded, saved again and shown.
 */
package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * The listener class for the SupplierContract Document.
 */
public class FrontendListener_SupplierContract extends AbstractFrontendListener {

    /**
     * Creates a ForeignInvoice from the basis data for the SupplierContract.
     * Adds a ForeignInvoiceLine to the ForeignInvoice.
     */
    public void createForeignInvoice(ActionEvent actionEvent, View aView) {
        Document doc = aView.getDocument();
        Application app = aView.getApplication();

        // Nothing is created unless checkSaved returns true.
        if (!checkSaved(aView)) {
            return;
        }

        Document finv = app.createDocument("ForeignInvoice");

        // Each field is copied only when the contract has it and it is not null, so unset fields
        // keep the new document's defaults.
        if (doc.hasValue("Description") && !J.isNull(doc.getValue("Description"))) {
            finv.setValue("Description", doc.getValue("Description"));
        }

        if (doc.hasValue("Customer") && !J.isNull(doc.getValue("Customer"))) {
            // The contract's Customer becomes the invoice's Supplier.
            finv.setValue("Supplier", doc.getValue("Customer"));
        }

        if (doc.hasValue("DateBegin") && !J.isNull(doc.getValue("DateBegin"))) {
            finv.setValue("DateBegin", doc.getValue("DateBegin"));
        }

        if (doc.hasValue("DateEnd") && !J.isNull(doc.getValue("DateEnd"))) {
            finv.setValue("DateEnd", doc.getValue("DateEnd"));
        }

        if (!J.isNull(aView)) {
            finv.setValue("OriginalSupplierContract", new Value(aView.getDocument().createDocumentLink()));
        }

        try {
            finv.save(true);

            Document finvline = app.createDocument("ForeignInvoiceLine");

            finvline.setValue("Invoice", new Value(new DocumentLink(finv)));

            if (doc.hasValue("Description") && !J.isNull(doc.getValue("Description"))) {
                finvline.setValue("Description", doc.getValue("Description"));
            }

            if (doc.hasValue("Project") && !J.isNull(doc.getValue("Project"))) {
                finvline.setValue("Project", doc.getValue("Project"));
            }

            if (doc.hasValue("ValueAddedTax") && !J.isNull(doc.getValue("ValueAddedTax"))) {
                finvline.setValue("ValueAddedTax", doc.getValue("ValueAddedTax"));
            }

            finvline.save(true);

            // Reload and the second save follow the line save, so the invoice shown is the stored
            // one, read back after its line exists.
            finv.reload();
            finv.save(true);
            app.showDocument(finv);
        } catch (DatastoreException e) {
            app.log(e);
        } catch (ApplicationException e) {
            app.log(e);
        }

    }
}
