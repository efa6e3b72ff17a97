/*
 * Turns contract documents into invoices and payment plans by splitting the span from DateBegin to
 * DateEnd into periods named by the Period field (Daily, Weekly, Monthly, Quartal, Halfyearly,
 * Yearly). createInvoice checks dates and status, then uses getInvoiceCount and calculatePeriods
 * to choose which periods to bill. For each one it saves an InvoiceHeader, links it into the
 * contract's Invoices list and passes it to createPositions. createPositions adds InvoiceLine
 * documents, prorated by calculatePercentage when the contract has no positions.
 * calculatePeriodStart supplies every period date, and the payment-plan methods create or refresh
 * PaymentPlan documents per period before recalculating the contract's plan-sum figures.
 */
package de.norvovex.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Instances only wrap a contract document. Apart from checkInvoiceIsCreatable, every operation is
 * a static method that takes the contract document as a parameter, so calls share no state beyond
 * the documents they read and save.
 */
public class Contract {

    /**
     * Field name of the contract status. createInvoice also reads this field's
     * InvoicesForActiveContractsOnly property to decide whether only accepted contracts may be
     * billed.
     */
    public static final String CONTRACT_STATUS = "ContractStatus";
    /**
     * Figure fields that refreshContractSum recalculates. Both must exist on the contract, or
     * neither is recalculated.
     */
    public static final String PAYMENT_PLAN_SUM = "PaymentPlanSum";
    public static final String PAYMENT_PLAN_SUM_GROSS = "PaymentPlanSumGross";

    /**
     * Values of the contract's PaymentMode field. createAndUpdatePaymentPlans acts only on
     * Periodic, and createFinalPaymentPlan gives its plan the Milestone mode.
     */
    public static final String CONTRACT_TYPE_PERIODIC = "Periodic";
    public static final String CONTRACT_TYPE_MILESTONE = "Milestone";
    public static final String CONTRACT_TYPE_PLAN = "Plan";

    /**
     * Contract document wrapped by this instance, set once by the constructor.
     */
    protected Document contract;

    public Contract(Document contract) {
        this.contract = contract;
    }

    // static methods

