/*
 * Wraps a credit note document and reaches the documents around it: its invoice, the invoice's
 * project and the note's own lines. getInvoice, getLines and alterPayment load documents with
 * access control switched off on the link and pass load failures to the application's exception
 * handler. alterPayment ties these together: starting from a credit note, it finds the invoice,
 * sums the amounts of every credit note on that invoice that is not cancelled, and rewrites the
 * totals on the invoice's first payment.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import de.norvovex.pmkernel.CreditNoteStatus;

/**
 * Credit note wrapper.
 */
public class CreditNote extends ProjectDependantImpl implements Header {

    public CreditNote (Document bobData) {
        super (bobData);
    }

    /**
     * Returns null when the Invoice value is null, and also when loading fails, because both
     * exceptions are handled and leave invoiceDoc null.
     */
    public static Document getInvoice (Document creditNote) {
        if (creditNote.getValue ("Invoice").isNull ()) {
            return null;
        }

        DocumentLink invoiceLink =
                creditNote.documentLinkValue ("Invoice");

        invoiceLink.setAccessControl (false);
        Document invoiceDoc = null;
        Application application = creditNote.getApplication ();
        try {
            invoiceDoc = application.getDocument (invoiceLink);
        } catch (AccessException ex) {
            application.handleException (ex);
        } catch (DataNotFoundException ex) {
            application.handleException (ex);
        }

        // The link is switched back to access control whether or not loading succeeded.
        invoiceLink.setAccessControl (true);
        return invoiceDoc;
    }

    /**
     * Follows Invoice and then Project from the credit note. Missing access gives null, while a
     * missing document on that path is raised as a RuntimeException naming the note and the path.
     */
    @Override
    public Project getProject () {
        try {
            return new Project (bobData.followLinks (
                    "Invoice.Project",
                    false,
                    false,
                    true,
                    false));
        } catch (AccessException ex) {
            return null;
        } catch (DataNotFoundException ex) {
            throw new RuntimeException ("Broken link from '" + bobData + "' via" +
                        " Invoice.Project");
        }
    }


    /**
     * Returns all lines of this credit note as a collection document.
     */
    @Override
    public CollectionDocument getLines () {
        // Each line linked in CreditNoteLines is loaded with access control off and added in list
        // order.
        Application application = bobData.getApplication ();
        CollectionDocument lines = new CollectionDocumentImpl (application,
                "lines");
        ValueList allLines = bobData.collectionValue ("CreditNoteLines");
        Document temp;
        for (int i = 0; i < allLines.size(); i++) {
            DocumentLink link = allLines.get (i).documentLinkValue ();
            link.setAccessControl (false);
            temp = null;
            try {
                temp = application.getDocument (link);
            } catch (AccessException ex) {
                application.handleException (ex);
            } catch (DataNotFoundException ex) {
                application.handleException (ex);
            }
            lines.addDocument (temp);
        }
        return lines;
    }

    /*
    * Recalculates the first payment of the credit note's invoice
    * from the invoice total and the credit amounts.
    */
    public static void alterPayment (Document creditNote) {

        Document invoice = CreditNote.getInvoice (creditNote);
        Document paymentDoc = null;
        Application application = creditNote.getApplication ();

        // Nothing changes when the invoice cannot be loaded or has no InvoiceTotal.
        if (invoice != null) {

            double invoiceAmount = 0.0;
            if (!invoice.getValue ("InvoiceTotal").isNull ()) {
                invoiceAmount = invoice.doubleValue ("InvoiceTotal");
                // Sum of the credit amounts
                double creditAmountSum = 0.0;

                // The payment is only updated when the invoice has a CreditNotes value; notes that
                // fail to load contribute nothing to the sum.
                if (invoice.hasValue ("CreditNotes")) {

                    ValueList collection = new ValueListImpl (invoice.collectionValue ("CreditNotes"));
                    // The loop runs once per credit note on the invoice and adds the amount of
                    // each listed entry.
                    for (int ci = 0; ci < collection.size (); ci++) {
                        DocumentLink noteLink = collection.get (ci).documentLinkValue ();
                        noteLink.setAccessControl (false);
                        Document note = null;
                        try {
                            note = application.getDocument (noteLink);
                        } catch (AccessException ex) {
                            application.handleException (ex);
                        } catch (DataNotFoundException ex) {
                            application.handleException (ex);
                        }
                        if (note != null) {

                            // A note without a status counts as NOT_INCLUDED and is therefore
                            // summed; only CANCELLED notes and notes without an Amount are left
                            // out.
                            String status = CreditNoteStatus.NOT_INCLUDED.toString ();
                            if (!note.getValue ("CreditNoteStatus").isNull ()) {
                                status = note.
                                        stringValue ("CreditNoteStatus");
                            }

                            if (!status.equals (CreditNoteStatus.CANCELLED.toString ()) &&
                                    !note.getValue ("Amount").isNull ()) {
                                creditAmountSum += note.doubleValue ("Amount");
                            }
                        }
                    }

                    // Update the payment
                    DocumentLink link = null;
                    Value paymentKey = null;
                    ValueList payments = invoice.collectionValue ("Payments");

                    // An invoice without payments is left unchanged.
                    if (payments.size() > 0) {
                        // Only the first payment is updated
                        paymentKey = new Value (payments.get (0).documentLinkValue ());
                        link = paymentKey.documentLinkValue ();
                        link.setAccessControl (false);
                        try {
                            paymentDoc = application.getDocument (link);
                            if (paymentDoc != null) {
                                // Example: InvoiceTotal 1000 with notes of 200 (open) and 100
                                // (cancelled) gives a credit sum of 200 and InvoiceTotals 800;
                                // with CashDiscount 2 and Receipt 500, Sum is 800 * 98 / 100 = 784
                                // and Difference is 284.
                                double invoiceTotal = invoiceAmount - creditAmountSum;
                                paymentDoc.setValue ("InvoiceTotals", new Value (invoiceTotal));
                                invoiceTotal = paymentDoc.getValue ("InvoiceTotals").doubleValue ();
                                double receipt = paymentDoc.getValue ("Receipt").doubleValue ();
                                double cashDiscount = paymentDoc.getValue ("CashDiscount").doubleValue ();
                                // CashDiscount is applied as a percentage of the new total, and
                                // Difference is what remains of Sum after Receipt.
                                double sum = invoiceTotal * (100 - cashDiscount) / 100;
                                paymentDoc.setValue ("Sum", new Value (sum));
                                paymentDoc.setValue ("Difference", new Value (sum - receipt));

                                // save(true) writes the payment; a datastore, access or
                                // application failure goes to the exception handler.
                                paymentDoc.save (true);
                            }
                        } catch (DatastoreException ex) {
                            application.handleException (ex);
                        } catch (AccessException ex) {
                            application.handleException (ex);
                        } catch (ApplicationException ex) {
                            application.handleException (ex);
                        }
                    }
                }
            }
        }
    }
}
