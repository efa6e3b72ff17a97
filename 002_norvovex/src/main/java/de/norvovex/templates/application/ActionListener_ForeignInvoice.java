/*
 * Reacts to lifecycle and field-change events of a foreign invoice document. It fills defaults on
 * creation and recomputes totals from the linked invoice lines before saving. It refreshes project
 * assessment data when the status is anything but NO_INVOICE. sumPositions and updateProjects both
 * load every document linked in ForeignInvoiceLines, and with the receipt-of-goods module both
 * write DifferenceROGAmount and ForeignInvoiceStatus back onto the invoice. Changes to supplier,
 * either invoice date or payment period all go through setDueDate, and a currency change refreshes
 * Rate from the exchange service unless the rate was edited. validityChecking adds warnings and
 * errors about totals, duplicate descriptions and begin/end dates to the generic validator result.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.receiptOfGoods.ReceiptOfGoodsModule;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel2.constants.ForeignInvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/** 
 * ActionListener for the <code>ForeignInvoice</code> document type.
 * 
 * @see    de.norvovex.templates.application.DefaultActionListener
 */
public class ActionListener_ForeignInvoice extends DefaultActionListener {
    /**
     * Constructor.
     */
    public ActionListener_ForeignInvoice() {
        super();
    }

    /**
     * If a document of this type is newly created the
     * creation date and the current time are entered in
     * the fields <code>InvoiceDate</code> and <code>BookingDate</code>.
     * @see com.cyteto.v20.application.ExtendedActionListener#afterCreate(java.awt.event.ActionEvent, com.cyteto.v20.document.Document)
     */
    public void afterCreate(ActionEvent e, Document doc) throws Exception {
        // Employee is set only when Projectile reports a current user; otherwise the field is left
        // as it is. InvoiceStatus starts as NO_INVOICE.
        Application application = doc.getApplication();
        // set actual user
        Projectile projectile = application.
		getComponentOfType(Projectile.class);		
        Document locUser = projectile.getUser();
        if (locUser != null) {
            doc.setValue("Employee", new DocumentLink(locUser));
        }
        // set invoice date
        DateTime cal = new DateTime();
        doc.setValue("InvoiceDate", new Value(cal, Value.TYPE_DATE));
        if (doc.hasValue("BookingDate")) {
            doc.setValue("BookingDate", new Value(cal, Value.TYPE_DATE));
        }
        // set invoice status
        doc.setValue("InvoiceStatus", 
                new Value(InvoiceStatus.NO_INVOICE.toString()));
        // ForeignInvoiceStatus starts at DEFAULT, and only when hasValue reports that field.
        if (doc.hasValue("ForeignInvoiceStatus")) {
            doc.setValue("ForeignInvoiceStatus", 
                    new Value(ForeignInvoiceStatus.DEFAULT.toString()));
        }
    }

    /**
     * Before the first save the totals are always recomputed from the lines, and project
     * assessment data is also refreshed unless the status is NO_INVOICE; a null status counts as
     * NO_INVOICE. sumPositions runs first, then updateProjects rewrites the same receipt-of-goods
     * fields from the same lines.
     */
    public void beforeInsert(ActionEvent e, Document doc) throws Exception {
        String status = InvoiceStatus.NO_INVOICE.toString();
        if (!doc.getValue("InvoiceStatus").isNull()) {
            status = doc.stringValue("InvoiceStatus");
        }
        if (status.equals(InvoiceStatus.NO_INVOICE.toString())) {
            this.sumPositions(doc);
        } else {
            this.sumPositions(doc);
            this.updateProjects(doc);
        }
    }

    /**
     * Before an update only the line totals are recomputed; project data is refreshed after the
     * update in afterUpdate.
     */
    public void beforeUpdate(ActionEvent e, Document doc) throws Exception {
        String status = InvoiceStatus.NO_INVOICE.toString();
        if (!doc.getValue("InvoiceStatus").isNull()) {
            status = doc.stringValue("InvoiceStatus");
        }
if (status.equals(InvoiceStatus.NO_INVOICE.toString())) {
            this.sumPositions(doc);
        } else {
            this.sumPositions(doc);
        }
    }

    /**
     * Once an update is stored, projects referenced by the lines get new assessment data, but only
     * for a status other than NO_INVOICE; a null status counts as NO_INVOICE.
     */
    public void afterUpdate(ActionEvent e, Document doc) throws Exception {
        String status = InvoiceStatus.NO_INVOICE.toString();
        if (!doc.getValue("InvoiceStatus").isNull()) {
            status = doc.stringValue("InvoiceStatus");
        }
        if (!status.equals(InvoiceStatus.NO_INVOICE.toString())) {
            this.updateProjects(doc);
        }
    }