    public static void createInvoice(Document contract, boolean all, boolean createFutureInvoices, View view) {
        // Bills either just the next period or, when all is set, every remaining period up to
        // calculatePeriods. createFutureInvoices also lets periods whose invoice date lies after
        // today be billed. Missing dates are reported in a dialog when a view is given and in the
        // application log otherwise. A status rejection shows a dialog only when the view displays
        // a Contract and is silent otherwise.
        Application application = contract.getApplication();

        Projectile projekt = application.getComponentOfType(Projectile.class);

        Document user = projekt.getUser();

        // Both dates are required because calculatePeriods and calculatePeriodStart read them, so
        // the method stops before creating anything.
        if(contract.getValue("DateBegin") == null || contract.getValue("DateBegin").isNull()) {
            String message = application.getCaption("Error", "Start date of contract has to set");
            if(view != null) {
                view.showDialog(new ViewDialog((byte) 2, message, null));
            } else {
                application.log(message);
            }
            return;
        }

        if(contract.getValue("DateEnd") == null || contract.getValue("DateEnd").isNull()) {
            String message = application.getCaption("Error", "End date of contract has to set");
            if(view != null) {
                view.showDialog(new ViewDialog((byte) 2, message, null));
            } else {
                application.log(message);
            }
            return;
        }

        int invoiceCount = 0;
        int periodsMax = 0;

        // The status gate applies only when the contract has a status field and its
        // InvoicesForActiveContractsOnly property is true. An empty status is treated as
        // NO_CONTRACT and is therefore rejected.
        if(contract.hasValue(CONTRACT_STATUS)) {

            Value invoicesForActiveContractsOnly = contract.getProperty(CONTRACT_STATUS, "InvoicesForActiveContractsOnly");

            if(invoicesForActiveContractsOnly != null && !invoicesForActiveContractsOnly.isNull() && invoicesForActiveContractsOnly.booleanValue()) {
                String contractStatus = ContractStatus.NO_CONTRACT.toString();

                if(!contract.getValue(CONTRACT_STATUS).isNull()) {
                    contractStatus = contract.stringValue(CONTRACT_STATUS);
                }

                if(!contractStatus.equals(ContractStatus.ACCEPTED.toString())) {
                    if(view != null && view.getDocument() != null && view.getDocument().getType().equals("Contract")) {
                        String message = application.getCaption("Error", "Invoice creation only possible for accepted contracts");
                        view.showDialog(new ViewDialog((byte) 2, message, null));
                    }
                    return;
                }
            }
        }

        // addiere zum ermittelten Rechnungswert einen Zeitraum
        // wenn Rechnungswert leer dann gilt DateBegin
        invoiceCount = getInvoiceCount(contract);
        // Example with 3 periods and 2 invoices counted: both modes give bound 3, so only period
        // index 2 is billed because the loop starts at the count. With 3 of 3 counted and all
        // unset, the bound falls back to 1 and the loop runs zero times. With zero periods and
        // zero invoices, the bound 1 still runs the loop once.
        periodsMax = 1;
        int maxPeriods = calculatePeriods(contract);

        if(all) {
            periodsMax = maxPeriods;
        } else if(invoiceCount < maxPeriods) {
            periodsMax = invoiceCount + 1;
        }

        // When the Invoices field of the Contract template carries PresetToday, invoice dates use
        // the current time instead of a computed period date.
        boolean presetWithToday = false;
        DocumentTemplate contractTemplate = application.getTemplate("Contract");
        Value presetProperty = contractTemplate.getField("Invoices").getProperty("PresetToday");
        if(presetProperty != null && presetProperty.booleanValue()) {
            presetWithToday = true;
        }

        // Holds at most the contract's single Project. A contract without a project gets no
        // invoices because the inner loop has nothing to iterate.
        ValueList projects = new ValueListImpl();
        if(!contract.getValue("Project").isNull()) {
            projects.add(contract.getValue("Project"));
        }

        DateTime today = application.getLocalTime().now();
        today.setMidnight(false);

        // s is only a counter: each pass recomputes the period from getInvoiceCount. The count
        // grows because the previous pass linked its new invoice into the contract's Invoices
        // list, so that link and the contract save must happen before the next pass.
        for(int s = invoiceCount ; s < periodsMax ; s++) {
            for(int pro = 0 ; pro < projects.size() ; pro++) {
                Value project = projects.get(pro);

                Document invoiceHeader = application.createDocument("InvoiceHeader");

                DateTime invoiceDate = null;

                DateTime begin = null;
                DateTime end = null;

                try {
                    Value desc = contract.getValue("Description");
                    Value tax = contract.getValue("ValueAddedTax");

                    // When PeriodBegin is false, invoices are dated at the period end.
                    // PeriodMiddle, when that field exists, moves the date into the period instead
                    // (see calculatePeriodStart).
                    boolean periodEnd = !contract.booleanValue("PeriodBegin");
                    boolean periodMiddle = false;
                    if(contract.hasValue("PeriodMiddle")) {
                        periodMiddle = contract.booleanValue("PeriodMiddle");
                    }

                    if (presetWithToday) {
                        invoiceDate = application.getLocalTime().now();
                    } else {
                        invoiceDate = calculatePeriodStart(contract, getInvoiceCount(contract), periodEnd, periodMiddle);
                    }

                    // A non-empty InvoiceBegin overrides both the preset and the computed date for
                    // every invoice of this call.
                    if(contract.hasValue("InvoiceBegin")) {
                        if(!contract.getValue("InvoiceBegin").isNull()) {
                            invoiceDate = contract.dateValue("InvoiceBegin");
                        }
                    }

                    // Periods whose invoice date is after today are skipped unless
                    // createFutureInvoices is set. A skipped pass links nothing, so the next pass
                    // sees the same invoice count.
                    if(createFutureInvoices || invoiceDate.compare(today) <= 0) {

                        // Abrechnungszeitraum tm immer auf Anfang setzen
                        begin = calculatePeriodStart(contract, getInvoiceCount(contract), false, false);
                        // Example: Monthly from Jan 1 with no invoices gives begin Jan 1, and end
                        // Feb 1 minus one day, which is Jan 31. Both dates are capped at DateEnd,
                        // so a final short period ends on DateEnd.
                        end = calculatePeriodStart(contract, getInvoiceCount(contract), true, false);

                        // The contract description is copied only when neither description
                        // property of the InvoiceHeader asks for the description to be produced
                        // automatically.
                        Value autoNumberOnInclude = invoiceHeader.getProperty("Description", "AutoNumberOnInclude");
                        Value generateDescriptionOnBilling = invoiceHeader.getProperty("Description", "GenerateDescriptionOnBilling");

                        if((autoNumberOnInclude == null || !autoNumberOnInclude.booleanValue() ) &&
                           (generateDescriptionOnBilling == null || !generateDescriptionOnBilling.booleanValue())) {
                            invoiceHeader.setValue("Description", desc);
                        }

                        invoiceHeader.setValue("Project", project);
                        invoiceHeader.setValue("ValueAddedTax", tax);
                        invoiceHeader.setValue("BillingPeriod", new Value("Service"));
                        invoiceHeader.setValue("InvoiceDate", new Value(invoiceDate));
                        invoiceHeader.setValue("DateBegin", new Value(begin));
                        invoiceHeader.setValue("DateEnd", new Value(end));

                        // With UseContractOwnerForInvoice set, the employee becomes the contract
                        // owner, remapped through the DirectoryService. The reassigned user stays
                        // in effect for the remaining passes of the loop.
                        if((contract.getProperty("UseContractOwnerForInvoice") != null) && contract.getProperty("UseContractOwnerForInvoice").booleanValue()) {
                            DirectoryService ds = application.
                                getComponentOfType(DirectoryService.class);

                            user = ds.remapUser(application.getAccessManager().getUserById(application.getClientId(),
                                                                                           contract.getAccessRights().getOwner()));
                        }

                        if(user != null) {
                            invoiceHeader.setValue("Employee", new DocumentLink(user));
                        }

                        // Contract and FromContract are set only when the InvoiceHeader type has
                        // those fields.
                        if(invoiceHeader.hasValue("Contract")) {
                            if(contract != null) {
                                invoiceHeader.setValue("Contract", new DocumentLink(contract));

                                if(invoiceHeader.hasValue("FromContract")) {
                                    invoiceHeader.setValue("FromContract", true);
                                }
                            }
                        }

                        // IDS interface
                        Value iDSInvoice = invoiceHeader.getProperty("IDSInvoice");
                        // With the IDSInvoice property, the header gets the customer's first
                        // matching Address of type Fakturaanschrift as its invoice address. When
                        // the header also has a CostCenter field, it gets a fixed cost center and
                        // an invoice date on the first of next month.
                        if (iDSInvoice != null && iDSInvoice.booleanValue()) {

                            CollectionDocument cd = new CollectionDocument(application);

                            if(contract.hasValue("Customer")) {
                                if(J.notNull(contract.getValue("Customer"))) {
                                    Value customer = contract.getValue("Customer");
                                    Query q = new Query();
                                    q.setDocumentType("Address");
                                    q.add(Query.exp("Customer", "=", customer));
                                    q.add(Query.exp("AddressType", "=", new Value("Fakturaanschrift")));
                                    cd = application.perform(q);

                                    if (cd.getDocumentCount() > 0) {
                                        invoiceHeader.setValue("InvoiceAddress", cd.getDocumentLink(0));
                                    }
                                }
                            }

                            if(invoiceHeader.hasValue("CostCenter")) {
                                invoiceHeader.setValue("CostCenter", "00000060");
                                DateTime myDate = new DateTime();
                                Calendar myCalendar = myDate.getCalendar();
                                // Calendar months are zero-based, so December is 11; it wraps to
                                // -1 and the year is incremented, giving January 1 of the next
                                // year. Example: from March (2), the date becomes April 1 of the
                                // same year.
                                int currentMonth = myDate.get(Calendar.MONTH);
                                int year = myDate.get(Calendar.YEAR);
                                if(currentMonth >= 11) {
                                    currentMonth = -1;
                                    year++;
                                }

                                myCalendar.set(Calendar.MONTH, currentMonth + 1);
                                myCalendar.set(Calendar.YEAR, year);

                                myDate.set(Calendar.MONTH, currentMonth + 1);
                                myDate.set(Calendar.YEAR, year);
                                myDate.set(Calendar.DAY_OF_MONTH, 1);

                                // This replaces the InvoiceDate set above, but the local
                                // invoiceDate later passed to createPositions keeps its earlier
                                // value.
                                invoiceHeader.setValue("InvoiceDate", myDate);
                            }
                        }

                        if(contract.hasValue("InvoiceType") && !contract.getValue("InvoiceType").isNull() && invoiceHeader.hasValue("InvoiceType")) {
                            invoiceHeader.setValue("InvoiceType", contract.getValue("InvoiceType"));
                        }

                        if(contract.hasValue("Currency") && !contract.getValue("Currency").isNull() && invoiceHeader.hasValue("Currency")) {
                            invoiceHeader.setValue("Currency", contract.getValue("Currency"));
                        }

                        if(contract.hasValue("Rate") && !contract.getValue("Rate").isNull() && invoiceHeader.hasValue("Rate")) {
                            invoiceHeader.setValue("Rate", contract.getValue("Rate"));
                        }

                        if(contract.hasValue("Confirmations")) {
                            ValueList confs = contract.collectionValue("Confirmations");
                            if(confs.size() > 0) {
                                invoiceHeader.setValue("ConfirmationHeader", confs.get(0));
                            }
                        }

                        // The header is saved before it is linked into the contract. A failure
                        // while linking or saving the contract is reported on its own and does not
                        // undo the saved header.
                        invoiceHeader.save(true);

                        try {
                            contract.getValue("Invoices").collectionValue().add(new Value(new DocumentLink(invoiceHeader)));
                            contract.save(true, false);
                        } catch(DatastoreException ex) {
                            application.handleException(ex);
                        } catch(ApplicationException ex) {
                            application.handleException(ex);
                        }
                    }

                } catch(DataNotFoundException ex) {
                } catch(DatastoreException ex) {
                    application.handleException(ex);
                } catch(ApplicationException ex) {
                    application.handleException(ex);
                }

                // Lines are added only when the header reports state 1. They receive the local
                // invoiceDate, which createPositions uses for currency conversion.
                if(invoiceHeader != null && invoiceHeader.getState() == 1) {
                    createPositions(contract, invoiceHeader, invoiceDate);
                }
            }

        }
    }

