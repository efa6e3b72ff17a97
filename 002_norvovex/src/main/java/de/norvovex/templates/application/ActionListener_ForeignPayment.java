/*
 * Handles events of a foreign payment document by switching on the action command. Choosing an
 * invoice copies its Description and InvoiceTotal into the payment. Validity checking first
 * recomputes Difference from InvoiceTotals and Receipt, then runs the generic validator.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * ActionListener for the {@code ForeignPayment} document type.
 */
public class ActionListener_ForeignPayment implements ExtendedActionListener {

    /**
     * The document comes from the event source, so the event must carry a Document; commands not
     * listed here have no effect.
     */
    public void actionPerformed(ActionEvent e) throws Exception {
        Document doc = (Document) e.getSource();
        if (e.getActionCommand().equals("AfterCreate")) {
            Application application = doc.getApplication();
        } else if (e.getActionCommand().equals("OnChange_Invoice")) {
            // copy description and total amounts
            Application application = doc.getApplication();
            // The copy happens only for a linked invoice while getState() is 0; in other states
            // the payment keeps its own values. A missing invoice is ignored.
            if (doc.getValue("Invoice").documentLinkValue() != null && 
                    doc.getState() == 0) {
                try {
                    Document docInvoice = application.getDocument(
                            doc.getValue("Invoice").documentLinkValue());
                    Value desc = docInvoice.getValue("Description"); 
                    Value invTotal = docInvoice.getValue("InvoiceTotal");
                    doc.setValue("Description", desc);
                    doc.setValue("InvoiceTotals", invTotal);
                } catch (DataNotFoundException ex) {
                    // no data
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }            
            }
        } else if (e.getActionCommand().equals("ValidityChecking")) {
            // The boolean from valid is discarded; what counts is the validity it stores on the
            // document.
            this.valid(doc);
        } else if (e.getActionCommand().equals("AcceptChange")) {
            this.acceptChange(doc);
        } else if (e.getActionCommand().equals("AfterInsert")) {
            // none
        } else if (e.getActionCommand().equals("BeforeDelete")) {
            // none
        }

    }

    protected boolean valid(Document doc) {
        Application application = doc.getApplication();
        Projectile projectile = application.getComponentOfType(
                Projectile.class);
        double invoiceTotal = 0;
        double receipt = 0;

        // Difference is recomputed on every validity check, e.g. InvoiceTotals 500.0 and Receipt
        // 450.0 give 50.0.
        invoiceTotal = doc.getValue("InvoiceTotals").doubleValue();
        receipt = doc.getValue("Receipt").doubleValue();

        doc.setValue("Difference", new Value(invoiceTotal - receipt));
        
        DocumentValidator documentValidator = new DocumentValidator();
        DocumentValidity validity = documentValidator.validate(doc);
        // the next call allows the acceptChange method to remove invalidation
        acceptChange(doc);
        if (validity == null) {
            validity = doc.getValidity();
        } else {
            validity.add(doc.getValidity());                
        }

        // Any validity from the validator or already on the document is stored back and makes the
        // check fail.
        if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * With the validity fixed at null this returns true and does not touch the document.
     */
    protected boolean acceptChange(Document doc) {
        DocumentValidity validity = null;
        // doesn't check!
        if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
    }

}
