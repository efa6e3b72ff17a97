/*
 * Sets the CustomerEvaluation label of each Customer document from its sub-category and the dates
 * of related business documents. getSources returns every customer with access control off, and
 * performAction rates them one at a time. Customer-like sub-categories are rated by invoice and
 * confirmation dates of their projects. Supplier-like sub-categories are rated by foreign invoices
 * and orders naming them as supplier. The earliest and latest of those dates, counted in whole
 * months from today, choose the label, which is then saved. Customers already marked former are
 * left unchanged.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.recipients.AddProjectManagers;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_CustomerEvaluation extends AbstractPlugin
{
    /**
     * These labels are what gets written into CustomerEvaluation; FORMER is only checked, never
     * assigned here.
     */
    public static final String PROSPECTIVE = "prospective customer";
    public static final String NEW = "new customer";
    public static final String REGULAR = "regular customer";
    public static final String OLD = "old customer";
    public static final String FORMER = "former customer";

    /**
     * Sub-category values are matched with exact, case-sensitive equals.
     */
    public static final String SUBCAT_END_CUSTOMER = "End customer";
    public static final String SUBCAT_SALES_PARTNER = "Sales partner";
    public static final String SUBCAT_INTERNAL_ACCOUNT = "Internal account";
    public static final String SUBCAT_SUPPLIER = "Supplier";
    public static final String SUBCAT_BUSINESS_PARTNER = "Business partner";
    public static final String SUBCAT_ASSOCIATION = "Association";
    public static final String SUBCAT_NETWORK_PARTNER = "Network partner";
    
    public Plugin_CustomerEvaluation(TimedActionPlugins timedActions)
    {
        // AddProjectManagers is passed to the base class as this plugin's recipient setting.
        super(timedActions,"CustomerEvaluation",new AddProjectManagers());
    }
    
    
    
    @Override
    public void performAction(Application application, PlannedAction action, Document customer, MailRecipient[] recipients, CollectedMails mails)
    {
        
        // A non-customer source is logged as a NullPointerException object, not thrown, and
        // nothing is changed.
        if (customer.getType().equals("Customer"))
        {
            // Documents without a CustomerEvaluation field are skipped entirely.
            if (customer.hasValue("CustomerEvaluation"))
            {

                // A null evaluation becomes the empty string so the FORMER comparison below cannot
                // fail.
                String evalOld = "";
                if (!customer.getValue("CustomerEvaluation").isNull())
                    evalOld = customer.stringValue("CustomerEvaluation");

                // If the old value of the evaluation is 
                // former customer, we don't need to change anything.
                if (!evalOld.equals(FORMER))
                {

                    DateTime today = application.getLocalTime().today();
                    // Months are counted as year*12 + Calendar.MONTH, with MONTH zero-based on
                    // both sides; for example, March 2024 gives 2024*12+2 = 24290.
                    int monthsToday = today.get(Calendar.YEAR)*12 + today.get(Calendar.MONTH);

                    boolean isCustomer = false;
                    boolean isSupplier = false;

                    // An unknown or missing sub-category sets neither flag. In that case eval
                    // stays "", the date checks are skipped, and an empty evaluation is saved.
                    String subCategory = "";

                    if (customer.hasValue("SubCategory") && !customer.getValue("SubCategory").isNull())
                    {
                        subCategory = customer.stringValue("SubCategory");

                        if (subCategory.equals(SUBCAT_END_CUSTOMER)) isCustomer=true;
                        else if (subCategory.equals(SUBCAT_SALES_PARTNER)) isCustomer=true;
                        else if (subCategory.equals(SUBCAT_INTERNAL_ACCOUNT)) isCustomer=true;

                        else if (subCategory.equals(SUBCAT_SUPPLIER)) isSupplier=true;
                        else if (subCategory.equals(SUBCAT_BUSINESS_PARTNER)) isSupplier=true;
                        else if (subCategory.equals(SUBCAT_ASSOCIATION)) isSupplier=true;
                        else if (subCategory.equals(SUBCAT_NETWORK_PARTNER)) isSupplier=true;

                    }

                    String eval = "";
                    DateTime earliestDate = null;
                    DateTime latestDate = null;

                    if (isCustomer)
                    {

                        // The customer is prospective until at least one invoice or confirmation
                        // is found.
                        eval = PROSPECTIVE;

                        // Invoice headers are joined to their project, and only those whose
                        // project's Customer links to this customer are kept.
                        Query query = Query.create(false, "InvoiceHeader");
                        query.add("InvoiceHeader.Project", "->", "Project");
                        query.add("Project.Customer", "=", new Value(customer.createDocumentLink()));
                        query.sort("InvoiceDate", true);

                        CollectionDocument invoices = application.performQuery(query);

                        int maxInv = invoices.getDocumentCount();

                        query = Query.create(false, "ConfirmationHeader");
                        query.add("ConfirmationHeader.Project", "->", "Project");
                        query.add("Project.Customer", "=", new Value(customer.createDocumentLink()));
                        query.sort("ConfirmationDate", true);

                        CollectionDocument confirmations = application.performQuery(query);

                        int maxConf = confirmations.getDocumentCount();



                        if (maxInv > 0 || maxConf > 0)
                        {

                            // Any invoice or confirmation makes the customer OLD, unless the month
                            // checks below change it.
                            eval = OLD;

                            DateTime invDate;

                            // earliestDate is taken from the first invoice in query order, and
                            // later invoices only move latestDate forward.
                            for (Document invoice : invoices)
                            {
                                invDate = invoice.dateValue("InvoiceDate");
                                if (earliestDate == null) earliestDate = invDate;
                                // The first date starts latestDate and skips the comparison for
                                // that element.
                                if (latestDate == null)
                                {
                                    latestDate = invDate;
                                    continue;
                                }
                                if (latestDate.compareTo(invDate) < 0) latestDate = invDate;
                            }

                            DateTime confDate;

                            // Unlike the invoice loop, confirmation dates are compared with
                            // earliestDate and can move it earlier.
                            for (Document conf : confirmations)
                            {
                                confDate = conf.dateValue("ConfirmationDate");
                                if (earliestDate == null) earliestDate = confDate;
                                else if (confDate.compareTo(earliestDate) < 0) earliestDate = confDate;
                                if (latestDate == null)
                                {
                                    latestDate = confDate;
                                    continue;
                                }
                                if (latestDate.compareTo(confDate) < 0) latestDate = confDate;
                            }
                        }



                    }

                    else if (isSupplier)
                    {

                        eval = PROSPECTIVE;

                        // Supplier documents are filtered directly on their Supplier link, with no
                        // project join.
                        Query query = Query.create(false, "ForeignInvoice");
                        query.add("Supplier", "=", new Value(customer.createDocumentLink()));
                        query.sort("InvoiceDate", true);

                        CollectionDocument invoices = application.performQuery(query);

                        int maxInv = invoices.getDocumentCount();

                        query = Query.create(false, "OrderHeader");
                        query.add("Supplier", "=", new Value(customer.createDocumentLink()));
                        query.sort("OrderDate", true);

                        CollectionDocument orders = application.performQuery(query);

                        int maxOrd = orders.getDocumentCount();



                        if (maxInv > 0 || maxOrd > 0)
                        {

                            eval = OLD;

                            DateTime invDate;
                            for (Document invoice : invoices)
                            {
                                invDate = invoice.dateValue("InvoiceDate");
                                if (earliestDate == null) earliestDate = invDate;
                                if (latestDate == null)
                                {
                                    latestDate = invDate;
                                    continue;
                                }
                                if (latestDate.compareTo(invDate) < 0) latestDate = invDate;
                            }

                            DateTime orderDate;

                            // Order dates, like confirmation dates, can move both earliestDate and
                            // latestDate.
                            for (Document order : orders)
                            {
                                orderDate = order.dateValue("OrderDate");
                                if (earliestDate == null) earliestDate = orderDate;
                                else if (orderDate.compareTo(earliestDate) < 0) earliestDate = orderDate;
                                if (latestDate == null)
                                {
                                    latestDate = orderDate;
                                    continue;
                                }
                                if (latestDate.compareTo(orderDate) < 0) latestDate = orderDate;
                            }



                        }


                    }

                    // The dates are null only when no documents were found, in which case the
                    // label stays PROSPECTIVE or "".
                    if (earliestDate != null && latestDate != null)
                    {

                        int monthsInvDateFirst = earliestDate.get(Calendar.YEAR)*12 + earliestDate.get(Calendar.MONTH);
                        int monthsInvDateLatest = latestDate.get(Calendar.YEAR)*12 + latestDate.get(Calendar.MONTH);
                        int diffFirst = monthsToday - monthsInvDateFirst;
                        int diffLatest = monthsToday - monthsInvDateLatest;

                        // The checks run in order: diffFirst <= 12 gives NEW, then diffLatest <=
                        // 12 gives REGULAR, and otherwise OLD stays. For example, with today at
                        // 24290, a first date at 24276 (diff 14) and a latest at 24285 (diff 5),
                        // the result is REGULAR. Future dates give negative differences and so
                        // count as NEW.
                        if (diffFirst <= 12)
                            eval = NEW;
                        else if (diffFirst > 12 && diffLatest <= 12)
                            eval = REGULAR;

                    }

                    try
                    {
                        // The save errors are logged, so a failed save leaves the stored
                        // evaluation unchanged without stopping the run.
                        if (customer.hasValue("CustomerEvaluation"))
                        {
                            customer.setValue("CustomerEvaluation", eval);
                            customer.save(true, false);
                        }
                    }
                    catch (Exception ex)
                    {
                        application.log(ex);
                    }
                }
            }
        }
        else
        {
        	application.log(new NullPointerException("Unknown source Document"));
        }

    }

    public void performAction(Application application, PlannedAction action, Document source, User recipient, CollectedMails mails)
    {
    }

    @Override
    public Collection getSources(Application application, PlannedAction action)
    {
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Customer");

        // All customers are returned, including former ones; performAction filters those out.
        return application.performQuery(q).toList();
    }

}