    /**
     * Counts the whole or partial periods between DateBegin and DateEnd by stepping a date forward
     * until it reaches DateEnd. Example: Monthly from Jan 1 to Mar 31 steps to Feb 1, Mar 1 and
     * Apr 1, giving 3. An empty DateEnd, an end not after the begin, or an unknown Period value
     * gives 0.
     */
    public static int calculatePeriods(Document contract) {
        Value period = contract.getValue("Period");
        DateTime begin = contract.dateValue("DateBegin");

        DateTime end = null;
        if(!contract.getValue("DateEnd").isNull()) {
            end = contract.dateValue("DateEnd");
        }

        DateTime rangeDate = begin;
        int periods = 0;

        if(end != null) {
            while(rangeDate.compare(end) < 0) {
                if(period.compareTo((byte) 0, new Value("Daily"))) {
                    rangeDate.add(Calendar.DAY_OF_YEAR, 1);
                } else if(period.compareTo((byte) 0, new Value("Weekly"))) {
                    rangeDate.add(Calendar.DAY_OF_YEAR, 7);
                } else if(period.compareTo((byte) 0, new Value("Monthly"))) {
                    rangeDate.add(Calendar.MONTH, 1);
                } else if(period.compareTo((byte) 0, new Value("Quartal"))) {
                    rangeDate.add(Calendar.MONTH, 3);
                } else if(period.compareTo((byte) 0, new Value("Halfyearly"))) {
                    rangeDate.add(Calendar.MONTH, 6);
                } else if(period.compareTo((byte) 0, new Value("Yearly"))) {
                    rangeDate.add(Calendar.YEAR, 1);
                } else {
                    break;
                }

                periods++;
            }
        }

        return periods;
    }