    /**
     * Fires when a supplier is selected to update due date.
     * @param e ActionEvent
     * @param doc Document
     * @throws Exception if there is a problem updating due date
     */
    public void onChange_Supplier(ActionEvent e, Document doc) 
            throws Exception {
        this.setDueDate(doc);
    }
    
    /**
     * Like the other three due-date handlers this calls setDueDate, which uses IncomingInvoiceDate
     * instead of InvoiceDate whenever the document has that field, so a change here then leaves
     * DateDue where it was.
     */
    public void onChange_InvoiceDate(ActionEvent e, Document doc) 
            throws Exception {
        this.setDueDate(doc);       
    }
    
    public void onChange_IncomingInvoiceDate(ActionEvent e, Document doc) 
            throws Exception {
        this.setDueDate(doc);       
    }
    
    public void onChange_PaymentPeriod(ActionEvent e, Document doc) 
            throws Exception {
        this.setDueDate(doc);       
    }
    
    /**
     * Refreshes Rate from the money exchange when the currency changes, unless Rate is found to
     * differ from the stored copy.
     */
    public void onChange_Currency(ActionEvent e, Document doc) throws Exception {
        Application application = doc.getApplication();
        Projectile projectile = application.getComponentOfType(
		Projectile.class);
        boolean changedByUser = false;
        Document oldDoc = null;
        // When getState() is not 0, a separate copy is reloaded from the datastore with
        // notifications off, so the reload fires no change events on the edited document; a failed
        // reload is only logged and the copy is compared as it stands.
        if (doc.getState() != 0) {
            oldDoc = new Document(doc, true, false);
            oldDoc.setNotifyOn(false);
            try {
                oldDoc.reload();
            } catch (DatastoreException ex) {
                application.log(ex);
            }
            if (oldDoc != null) {
                Value v1 = oldDoc.getValue("Rate");
                Value v2 = doc.getValue("Rate");
                // When compareTo called with 1 returns true for the stored and the edited Rate,
                // the rate is taken as changed by the user and is not overwritten.
                if (v1.compareTo((byte) 1, v2)) {
                    changedByUser = true;
                }
            }
        }
        if (!changedByUser && 
                doc.getValue("Currency").documentLinkValue() != null) {
            Currency foreignCurrency = projectile.getCurrencyByLink(
                    doc.getValue("Currency").documentLinkValue());
            if (foreignCurrency != null) {
                double convertRate = 0.00;
                String defCurrency = projectile.
                    getDefaultCurrency().getPrintConstant();
                String currency = foreignCurrency.getPrintConstant();
                MoneyExchange moneyExchange = projectile.getMoneyExchange();
                try {
                    // Converting 1.0 of the default currency into the foreign one at the current
                    // time gives the rate, e.g. a result of 1.08 means 1.08 foreign units per
                    // default unit. Without an exchange rate the exception is logged and Rate is
                    // written as 0.0.
                    convertRate = moneyExchange.convert(1.0, defCurrency, 
                            currency, new DateTime());
                } catch (NoExchangeRateException ex) {
                    application.log(ex);
                }
                if (foreignCurrency != null) {
                    doc.setValue("Rate", convertRate);
                }
            }
        }
    }

