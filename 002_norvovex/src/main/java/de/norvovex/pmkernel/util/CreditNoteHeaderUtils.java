/*
 * Builds a credit note from an invoice and assigns sequential numbers to invoice and credit note
 * descriptions. createCreditNoteHeader copies header fields from the invoice into a new
 * CreditNoteHeader and saves it. It then turns each readable invoice line into a saved
 * CreditNotesLine linked to that header, totals the rounded external amounts into CreditAmount,
 * saves again and shows the result. setDescriptionOnInclusion acts only when the Description value
 * carries a true AutoNumberOnInclude flag, and picks a numbering scheme from the Version property.
 * Each scheme takes the prefix written by the document's autonumberer, searches existing invoices
 * and credit notes with that prefix, and appends one more than the highest number found,
 * zero-padded.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

/**
 * A class for creating credit notes and numbering invoice and credit note descriptions.
 *
 */
public class CreditNoteHeaderUtils {

    /**
     * Create a new credit note for the given invoice.
     *
     * @param invoice Invoice
     * @param view not used
     */
    public static void createCreditNoteHeader( Document invoice, View view ) {

        // A null invoice produces no credit note and no error.
        if( invoice == null ) {
            return;
        }

        Application application = invoice.getApplication();

        // Without a CreditNoteHeader template the method stops before anything is created.
        if ( application.getTemplate("CreditNoteHeader") == null ) {
            return;
        }

        Document creditNoteHeader = application.create("CreditNoteHeader");

        // The header takes over the invoice's commercial settings value by value; only
        // OriginalInvoice is new, holding a link back to the source invoice.
        creditNoteHeader.setValue("PaymentTerms", invoice.getValue("PaymentTerms"));
        creditNoteHeader.setValue("Project", invoice.getValue("Project"));
        creditNoteHeader.setValue("InvoiceAddress", invoice.getValue("InvoiceAddress"));
        creditNoteHeader.setValue("DateBegin", invoice.getValue("DateBegin"));
        creditNoteHeader.setValue("DateEnd", invoice.getValue("DateEnd"));
        creditNoteHeader.setValue("GroupingOption", invoice.getValue("GroupingOption"));
        creditNoteHeader.setValue("ValueAddedTax", invoice.getValue("ValueAddedTax"));
        creditNoteHeader.setValue("Offer", invoice.getValue("Offer"));
        creditNoteHeader.setValue("ConfirmationHeader", invoice.getValue("ConfirmationHeader"));
        creditNoteHeader.setValue("Rate", invoice.getValue("Rate"));
        creditNoteHeader.setValue("Note", invoice.getValue("Note"));
        creditNoteHeader.setValue("OriginalInvoice", invoice.createDocumentLink());

        try {
            // The header is stored once before the lines are built, which point to it through
            // their Credit link, and again after the loop once CreditNoteLines and CreditAmount
            // are filled in. A failed save here is only logged and the method carries on.
            creditNoteHeader.save(true, false);
        }
        catch (DatastoreException ex) {
            application.log(ex);
        }
        catch (ApplicationException ex) {
            application.log(ex);
        }

        // Each entry of InvoiceLines is read as a document link and yields at most one credit note
        // line.
        ValueList invoiceLines = invoice.collectionValue("InvoiceLines");

        double invoiceLineSum = 0.0;

        for (int i = 0; i < invoiceLines.size(); i++) {

            Document creditNoteLine = application.createDocument("CreditNotesLine");

            Value oldLineKey = new Value(invoiceLines.get(i).documentLinkValue());

            DocumentLink link = oldLineKey.documentLinkValue();
            // Access control is switched off on the link, so the invoice line is fetched
            // regardless of the current user's rights.
            link.setAccessControl(false);

            Document oldLineDoc = null;

            try {
                // If loading fails, the exception is logged and oldLineDoc stays null, which makes
                // the loop skip this line further down.
                oldLineDoc = application.getDocument(link);
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex) {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex) {
                application.log(ex);
            }

            if ( oldLineDoc != null  ) {
                // Credit ties the new line to the header; the remaining fields are copied from the
                // invoice line unchanged.
                creditNoteLine.setValue("Credit", new Value(new DocumentLink(creditNoteHeader)));
                creditNoteLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));
                creditNoteLine.setValue("AmountExternal", new Value(oldLineDoc.getValue("AmountExternal")));

                // The check is made on the new line, so AmountExternal2 is copied only where the
                // CreditNotesLine type defines that field.
                if ( creditNoteLine.hasValue("AmountExternal2") ) {
                    creditNoteLine.setValue("AmountExternal2", new Value(oldLineDoc.getValue("AmountExternal2")));
                }

                creditNoteLine.setValue("Hours", new Value(oldLineDoc.getValue("Hours")));
                creditNoteLine.setValue("AmountInternal", new Value(oldLineDoc.getValue("AmountInternal")));
                creditNoteLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
                creditNoteLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));
            }

            // A line whose invoice line could not be loaded is never saved or added to the header,
            // and adds nothing to the total.
            if ( oldLineDoc == null ) {
                continue;
            }

            // CostCenter is copied only where the source line has that field.
            if ( oldLineDoc.hasValue("CostCenter") )
            {
                creditNoteLine.setValue("CostCenter", new Value(oldLineDoc.getValue("CostCenter")));
            }

            // Each line's external amount is rounded to two decimals before summing, so the total
            // is the sum of the rounded line amounts: 10.004 and 5.006 become 10.00 and 5.01,
            // giving 15.01.
            double amount = oldLineDoc.doubleValue("AmountExternal");
            Value amountRounded = new Value( amount );
            amountRounded.round(2);

            invoiceLineSum += amountRounded.doubleValue();
            // Source is copied only when it actually holds a link.
            if ( oldLineDoc.getValue("Source").documentLinkValue() != null ) {
                creditNoteLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));
            }

            try {

                // The link is added to CreditNoteLines only after the line has saved, so a save
                // that throws leaves the line out of the header's collection; only a general
                // datastore error is logged. By this point the line's amount has already been
                // counted into invoiceLineSum.
                creditNoteLine.save(true);
                creditNoteHeader.collectionValue("CreditNoteLines").add( new Value( new DocumentLink(creditNoteLine)));

            }
            catch (com.cyteto.v20.datastore.DataNotFoundException ex) {
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex) {
                application.log(ex);
            }
            catch (com.cyteto.v20.application.ApplicationException ex) {
            }

        }

        try {

            // CreditAmount is the sum of the rounded external amounts of every line whose invoice
            // line could be loaded. The header is then saved together with the collected line
            // links and shown through the application.
            creditNoteHeader.setValue("CreditAmount", invoiceLineSum );
            creditNoteHeader.save(true);

            application.showDocument(creditNoteHeader);

        }
        catch (com.cyteto.v20.datastore.DataNotFoundException ex) {
        }
        catch (com.cyteto.v20.datastore.DatastoreException ex) {
            application.log(ex);
        }
        catch (com.cyteto.v20.application.ApplicationException ex) {
        }

    }

    /**
     * Make sure that the description is set correctly if the property "AutoNumberOnInclude"
     * on the Description value is set.
     *
     * @param document Document to autonumber (if no Description value or inclusion is other than default, document is not changed)
     * @param cancel If true, apply autonumberer for cancel information, else for regular description
     */
    public static void setDescriptionOnInclusion( Document document, boolean cancel ) {

        // Nothing happens for a null document or for one without a Description value.
        if ( document == null || !document.hasValue("Description")) {
            return;
        }

        // Numbering runs only when the Description value's AutoNumberOnInclude property is present
        // and true.
        Value set = document.getProperty("Description", "AutoNumberOnInclude");

        if ( set == null || !set.booleanValue()) {
            return;
        }

        // Version selects the scheme. A missing or null version, or SNP, uses the seven-digit
        // scheme; Saxonia uses the dashed five-digit scheme; any other version leaves the document
        // untouched.
        Value version = document.getProperty("Description", "Version");
        Application application = document.getApplication();
        // Collects the final description; if an exception is logged partway through, whatever has
        // been assembled so far is still written at the end of the SNP branch.
        String description = "";

        if ( version == null || version.isNull() || version.stringValue().equals("SNP")) {

            try {

                // The autonumberer writes the prefix into Description, and that prefix is read
                // back as the search key unit.
                document.autoNumber("Description");

                String unit = document.stringValue("Description");

                description = description + unit;

                // Credit note headers and invoice headers whose Description matches the prefix
                // under the ~* operator are fetched with access control off, so numbers on
                // documents the user cannot see are counted too.
                Query query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("CreditNoteHeader");
                query.add(Query.exp("Description", "~*", new Value( unit )));
                CollectionDocument creditNotes = application.performQuery( query );

                query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("InvoiceHeader");
                query.add(Query.exp("Description", "~*", new Value( unit )));
                CollectionDocument invoices = application.performQuery( query );

                // The next number is one above the highest number following the prefix
                int max = 0;

                // For each match with a Description, the text after the prefix is parsed as an
                // integer and the largest is kept. With prefix CN and existing CN0000041 and
                // CN0000007, max becomes 41.
                for( int c = 0; c < creditNotes.getDocumentCount(); ++c ) {
                    Document credit = creditNotes.getDocument(c);
                    if ( !credit.getValue("Description").isNull() ) {
                        String desc = credit.stringValue("Description");
                        String substr = desc.substring( unit.length() );
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                }

                for( int i = 0; i < invoices.getDocumentCount(); ++i ) {
                    Document invoice = invoices.getDocument(i);
                    if ( !invoice.getValue("Description").isNull() ) {
                        String desc = invoice.stringValue("Description");
                        String substr = desc.substring( unit.length() );
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                }

                // One above the highest existing number, so the first document for a prefix gets
                // 1.
                ++max;

                String autoPart = "" + max;

                // Left-pads with zeros to seven digits; a number of seven or more digits is left
                // as it is. Continuing the example, 42 becomes 0000042 and the description becomes
                // CN0000042.
                for( int f = autoPart.length(); f < 7; ++f ) {
                    autoPart = "0" + autoPart;
                }

                description = description + autoPart;

            }
            catch (AutoNumberException ex) {
                application.log(ex);
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }
            catch (NumberExceededException ex) {
                application.log(ex);
            }

            // This runs even after a logged exception: the description is then empty if autoNumber
            // failed, or the bare prefix if a query failed.
            document.setValue("Description", description );

        } else if ( version.stringValue().equals("Saxonia") ) {

            // Separate numbering scheme: apply the autonumberer and append a dash and a five digit sequence number

            try {

                // For a cancellation, ExportNumberCancel is numbered instead of Description; each
                // field is numbered only when the document has it.
                if ( cancel ) {

                    if ( document.hasValue("ExportNumberCancel")) {
                        document.autoNumber("ExportNumberCancel");
                    }

                } else {

                    if ( document.hasValue("Description")) {
                        document.autoNumber("Description");
                    }

                }

                // The prefix comes from the field that was just numbered, and stays empty when
                // that field is absent.
                String clientInfo = "";

                if ( cancel ) {
                    if ( document.hasValue("ExportNumberCancel")) {
                        clientInfo = document.stringValue("ExportNumberCancel");
                    }
                } else {
                    if ( document.hasValue("Description")) {
                        clientInfo = document.stringValue("Description");
                    }
                }

                description = description + clientInfo;

                Query query = new Query();
                query.setAccessControl(false);
                // This scheme searches CreditNote documents rather than CreditNoteHeader.
                query.setDocumentType("CreditNote");
                query.add(Query.exp("Description", "~*", new Value( clientInfo )));

                // When a CreditNote numbers its own Description, it is excluded from the search by
                // its CreditNoteID, so its own stored number does not raise max; the InvoiceHeader
                // query below does the same by Invoice.
                if ( document.getType().equals("CreditNote") && !cancel ) {
                    query.add(Query.exp("CreditNoteID", "!=", document.getValue("CreditNoteID")));
                }

                CollectionDocument creditNotes = application.performQuery( query );

                query = new Query();
                query.setAccessControl(false);
                query.setDocumentType("InvoiceHeader");
                query.add(Query.exp("Description", "~*", new Value( clientInfo )));

                if ( document.getType().equals("InvoiceHeader") && !cancel ) {
                    query.add(Query.exp("Invoice", "!=", document.getValue("Invoice")));
                }

                CollectionDocument invoices = application.performQuery( query );

                // The next number is one above the highest number following the prefix
                int max = 0;

                // Both Description and ExportNumberCancel of every match count towards max, so
                // regular and cancel numbers share one sequence per prefix. Dashes after the
                // prefix are removed before parsing: with prefix SX24, SX24-00017 gives 00017,
                // that is 17.
                for( int c = 0; c < creditNotes.getDocumentCount(); ++c ) {
                    Document credit = creditNotes.getDocument(c);
                    if ( credit.hasValue("Description") && !credit.getValue("Description").isNull() ) {
                        String desc = credit.stringValue("Description");
                        String substr = desc.substring( clientInfo.length() );
                        substr = StringUtils.replace(substr, "-", "");
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                    if ( credit.hasValue("ExportNumberCancel") && !credit.getValue("ExportNumberCancel").isNull() ) {
                        String desc = credit.stringValue("ExportNumberCancel");
                        String substr = desc.substring( clientInfo.length() );
                        substr = StringUtils.replace(substr, "-", "");
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                }

                // Invoice headers are scanned the same way, over both fields.
                for( int i = 0; i < invoices.getDocumentCount(); ++i ) {
                    Document invoice = invoices.getDocument(i);
                    if ( !invoice.getValue("Description").isNull() ) {
                        String desc = invoice.stringValue("Description");
                        String substr = desc.substring( clientInfo.length() );
                        substr = StringUtils.replace(substr, "-", "");
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                    if ( invoice.hasValue("ExportNumberCancel") && !invoice.getValue("ExportNumberCancel").isNull() ) {
                        String desc = invoice.stringValue("ExportNumberCancel");
                        String substr = desc.substring( clientInfo.length() );
                        substr = StringUtils.replace(substr, "-", "");
                        int number = new Value( substr ).intValue();
                        if ( number > max ) {
                            max = number;
                        }
                    }
                }

                // Continuing the example, max 17 becomes 18.
                ++max;

                String autoPart = "" + max;

                // Pads to five digits and joins with a dash, so 18 becomes SX24-00018.
                for( int f = autoPart.length(); f < 5; ++f ) {
                    autoPart = "0" + autoPart;
                }

                description = description + "-" + autoPart;

            }
            catch (AutoNumberException ex) {
                application.log(ex);
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }
            catch (NumberExceededException ex) {
                application.log(ex);
            }

            // Only invoice headers whose BillingPeriod is not Incoming credit note, and CreditNote
            // documents, keep a number. For every other document, ExportNumberCancel and
            // Description are both set to empty string values, replacing what the autonumberer
            // wrote, and the method returns.
            if ( !(
                    (
                        document.getType().equals("InvoiceHeader")
                        && !document.stringValue("BillingPeriod").equals("Incoming credit note")
                    )
                    || document.getType().equals("CreditNote")
                )
                ) {
                document.setValue("ExportNumberCancel", new Value(Value.TYPE_STRING));
                document.setValue("Description", new Value(Value.TYPE_STRING));
                return;
            }

            // The composed number goes back into the field that was numbered, again only if the
            // document has that field.
            if ( cancel ) {

                if ( document.hasValue("ExportNumberCancel")) {
                    document.setValue("ExportNumberCancel", description );
                }

            } else {

                if ( document.hasValue("Description")) {
                    document.setValue("Description", description );
                }

            }
        }
    }

}