    /**
     * Identify the period start dates
     * @param takePeriodEnd false = look at the beginning, true = look at the end of a period
     * @return the date of the current invoice
     */
    protected static DateTime calculatePeriodStart(Document contract, int periodsCreated, boolean takePeriodEnd, boolean takePeriodMiddle) {
        // Adds periodsCreated whole periods to DateBegin. takePeriodEnd adds one more period and
        // steps back a day to give that period's last day, and takePeriodMiddle replaces the step
        // back with a move into the period. Each Period value has its own if, so an unrecognised
        // value leaves DateBegin unchanged. The result is capped at DateEnd, which must therefore
        // be set.
        Value period = contract.getValue("Period");
        DateTime begin = contract.dateValue("DateBegin");
        DateTime end = contract.dateValue("DateEnd");

        DateTime rangeDate = begin;

        // Example: Monthly from Jan 1 with periodsCreated 0 and takePeriodEnd gives Feb 1 minus
        // one day, which is Jan 31. Daily has no step back, so its end is the following day.
        if(takePeriodEnd) {
            periodsCreated++;
        }

        if(period.compareTo((byte) 0, new Value("Daily"))) {
            rangeDate.add(Calendar.DAY_OF_YEAR, 1 * periodsCreated);
        }

        if(period.compareTo((byte) 0, new Value("Weekly"))) {
            rangeDate.add(Calendar.DAY_OF_YEAR, 7 * periodsCreated);

            // take the date at the middle or end of the period
            if(takePeriodMiddle) {
                // Example with takePeriodEnd: from Mon Jan 1, one week on is Jan 8, and minus 4
                // days gives Jan 4.
                rangeDate.add(Calendar.DAY_OF_YEAR, -4);
            } else if(takePeriodEnd) {
                rangeDate.add(Calendar.DAY_OF_YEAR, -1);
            }
        }

        if(period.compareTo((byte) 0, new Value("Monthly"))) {
            rangeDate.add(Calendar.MONTH, 1 * periodsCreated);

            // take the date at the middle or end of the period
            if(takePeriodMiddle) {
                // With takePeriodEnd, the month added above is taken back, so the date is the 15th
                // of the period's own month, e.g. Jan 15 for a period starting Jan 1.
                rangeDate.add(Calendar.MONTH, -1);
                rangeDate.set(Calendar.DAY_OF_MONTH, 15);
            } else if(takePeriodEnd) {
                rangeDate.add(Calendar.DAY_OF_YEAR, -1);
            }

        }

        if(period.compareTo((byte) 0, new Value("Quartal"))) {
            rangeDate.add(Calendar.MONTH, 3 * periodsCreated);

            // take the date at the middle or end of the period
            if(takePeriodMiddle) {
                // Example with takePeriodEnd from Jan 1: Apr 1 becomes Apr 15 and then Feb 15, in
                // the middle month of the quarter.
                rangeDate.set(Calendar.DAY_OF_MONTH, 15);
                rangeDate.add(Calendar.MONTH, -2);
            } else if(takePeriodEnd) {
                rangeDate.add(Calendar.DAY_OF_YEAR, -1);
            }

        }

        if(period.compareTo((byte) 0, new Value("Halfyearly"))) {
            rangeDate.add(Calendar.MONTH, 6 * periodsCreated);

            // take the date at the middle or end of the period
            if(takePeriodMiddle) {
                // Example with takePeriodEnd from Jan 1: Jul 1 minus 4 months is Mar 1.
                rangeDate.add(Calendar.MONTH, -4);
            } else if(takePeriodEnd) {
                rangeDate.add(Calendar.DAY_OF_YEAR, -1);
            }
        }

        if(period.compareTo((byte) 0, new Value("Yearly"))) {
            rangeDate.add(Calendar.YEAR, 1 * periodsCreated);

            // take the date at the middle or end of the period
            if(takePeriodMiddle) {
                // Example with takePeriodEnd from Jan 1: Jan 1 of next year minus 7 months is Jun
                // 1.
                rangeDate.add(Calendar.MONTH, -7);
            } else if(takePeriodEnd) {
                rangeDate.add(Calendar.DAY_OF_YEAR, -1);
            }
        }

        if(rangeDate.compare(end) > 0) {
            rangeDate = new DateTime(end);
        }

        return rangeDate;
    }