    /**
     * Checks whether all fields of this document are filled with valid
     * values.<BR><BR>
     *
     * After constraint checking the status of this document represents 
     * if this status is valid or not. Furthermore a field may be marked as 
     * invalid, if it contains any invalid value.<BR>
     * A document is valid if its status is 
     * <code>DocumentValidity.VALID</code> and it is invalid if it contains the 
     * status <code>DocumentValidity.ERROR</code> or a 
     * <code>DocumentValidity.WARNING</code>. 
     *
     * @param e the triggering <code>ActionEvent</code>
     * @param doc the current <code>Document</code>
     * @return <code>true</code> if the current document fulfils the
     *         constraints, otherwise <code>false</code>.
     */
    public boolean validityChecking(ActionEvent e, Document doc) {
        Application application = doc.getApplication();
        DocumentValidator documentValidator = new DocumentValidator();
        DocumentValidity validity = documentValidator.validate(doc);
        // the next call allows the acceptChange method to remove invalidation
        acceptChange(doc);
        // If the validator found nothing, the document's own validity becomes the starting point;
        // otherwise the document's validity is added to the validator's result.
        if (validity == null) {
            validity = doc.getValidity();
        } else {
            validity.add(doc.getValidity());                
        }
        String status = InvoiceStatus.NO_INVOICE.toString();
        if (!doc.getValue("InvoiceStatus").isNull()) {
            status = doc.stringValue("InvoiceStatus");
        }
        // For BILLED invoices the current InvoiceTotal must equal InvoiceTotals of the first
        // linked ForeignPayments document. With no payment the expected total stays 0.0, so a
        // billed invoice of 250.0 without a payment gets the warning. The comparison is exact on
        // doubles.
        if (status.equals(InvoiceStatus.BILLED.toString())) {
            double totalNow = doc.doubleValue("InvoiceTotal");
            double totalThen = 0.0d;
            ValueList collection = doc.collectionValue("ForeignPayments");
            if (collection.size() > 0) {
                Value v = new Value(collection.get(0).documentLinkValue());
                DocumentLink forePayLk = v.documentLinkValue();
                // Access control is turned off on the link before loading; load failures go to
                // handleException and leave totalThen at 0.0.
                forePayLk.setAccessControl(false);
                Document forePayDoc = null;
                try {
                    forePayDoc = application.getDocument(forePayLk);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (forePayDoc != null) {
                    totalThen = forePayDoc.doubleValue("InvoiceTotals");
                }
            }                
            if (totalNow != totalThen) {
                // A new DocumentValidity is created only when no earlier step produced one, so all
                // findings collect in the same object.
                if (validity == null) {
                    validity = new DocumentValidity(doc, 
                            (byte) 1, null);
                }
                validity.invalidateField("InvoiceTotal",
                        (byte) 1,
                        application.getCaption("Warning", 
                                "The total amounts of foreign invoice and " +
                                "foreign payment differ. This can be " +
                                "corrected by including foreign invoice " +
                                "again"));
            }
        }
        
        // check if supplier-description does already exist
        if (doc.getProperty("UseDuplexDescriptionSupplierWarning") != null && 
                doc.getProperty("UseDuplexDescriptionSupplierWarning")
                .booleanValue() && doc.hasValue("Supplier")) {
            // Searches other foreign invoices, told apart by a different Invoice value, with the
            // same Description and Supplier; any match warns on Description. It runs only when the
            // UseDuplexDescriptionSupplierWarning property is true and hasValue reports Supplier.
            Query query = Query.create(false, "ForeignInvoice");
            query.add(Query.exp("Invoice", "!=", doc.getValue("Invoice")));
            query.add(Query.exp("Description", "=", 
                    doc.getValue("Description")));
            query.add(Query.exp("Supplier", "=", doc.getValue("Supplier")));
            CollectionDocument result = application.performQuery(query);
            if (result.getDocumentCount() >= 1) {
                if (validity == null) {
                    validity = new DocumentValidity(doc, 
                            (byte) 1, null);
                }
                validity.invalidateField("Description",
                        (byte) 1,
                        application.getCaption("Warning", 
                                "Already assigned invoice number"));
            }
        }
                
        // Begin-date and End-date of the foreign invoice either have to be
        // set together or not be set at all
        if (doc.getValue("DateBegin") != null && 
                doc.getValue("DateEnd") != null) {
            DateTime dtBegin = null;
            DateTime dtEnd = null;
            
            // Exactly one of the two dates being set is an error on DateBegin, e.g. a begin date
            // with an empty end date.
            dtBegin = doc.dateValue("DateBegin");
            dtEnd = doc.dateValue("DateEnd");
            
            // dtBegin or dtEnd is not set
            if ((dtBegin != null && dtEnd == null) || 
                    (dtBegin == null && dtEnd != null)) {
                if (validity == null) {
                    validity = new DocumentValidity(doc, 
                            (byte) 2, null);
                }
                validity.invalidateField("DateBegin",
                        (byte) 2,
                        application.getCaption("Error", 
                                "If the begin of the foreign invoice is set, " +
                                "so has to be the end and vice versa"));            
            }
            // The Default ForeignInvoice template holds the CheckDateOrder property that switches
            // on the order check below.
            DocumentTemplate template = application.getTemplate(
                    "Default", "ForeignInvoice");

            // check that dates of values are in right order
            if (!doc.getValue("DateBegin").isNull() && 
                    !doc.getValue("DateEnd").isNull()) {
                // A begin later than the end is flagged only when CheckDateOrder is true; equal
                // dates pass because compare must return a positive value.
                if  (doc.dateTimeValue("DateBegin").
                        compare(doc.dateTimeValue("DateEnd")) > 0) {
                    if ((template.getProperty("CheckDateOrder") != null) &&
                            template.getProperty("CheckDateOrder").
                            booleanValue()) {    
                        if (validity == null) {
                            validity = new DocumentValidity(doc, 
                                    (byte) 2, null);
                        } else {
                            validity.add(doc.getValidity());
                        }
                        validity.invalidateField("DateBegin", 
                                (byte) 2, "Begin and End in wrong order");
                    }
                }
            }
        }
        
        // Any collected validity, even one holding only warnings, is stored on the document and
        // makes the check return false.
        if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * By this method a field can be marked again as valid, only if this
     * field had been invalidated by the <code>validityChecking</code> method.
     * If the complete document is valid then the document status is set
     * to <code>DocumentValidity.VALID</code>.
     *
     * @param doc   the current <code>Document</code>.
     * @return      <code>true</code> if the action can be executed,
     *              otherwise <code>false</code>.
     */
    protected boolean acceptChange(Document doc) {
        // The local validity starts as null and nothing assigns it, so this returns true and
        // leaves the document's validity unchanged; validityChecking calls it between the
        // validator run and merging the document's validity.
        DocumentValidity validity = null;
        // doesn't check!
        if (validity != null) {
            doc.setValidity(validity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Refreshes assessment data for the projects referenced by invoice lines and, with the
     * receipt-of-goods module, recomputes DifferenceROGAmount and ForeignInvoiceStatus from the
     * lines.
     */
    private void updateProjects(Document doc) {
        Application application = doc.getApplication();
        ValueList projects = new ValueListImpl(application);
        double diffAmountSum = 0.0d;
        boolean useRcptOfGoods = application.hasModule(
                ReceiptOfGoodsModule.MODULE_NAME);
        ForeignInvoiceStatus resultingROGStatus = null;
        ValueList posList = doc.collectionValue("ForeignInvoiceLines");
        for (int i = 0; i < posList.size(); i++) {
            Value v = new Value(posList.get(i).documentLinkValue());
            DocumentLink link = v.documentLinkValue();
            link.setAccessControl(false);
            Document document = null;
            try {
                // A line the user may not read is skipped without notice, while datastore errors
                // go to handleException; either way that line adds nothing.
                document = application.getDocument(link);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                // no access to invoice line
            }
            if (document != null) {
                // Lines without a Project add no entry to the project list.
                if (!document.getValue("Project").isNull()) {
                    projects.add(
                            document.getValue("Project"), (byte) 1);
                }
                if (useRcptOfGoods) {
                    // sum up difference
                    diffAmountSum += document.getValue("DifferenceROGAmount").
                            doubleValue();
                    try {
                        // The invoice gets the highest line status by ForeignInvoiceStatus
                        // ordering: if the lines rank first, third and second, the third wins. A
                        // status name that forName cannot resolve is logged and left out.
                        ForeignInvoiceStatus fiStatus = ForeignInvoiceStatus.
                                forName(document.stringValue("ForeignInvoiceStatus"));
                        if (resultingROGStatus == null) {
                            resultingROGStatus = fiStatus;
                        } else {
                            if (resultingROGStatus.compareTo(fiStatus) < 0) {
                                resultingROGStatus = fiStatus;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        application.log(e);
                    }
                }
            }
        }
        // update assessment data for each project
        for (int i = 0; i < projects.size(); i++) {
            DocumentLink projectLink = projects.get(i).documentLinkValue();
            try {
                // Each project is updated separately; a failure is logged and the remaining
                // projects are still processed.
                Project.updateAssessmentData(projectLink, application);
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (ApplicationException ex) {
                application.log(ex);
            }
        }
        if (useRcptOfGoods) {
            Value positionDiff = new Value(diffAmountSum);
            // The summed difference is rounded to six decimals, and with no resolvable line status
            // the invoice falls back to DEFAULT.
            positionDiff.round(6);
            // update ROGAmount and ForeignInvoiceStatus
            if (resultingROGStatus == null) {
                resultingROGStatus = ForeignInvoiceStatus.DEFAULT;
            }
            // DifferenceROGAmount is set through its existing Value object, while the status
            // receives a new Value.
            doc.getValue("DifferenceROGAmount").setValue(positionDiff.doubleValue());
            doc.setValue("ForeignInvoiceStatus", 
                    new Value(resultingROGStatus.toString()));
        }
    }

    /**
     * Sums AmountInternal into InvoiceAmount and AmountExternal into InvoiceTotal over every line
     * that loads, e.g. external amounts 120.5 and 79.5 give an InvoiceTotal of 200.0; with no
     * lines both totals become 0.0. With the receipt-of-goods module it derives the difference and
     * status the same way as updateProjects.
     */
    private void sumPositions(Document doc) {
        Application application = doc.getApplication();
        double amountIntSum = 0.0d;
        double amountExtSum = 0.0d;
        double diffAmountSum = 0.0d;
        boolean useRcptOfGoods = application.hasModule(
                ReceiptOfGoodsModule.MODULE_NAME);
        ForeignInvoiceStatus resultingROGStatus = null;
        ValueList posList = doc.collectionValue("ForeignInvoiceLines");
        for (int i = 0; i < posList.size(); i++) {
            Value v = new Value(posList.get(i).documentLinkValue());
            DocumentLink link = v.documentLinkValue();
            link.setAccessControl(false);
            Document document = null;
            try {
                document = application.getDocument(link);
            } catch (DatastoreException ex) {
                // Unlike updateProjects, an access error here also goes through handleException;
                // the line is then left out of all sums.
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
            if (document != null) {
                double amountInt = 
                        document.getValue("AmountInternal").doubleValue();
                amountIntSum += amountInt;
                double amountExt = 
                        document.getValue("AmountExternal").doubleValue();
                amountExtSum += amountExt;
                if (useRcptOfGoods) {
                    // sum up difference
                    diffAmountSum += document.getValue("DifferenceROGAmount").
                            doubleValue();
                    try {
                        ForeignInvoiceStatus fiStatus = ForeignInvoiceStatus.
                                forName(document.stringValue("ForeignInvoiceStatus"));
                        if (resultingROGStatus == null) {
                            resultingROGStatus = fiStatus;
                        } else {
                            if (resultingROGStatus.compareTo(fiStatus) < 0) {
                                resultingROGStatus = fiStatus;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        application.log(e);
                    }
                }
            }
        }

        // update internal amount
        Value v = new Value(amountIntSum);
        // The sums are stored rounded to six decimals.
        v.round(6);
        doc.getValue("InvoiceAmount").setValue(v.doubleValue());

        // update external amount
        v = new Value(amountExtSum);
        v.round(6);
        doc.getValue("InvoiceTotal").setValue(v.doubleValue());
        
        if (useRcptOfGoods) {
            // update difference
            v = new Value(diffAmountSum);
            v.round(6);
            // update ROGAmount and ForeignInvoiceStatus
            if (resultingROGStatus == null) {
                resultingROGStatus = ForeignInvoiceStatus.DEFAULT;
            }
            doc.getValue("DifferenceROGAmount").setValue(v.doubleValue());
            doc.setValue("ForeignInvoiceStatus", 
                    new Value(resultingROGStatus.toString()));
        }
    }

    /**
     * Sets DateDue to the base date plus the payment period in days, and only when the document
     * has a DateDue field and the base date is not null.
     */
    private void setDueDate(Document doc) {
        Application application = doc.getApplication();
        if (doc.hasValue("DateDue")) {
            String dateField = "InvoiceDate";
            // IncomingInvoiceDate, when the document type has it, takes precedence over
            // InvoiceDate as the base date.
            if (doc.hasValue("IncomingInvoiceDate")) {
                dateField = "IncomingInvoiceDate";  
            }
            
            if (!doc.getValue(dateField).isNull()) {
                // has invoice date
                DateTime date = doc.dateTimeValue(dateField);
                int paymentPeriod = 0;
                // The document's own PaymentPeriod field wins whenever it exists, even when empty,
                // in which case the period is 0 and DateDue equals the base date; the supplier's
                // PaymentPeriod is read only when the document has no such field.
                if (doc.hasValue("PaymentPeriod")) {
                    if (!doc.getValue("PaymentPeriod").isNull()) {
                        paymentPeriod = doc.intValue("PaymentPeriod");
                    }
                } else {
                    if (!doc.getValue("Supplier").isNull()) {
                        try {
                            // A datastore error while reading the supplier is logged and an access
                            // error is ignored; in both cases the period stays 0.
                            Document supplierDoc = 
                                    doc.followLink("Supplier", false);
                            if (supplierDoc != null &&
                                    !supplierDoc.getValue("PaymentPeriod")
                                    .isNull()) {
                                paymentPeriod = 
                                        supplierDoc.intValue("PaymentPeriod");
                            }
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (AccessException ex) {
                            // no access to supplier
                        }
                    }
                }      
                DateTime c = new DateTime(date);
                // Example: base date March 1 and period 30 give a due date of March 31.
                c.add(Calendar.DATE, paymentPeriod);
                doc.setValue("DateDue", c);
            }
        }
    }
}