    /**
     * Returns the 1-based position, in date order, of the latest linked invoice that is not
     * cancelled. Cancelled invoices at the end therefore free their periods for rebilling, while
     * earlier cancelled ones still count. Example: D1 open, D2 cancelled, D3 open gives 3; D1
     * open, D2 cancelled gives 1; no linked invoices gives 0.
     */
    protected static int getInvoiceCount(Document contract) {
        int invoiceCount = 0;

        Application application = contract.getApplication();
        ValueList invoices = contract.collectionValue("Invoices");

        SortedMap<DateTime, String> invoiceDateMap = new TreeMap<DateTime, String>();

        for(int c = 0 ; c < invoices.size() ; c++) {
            try {
                Value v = invoices.get(c);

                if(v != null && !v.isNull()) {
                    DocumentLink il = v.documentLinkValue();
                    il.setAccessControl(false);
                    Document invoice = application.getDocument(il);

                    if(invoice != null) {

                        String status = InvoiceStatus.NO_INVOICE.toString();

                        if(!invoice.getValue("InvoiceStatus").isNull()) {
                            status = invoice.stringValue("InvoiceStatus");
                        }

                        // Each invoice is keyed by DateBegin, or by InvoiceDate when DateBegin is
                        // empty. Invoices sharing a key collapse into one entry holding the status
                        // of the one read last, and an empty status counts as NO_INVOICE.
                        DateTime begin = invoice.dateValue("InvoiceDate");

                        if(!invoice.getValue("DateBegin").isNull()) {
                            begin = invoice.dateValue("DateBegin");
                        }

                        invoiceDateMap.put(begin, status);
                    }
                }
            } catch(Exception ex) {
                // An invoice that fails to load is logged and left out of the map, which can lower
                // the count.
                application.log(ex);
            }
        }

        int index = 0;
        String status = null;

        for(DateTime date : invoiceDateMap.keySet()) {
            status = invoiceDateMap.get(date);

            if(!status.equals(InvoiceStatus.CANCELLED.toString())) {
                invoiceCount = index + 1;
            }

            index++;
        }
        return invoiceCount;
    }

    /**
     * Gives the share of a full period that the invoice covers, used to scale the contract Amount.
     * Both spans are measured with daysTill from the header's DateBegin, so an uncapped period
     * from createInvoice gives 1.0. Example: a Monthly header from Jan 1 to Jan 15, capped by
     * DateEnd, compared with Jan 1 to Jan 31 gives roughly 0.47. Without a Period it returns 0, so
     * the prorated amount is 0.
     */
    public static double calculatePercentage(Document invoiceHeader, Document contract) {
        double result = 1;

        Value period = null;

        if(contract.getValue("Period") != null && !contract.getValue("Period").isNull()) {
            period = contract.getValue("Period");
        } else {
            return 0d;
        }

        // build difference between invoice date and last period
        long daysInLastPeriod = 0;
        DateTime startOfPeriod = new DateTime(invoiceHeader.dateValue("DateBegin"));
        DateTime endOfPeriod = new DateTime(invoiceHeader.dateValue("DateEnd"));

        daysInLastPeriod = startOfPeriod.daysTill(endOfPeriod);

        // A negative span, where DateEnd lies before DateBegin, counts as zero.
        if(daysInLastPeriod < 0) {
            daysInLastPeriod = 0;
        }

        // calculate days of period
        long numberOfDays = 0;
        DateTime start = null;
        DateTime end = null;

        // Daily and Weekly use fixed spans of 1 and 6, matching the header ranges
        // calculatePeriodStart gives them (the next day, and the seventh day of the week). The
        // other periods rebuild the full period end from the header's start.
        if(period.compareTo((byte) 0, new Value("Daily"))) {
            numberOfDays = 1;
        } else if(period.compareTo((byte) 0, new Value("Weekly"))) {
            numberOfDays = 6;
        } else {
            if(invoiceHeader.getValue("DateBegin") != null && !invoiceHeader.getValue("DateBegin").isNull()) {
                start = new DateTime(invoiceHeader.dateValue("DateBegin"));
                end = new DateTime(invoiceHeader.dateValue("DateBegin"));

                if(period.compareTo((byte) 0, new Value("Monthly"))) {
                    end.add(Calendar.MONTH, 1);
                    end.add(Calendar.DAY_OF_YEAR, -1);
                }

                if(period.compareTo((byte) 0, new Value("Quartal"))) {
                    end.add(Calendar.MONTH, 3);
                    end.add(Calendar.DAY_OF_YEAR, -1);
                }

                if(period.compareTo((byte) 0, new Value("Halfyearly"))) {
                    end.add(Calendar.MONTH, 6);
                    end.add(Calendar.DAY_OF_YEAR, -1);
                }

                if(period.compareTo((byte) 0, new Value("Yearly"))) {
                    end.add(Calendar.YEAR, 1);
                    end.add(Calendar.DAY_OF_YEAR, -1);
                }
            }
        }

        // When numberOfDays stays 0, for example with an unrecognised Period, the double division
        // below yields Infinity or NaN instead of throwing.
        if(start != null && end != null) {
            numberOfDays = start.daysTill(end);

            if(numberOfDays < 0) {
                numberOfDays = 0;
            }
        }

        result = daysInLastPeriod / (double)numberOfDays;

        return result;
    }

    /**
     * Contracts with positions get one InvoiceLine per position carrying that position's amounts.
     * Otherwise a single line is created for the contract Amount scaled by calculatePercentage.
     * Every line links to invoiceHeader and records its origin in Source. A failure on one
     * position skips only that position, and a missing document or denied access is dropped
     * without any report.
     */
    public static void createPositions(Document contract, Document invoiceHeader, DateTime invoiceDate) {
        Application application = contract.getApplication();
        Projectile projekt = application.getComponentOfType(Projectile.class);


        if(contract.hasValue("Positions") && contract.collectionValue("Positions").size() != 0) {
            ValueList positions = contract.collectionValue("Positions");

            CostManager costManager = CostManager.getInstance();

            for(int i = 0 ; i < positions.size() ; i++) {
                try {

                    DocumentLink positionLink = positions.get(i).documentLinkValue();
                    positionLink.setAccessControl(false);

                    Document position = application.getDocument(positionLink);

                    Document invoiceLine = application.createDocument("InvoiceLine");
                    DocumentLink invoiceLink = new DocumentLink(invoiceHeader);
                    invoiceLine.setValue("Invoice", invoiceLink);
                    invoiceLine.setValue("Description", position.getValue("Description"));
                    // The position's Amount goes into the line's Hours field.
                    invoiceLine.setValue("Hours", position.getValue("Amount"));
                    invoiceLine.setValue("AmountInternal", position.getValue("AmountInternal"));
                    invoiceLine.setValue("AmountExternal", position.getValue("AmountExternal"));

                    if (invoiceLine.hasValue("AmountExternalOriginal2")) {
                        invoiceLine.setValue("AmountExternalOriginal2", position.getValue("AmountExternal"));
                    }

                    // Every copied line gets the project cost document from CostManager.
                    invoiceLine.getValue("Cost").setValue(new DocumentLink(costManager.getProjectCost(application)));

                    invoiceLine.getValue("Source").setValue(positionLink);

                    if(invoiceLine.hasValue("ActivePosition")) {
                        invoiceLine.setValue("ActivePosition", true);
                    }

                    invoiceLine.save(true);
                } catch(DataNotFoundException ex) {
                } catch (AccessException ex) {
                } catch(DatastoreException ex) {
                    application.handleException(ex);
                } catch(ApplicationException ex) {
                    application.handleException(ex);
                }
            }
        } else {
            try {
                Document invoiceLine = application.createDocument("InvoiceLine");
                DocumentLink invoiceLink = new DocumentLink(invoiceHeader);
                invoiceLine.setValue("Invoice", invoiceLink);

                Value desc = contract.getValue("Description");

                // DescriptionBill takes priority over Description when it is filled. InvoiceText
                // takes priority over both when its UseDescriptionInvoice property is true, and
                // that property is read with a default of 0 when absent.
                if(contract.hasValue("DescriptionBill") && !contract.getValue("DescriptionBill").isNull()) {
                    desc = contract.getValue("DescriptionBill");
                }

                double factor = calculatePercentage(invoiceHeader, contract);

                // Example: Amount 1200 with factor 0.5 gives 600, which is written to both the
                // internal and external amounts.
                double amount = contract.doubleValue("Amount") * factor;

                // UseDescriptionInvoice
                if(contract.hasValue("InvoiceText") && J.notNull(contract.getValue("InvoiceText"))
                   && contract.getProperty("InvoiceText", "UseDescriptionInvoice", new Value("0")).booleanValue()) {
                    invoiceLine.setValue("Description", contract.getValue("InvoiceText"));
                } else {
                    invoiceLine.setValue("Description", desc);
                }

                if(contract.hasValue("Project") && !contract.getValue("Project").isNull()) {
                    try {
                        // The project's cost center is copied when available. A failure to load
                        // the project is only logged, and the line is still saved.
                        Document project = contract.followLink("Project",false);
                        if(project.hasValue("CostCenter") && !project.getValue("CostCenter").isNull()) {
                            invoiceLine.setValue("CostCenter", project.getValue("CostCenter"));
                        }
                    } catch(Exception ex) {
                        application.log(ex);
                    }
                }

                // The single line always counts as one unit.
                invoiceLine.setValue("Hours", "1");

                invoiceLine.setValue("AmountInternal", amount);
                invoiceLine.setValue("AmountExternal", amount);

                if (invoiceLine.hasValue("AmountExternalOriginal2")) {
                    invoiceLine.setValue("AmountExternalOriginal2", amount);
                }

                if (invoiceLine.hasValue("AmountExternal2")) {

                    if (contract.hasValue("LocalAmount")
                        && !contract.getValue("LocalAmount").isNull()) {

                        // Applies only when the line has AmountExternal2. LocalAmount is scaled by
                        // the same factor and converted with Position.convertToBillingCurrency,
                        // using the invoice header and invoiceDate.
                        double amount2 = contract.doubleValue("LocalAmount") * factor;
                        double convAmount = Position.convertToBillingCurrency(application, contract,
                                                                              invoiceHeader, amount2, invoiceDate);
                        invoiceLine.setValue("AmountExternal2", convAmount);
                    }
                }

                // This default project cost is overwritten when the Projectile customization sets
                // CostByContract.
                invoiceLine.getValue("Cost").setValue(CostManager.getInstance().getProjectCost(application));

                Document config = projekt.getCustomization("Projectile");
                if (config.hasValue("CostByContract") && !config.getValue("CostByContract").isNull()) {
                    invoiceLine.setValue("Cost", config.getValue("CostByContract"));
                }

                invoiceLine.getValue("Source").setValue(new DocumentLink(contract));
                invoiceLine.save(true);
            } catch(DataNotFoundException ex) {
            } catch(DatastoreException ex) {
                application.handleException(ex);
            } catch(ApplicationException ex) {
                application.handleException(ex);
            }
        }
    }

    /**
     * Runs the check with no status filter, which for a project means any contract not CLOSED.
     */
    public static Document checkOtherContractsForProject(Document document) {
        return checkOtherContractsForProject(document, null);
    }

    /**
     * Returns the first other contract found for the same project, or null when document is null
     * or the Contract template does not set OneContractPerProject. For a Project, it searches that
     * project's contracts by exact status when contractStatus is given, else any not CLOSED. For a
     * Contract, it searches non-closed contracts of its project whose Contract field differs,
     * ignoring contractStatus. Any other document type adds no conditions, so the bare query's
     * first Contract is returned.
     */
    public static Document checkOtherContractsForProject(Document document, ContractStatus contractStatus) {
        Document otherContract = null;

        if(document != null) {
            Application application = document.getApplication();
            DocumentTemplate contractTemplate = application.getTemplate("Contract");

            String statusField = "ContractStatus";

            Value oneContractPerProject = contractTemplate.getProperty("OneContractPerProject");

            if(oneContractPerProject != null) {
                if(!oneContractPerProject.isNull() && oneContractPerProject.booleanValue()) {
                    // we need a query
                    Query query = Query.create(false, "Contract");

                    if(document.getType().equals("Project")) {
                        query.add(Query.exp(
                            "Project", "=", new Value(document.createDocumentLink())));

                        if(contractStatus == null) {
                            query.add(Query.exp(statusField, "!=", new Value(ContractStatus.CLOSED.toString())));
                        } else {
                            query.add(Query.exp(statusField, "=", new Value(contractStatus.toString())));
                        }
                    } else if(document.getType().equals("Contract")) {
                        query.add(Query.exp(
                            "Project", "=", document.getValue("Project")));
                        query.add(Query.exp(
                            "Contract", "!=", document.getValue("Contract")));
                        query.add(Query.exp(statusField, "!=", new Value(ContractStatus.CLOSED.toString())));
                    }

                    CollectionDocument contracts = application.performQuery(query);

                    if(contracts.getDocumentCount() > 0) {
                        otherContract = contracts.getDocument(0);
                    }
                }
            }
        }

        return otherContract;
    }

    /**
     * Only Periodic contracts get plans: one per calculatePeriods period, dated at its start, each
     * carrying the full contract Amount rather than a share. With no plans, all are created. With
     * exactly as many plans as periods, only uninvoiced plans get the new amount. Otherwise,
     * uninvoiced plans are removed and recreated for period starts not held by an invoiced plan.
     * Plan sums are refreshed at the end.
     */
    public static void createAndUpdatePaymentPlans(Document contract) {
        if(contract == null) {
            return;
        }

        Application application = contract.getApplication();

        if(!contract.getValue("PaymentMode").isNull() && contract.stringValue("PaymentMode").equals(Contract.CONTRACT_TYPE_PERIODIC)) {
            ValueList paymentPlans = contract.collectionValue("PaymentPlans");

            int max = calculatePeriods(contract);

            double amount = contract.doubleValue("Amount");

            if(paymentPlans.size() < 1) {
                for(int i=0; i<max; i++) {
                    Document paymentPlan = application.create("PaymentPlan");

                    paymentPlan.setValue("Contract", contract.createDocumentLink());
                    paymentPlan.setValue("Description", application.getCaption("Application", "Periodic part payment"));

                    paymentPlan.setValue("InvoiceAmount", amount);

                    // Example: Monthly from Jan 1 over 3 periods gives plans dated Jan 1, Feb 1
                    // and Mar 1.
                    DateTime date = calculatePeriodStart(contract, i, false, false);
                    paymentPlan.setValue("Date", date);

                    if(paymentPlan.hasValue("SystemGenerated")) {
                        paymentPlan.setValue("SystemGenerated", true);
                    }

                    try {
                        paymentPlan.save(true, false);
                    } catch(Exception ex) {
                        application.log(ex);
                    }
                }
            } else {
                int planNumber = paymentPlans.size();

                if(max == planNumber) {
                    for(int i=0; i<max; i++) {
                        try {
                            Document paymantPlan = application.getDocument(paymentPlans.get(i).documentLinkValue(), false);

                            // Plans already tied to an InvoiceHeader keep their amount.
                            if(paymantPlan != null && paymantPlan.getValue("InvoiceHeader").isNull()) {
                                paymantPlan.setValue("InvoiceAmount", amount);
                                paymantPlan.save(true, false);
                            }
                        } catch(Exception ex) {
                            application.log(ex);
                        }
                    }
                } else {
                    Set<DateTime> existingPlanDates = new HashSet<DateTime>();

                    // delete the payment plans which are not used in any invoice yet
                    for(int i=0; i<planNumber; i++) {
                        try {
                            Document paymantPlan = application.getDocument(paymentPlans.get(i).documentLinkValue(), false);

                            if(paymantPlan != null) {
                                if(paymantPlan.getValue("InvoiceHeader").isNull()) {
                                    // Invoiced plans are kept and their dates recorded, so the
                                    // loop below does not create a second plan for the same
                                    // period.
                                    paymantPlan.remove(true, "Shredder");
                                } else {
                                    existingPlanDates.add(paymantPlan.dateTimeValue("Date"));
                                }
                            }
                        } catch(Exception ex) {
                            application.log(ex);
                        }
                    }

                    for(int i=0; i<max; i++) {
                        DateTime date = calculatePeriodStart(contract, i, false, false);

                        if(!existingPlanDates.contains(date)) {
                            Document paymentPlan = application.create("PaymentPlan");

                            paymentPlan.setValue("Contract", contract.createDocumentLink());
                            paymentPlan.setValue("Description", application.getCaption("Application", "Periodic part payment"));

                            paymentPlan.setValue("InvoiceAmount", amount);

                            paymentPlan.setValue("Date", date);

                            if(paymentPlan.hasValue("SystemGenerated")) {
                                paymentPlan.setValue("SystemGenerated", true);
                            }

                            try {
                                paymentPlan.save(true, false);
                            } catch(Exception ex) {
                                application.log(ex);
                            }
                        }
                    }

                }
            }

            refreshContractSum(contract);
        }
    }

    /**
     * Recalculates both plan-sum figures when the contract has both fields. Any exception is
     * swallowed, so callers never see a failure from here.
     */
    public static void refreshContractSum(Document contract) {
        try {
            if(contract.hasValue(PAYMENT_PLAN_SUM) && contract.hasValue(PAYMENT_PLAN_SUM_GROSS)) {
                contract.recalculateFigure(PAYMENT_PLAN_SUM, new FigureAgeDefinition(0.0), false, true, true);
                contract.recalculateFigure(PAYMENT_PLAN_SUM_GROSS, new FigureAgeDefinition(0.0), false, true, true);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Adds one zero-amount Milestone plan flagged FinalBooking and dated at the project's
     * ProjectEndDatePlanning, unless a plan with FinalBooking already exists. It needs a
     * ContractStatus field on the contract, a FinalBooking field on the PaymentPlan template and a
     * loadable project. A plan that cannot be loaded counts as not final.
     */
    public static void createFinalPaymentPlan(Document contract) {
        if(contract == null) {
            return;
        }

        if(contract.hasValue("ContractStatus")) {
            Application application = contract.getApplication();

            DocumentTemplate paymentPlanTemplate = application.getTemplate("PaymentPlan");

            if(paymentPlanTemplate.hasValue("FinalBooking")) {
                ValueList paymentPlans = contract.collectionValue("PaymentPlans");

                boolean finalPlanFound = false;
                int max = paymentPlans.size();
                for(int i=0; i<max; i++) {
                    try {
                        Document paymantPlan = application.getDocument(paymentPlans.get(i).documentLinkValue(), false);

                        if(paymantPlan != null && paymantPlan.booleanValue("FinalBooking")) {
                            finalPlanFound = true;
                        }
                    } catch(Exception ex) {
                        application.log(ex);
                    }
                }

                if(!finalPlanFound) {
                    Document project = null;

                    try {
                        project = contract.followLink("Project", false);
                    } catch(Exception ex) {
                        application.log(ex);
                    }

                    if(project != null) {
                        Document paymentPlan = application.create("PaymentPlan");

                        paymentPlan.setValue("Contract", contract.createDocumentLink());
                        paymentPlan.setValue("Description", application.getCaption("Application", "Final account"));
                        paymentPlan.setValue("FinalBooking", true);
                        paymentPlan.setValue("InvoiceAmount", 0d);
                        paymentPlan.setValue("Date", project.getValue("ProjectEndDatePlanning"));
                        paymentPlan.setValue("PaymentMode", CONTRACT_TYPE_MILESTONE);

                        if(paymentPlan.hasValue("SystemGenerated")) {
                            paymentPlan.setValue("SystemGenerated", true);
                        }

                        try {
                            // Both saves share one handler, so a failed plan save also skips the
                            // contract save, and the failure is only logged.
                            paymentPlan.save(true, false);
                            contract.save(true, false);
                        } catch(Exception ex) {
                            application.log(ex);
                        }
                    }

                }
            }
        }
    }

    /**
     * Applies the same invoice-date choice as createInvoice (PresetToday, period end or middle,
     * InvoiceBegin override) and returns true when that date is today or earlier. A null contract
     * gives false. It reads the contract parameter, not the wrapped document, and makes no date or
     * status check, so unless PresetToday applies, calculatePeriodStart needs DateBegin and
     * DateEnd.
     */
    public boolean checkInvoiceIsCreatable(Document contract, Application application) {
        if(contract == null) {
            return false;
        }

        boolean presetWithToday = false;
        DocumentTemplate contractTemplate = application.getTemplate("Contract");
        Value presetProperty = contractTemplate.getField("Invoices").getProperty("PresetToday");
        if(presetProperty != null && presetProperty.booleanValue()) {
            presetWithToday = true;
        }

        DateTime today = application.getLocalTime().now();
        today.setMidnight(false);

        DateTime invoiceDate = null;

        boolean periodEnd = !contract.booleanValue("PeriodBegin");
        boolean periodMiddle = false;
        if(contract.hasValue("PeriodMiddle")) {
            periodMiddle = contract.booleanValue("PeriodMiddle");
        }

        if(presetWithToday) {
            invoiceDate = application.getLocalTime().now();
        } else {
            invoiceDate = calculatePeriodStart(contract, getInvoiceCount(contract), periodEnd, periodMiddle);
        }

        if(contract.hasValue("InvoiceBegin")) {
            if(!contract.getValue("InvoiceBegin").isNull()) {
                invoiceDate = contract.dateValue("InvoiceBegin");
            }
        }

        if(invoiceDate.compare(today) <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
