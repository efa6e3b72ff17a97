package de.norvovex.project.pricing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.profiler.Marker;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.ilv.ILVUtils;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.Customer;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and constants plus a nested iterator; nothing is kept between calls
 * except what the passed ComputationCache and the per-transaction profiler marker store.
 */
public class ExternalJobPricing {
    
    /**
     * Values of the project's BasisOfInternalPrice field, cast to byte in the contract-salary
     * lookup: 0, 1 and 2 choose the Salary_0_*, Salary_1_* and Salary_2_* contract fields, and
     * MODE_CLASSIC (3) makes that lookup add no contract prices at all.
     */
    private static final byte MODE_DE = 0;
    private static final byte MODE_EU7 = 1;
    private static final byte MODE_EU_REAL = 2;
    private static final byte MODE_CLASSIC = 3;
    
    /**
     * Chooses how getExternalCost measures time: ACTUAL_TIME multiplies each time bit's Time and
     * the ASSESSABLE_TIME variants use AssessableTime. The three TT variants count only bits
     * without an InvoiceHeader; TT_TRACKED drops bits marked BookedTime and TT_BOOKED drops bits
     * not so marked. UNCHECKED turns the checked-only setting off, and ASSESSABLE_TIME_JOB uses
     * the job's unbilled time at the price valid on the invoice or delivery date.
     */
    public enum PricingMode {
        ACTUAL_TIME, ASSESSABLE_TIME, ASSESSABLE_TIME_JOB,
        ASSESSABLE_TIME_TT, ASSESSABLE_TIME_UNCHECKED,
        ASSESSABLE_TIME_TT_TRACKED, ASSESSABLE_TIME_TT_BOOKED
    }
    
    // ----------------------------------- //
    // ----- Time based Calculation ------ //
    // ----------------------------------- //
    
    /**
     * Get the cost of a job.
     * @param jobDoc the job document.
     * @param settings preferences.
     * @param start begin of time period.
     * @param end end of time period.
     * @param recalculateCache cache.
     * @param ignoreResourceCost if the resource cost should be ignored.
     * @param mode pricing mode.
     * @throws DatastoreException
     */
    public static double getExternalCost( Document jobDoc, ProjectileSettings settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost, PricingMode mode )
        throws DatastoreException {
        
        // Same as the next overload with averaged false, so the result is a total amount, not a
        // price per hour.
        return getExternalCost(jobDoc, settings, start, end, recalculateCache, ignoreResourceCost, mode, false);
    }
    
    /**
     * Get the cost of a job.
     * @param jobDoc the job document.
     * @param settings preferences.
     * @param start begin of time period.
     * @param end end of time period.
     * @param recalculateCache cache.
     * @param ignoreResourceCost if the resource cost should be ignored.
     * @param mode pricing mode.
     * @param averaged if arithmetic mean of prices should be returned, because they could vary weekly
     * @throws DatastoreException
     */
    public static double getExternalCost( Document jobDoc, ProjectileSettings settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost, PricingMode mode,
            boolean averaged )
        throws DatastoreException
    {
        // Passing no invoice header keeps takePriceFromPeriodOccupation false and, in
        // ASSESSABLE_TIME_JOB mode, leaves the pricing date at now; passing no invoice date means
        // no stored project-currency price is reconverted while prices are collected.
        return getExternalCost(jobDoc, null, settings, start, end, null, recalculateCache, ignoreResourceCost, mode, averaged);
    }
    
    /**
     * Get the cost of a job.
     * @param jobDoc the job document.
     * @param invoiceHeader reference document for taking the correct pricing (InvoiceHeader, ProjectTracker, ...).
     * @param settings preferences.
     * @param start begin of time period.
     * @param end end of time period.
     * @param invoiceDate reference date for taking the correct pricing in case of multiCurrency.
     * @param recalculateCache cache.
     * @param ignoreResourceCost if the resource cost should be ignored.
     * @param mode pricing mode.
     * @param averaged if arithmetic mean of prices should be returned, because they could vary weekly
     * @throws DatastoreException
     */
    public static double getExternalCost( Document jobDoc, Document invoiceHeader, ProjectileSettings settings,
            DateTime start, DateTime end, DateTime invoiceDate, ComputationCache recalculateCache, boolean ignoreResourceCost, PricingMode mode,
            boolean averaged )
        throws DatastoreException
    {
        // The single ResourceItem link and the ResourceItems collection are only read when
        // resource cost is wanted; if both stay null, getExternalJobPricings attaches no resource
        // prices to the collected pricings.
        DocumentLink ressourceItem = null;
        if ( jobDoc.hasValue( "ResourceItem" ) && !ignoreResourceCost )
            ressourceItem = jobDoc.documentLinkValue( "ResourceItem" );
        
        ValueList ressourceItems = null;
        if ( !ignoreResourceCost && jobDoc.hasValue( "ResourceItems" ))
            ressourceItems = jobDoc.collectionValue( "ResourceItems" );
        
        // Collects the price list for the whole period; the list is date sorted, so later lookups
        // by date can take the last entry that is not after a given date.
        List<PricingInformation> pricings = getHourlyPricesExternal(jobDoc.getApplication(), settings, jobDoc,
            jobDoc.documentLinkValue("Project"),jobDoc.documentLinkValue("Occupation"),jobDoc.documentLinkValue("Employee"),
            ressourceItem,ressourceItems,start,end,invoiceDate,recalculateCache);
        double result = 0;
        
        // Every mode except ASSESSABLE_TIME_JOB is priced bit by bit from the time records; a null
        // mode matches neither branch and returns 0.
        if ( mode == PricingMode.ACTUAL_TIME || 
                mode == PricingMode.ASSESSABLE_TIME || 
                mode == PricingMode.ASSESSABLE_TIME_TT ||
                mode == PricingMode.ASSESSABLE_TIME_TT_TRACKED ||
                mode == PricingMode.ASSESSABLE_TIME_TT_BOOKED ||
                mode == PricingMode.ASSESSABLE_TIME_UNCHECKED ) {
            
            boolean takePriceFromPeriodOccupation = false;
            // The flag only comes from the reference document; without it the time-bit pricing
            // never looks at each bit's own occupation.
            if ( invoiceHeader != null && invoiceHeader.hasValue("TakePriceFromPeriodOccupation") ) {
                takePriceFromPeriodOccupation = invoiceHeader.booleanValue("TakePriceFromPeriodOccupation");
            }
            
            result = calculateTimeBasedCost(pricings, jobDoc, start, end, mode, settings.getAllowOverBilling(), settings,
                    takePriceFromPeriodOccupation, averaged);
        }
        else
            if ( mode == PricingMode.ASSESSABLE_TIME_JOB )
            {
                // In job mode the amount is one block: unbilled time times a single price, not a
                // sum over time bits.
                double unBilledTime = BillingUtils.getUnbilledTimeUsingOverbilling(invoiceHeader, jobDoc, start, end);
                // The invoiceDate argument is replaced here: the date is now, or the InvoiceDate
                // of an InvoiceHeader, or the DeliveryNoteDate of a DeliveryNote. It only picks
                // which collected price applies; the prices were already collected with the
                // original argument.
                invoiceDate = new DateTime();
                if ( invoiceHeader != null && invoiceHeader.getType().equals( "InvoiceHeader" ) )
                    invoiceDate = invoiceHeader.dateValue( "InvoiceDate" );
                else
                    if ( invoiceHeader != null && invoiceHeader.getType().equals( "DeliveryNote" ) )
                        invoiceDate = invoiceHeader.dateValue( "DeliveryNoteDate" );
                // Example: work prices 90 without date, 100 from Mar 1 and 120 from Jun 1 with a
                // delivery note dated Apr 15 pick the 100 entry, so 12.5 unbilled hours cost 1250.
                PricingInformation pricingInformation = getPriceMatchingDate( pricings, invoiceDate.getTime() );
                result = unBilledTime * pricingInformation.getWorkPrice();
            }
        
        return result;
    }
    
    /**
     * Two-element result: index 0 in default currency, index 1 in project currency; this overload
     * splits time by the job's estimated working time, not its plannings.
     */
    public static double[] getEstimatedExternalCost( Document jobDoc, ProjectileSettings settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost )
        throws DatastoreException
    {
        return getEstimatedExternalCost(jobDoc, null, settings, start, end, recalculateCache, ignoreResourceCost, false);
    }
    
    /**
     * Same without an invoice header; useJobPlannings chooses planned time from the job's
     * plannings instead of its estimated working time.
     */
    public static double[] getEstimatedExternalCost( Document jobDoc, ProjectileSettings settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost, boolean useJobPlannings )
        throws DatastoreException
    {
        return getEstimatedExternalCost(jobDoc, null, settings, start, end, recalculateCache, ignoreResourceCost, useJobPlannings);
    }
    
    public static double[] getEstimatedExternalCost( Document jobDoc, Document invoiceHeader, ProjectileSettings settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost, boolean useJobPlannings )
        throws DatastoreException
    {
        // Resource links are gathered as in getExternalCost, so resource prices are attached to
        // every collected price unless ignoreResourceCost is set.
        DocumentLink ressourceItem = null;
        if ( jobDoc.hasValue( "ResourceItem" ) && !ignoreResourceCost )
            ressourceItem = jobDoc.documentLinkValue( "ResourceItem" );
        
        ValueList ressourceItems = null;
        if ( !ignoreResourceCost && jobDoc.hasValue( "ResourceItems" ))
            ressourceItems = jobDoc.collectionValue( "ResourceItems" );
        
        // No invoice date is passed, so project-currency hourly prices are never reconverted here
        // and the stored default-currency prices are used.
        List<PricingInformation> pricings = getHourlyPricesExternal(jobDoc.getApplication(), settings, jobDoc,
            jobDoc.documentLinkValue("Project"),jobDoc.documentLinkValue("Occupation"),jobDoc.documentLinkValue("Employee"),
            ressourceItem,ressourceItems,start,end,null,recalculateCache);
        
        return calculateEstimatedTimeBasedCost(pricings, jobDoc, start, end, useJobPlannings);
    }
    
    /**
     * Target-time variant: the JobPricings object is kept instead of the flat list, the period
     * split uses the job's target working time, and each period is multiplied by the work price
     * rather than the total price; returns [default currency, project currency].
     */
    public static double[] getTargetExternalCost( Document jobDoc, ProjectileDefault settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost )
        throws DatastoreException
    {
        DocumentLink ressourceItem = null;
        if ( jobDoc.hasValue( "ResourceItem" ) && !ignoreResourceCost )
            ressourceItem = jobDoc.documentLinkValue( "ResourceItem" );
        
        ValueList ressourceItems = null;
        if ( !ignoreResourceCost && jobDoc.hasValue( "ResourceItems" ))
            ressourceItems = jobDoc.collectionValue( "ResourceItems" );
        
        JobPricings pricings = getExternalJobPricings(jobDoc.getApplication(), settings, jobDoc,
            jobDoc.documentLinkValue("Project"),jobDoc.documentLinkValue("Occupation"),jobDoc.documentLinkValue("Employee"),
            ressourceItem,ressourceItems,start,end,null,recalculateCache);
        
        return calculateTargetTimeBasedCost(pricings, jobDoc, start, end);
    }
    
    /**
     * Planned-time variant: like the target variant, but the time per period comes from the job's
     * planned time through the passed cache; returns [default currency, project currency].
     */
    public static double[] getPlannedTimeExternalCost( Document jobDoc, ProjectileDefault settings,
            DateTime start, DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost )
        throws DatastoreException
    {
        DocumentLink ressourceItem = null;
        if ( jobDoc.hasValue( "ResourceItem" ) && !ignoreResourceCost )
            ressourceItem = jobDoc.documentLinkValue( "ResourceItem" );
        
        ValueList ressourceItems = null;
        if ( !ignoreResourceCost && jobDoc.hasValue( "ResourceItems" ))
            ressourceItems = jobDoc.collectionValue( "ResourceItems" );
        
        JobPricings pricings = getExternalJobPricings(jobDoc.getApplication(), settings, jobDoc,
            jobDoc.documentLinkValue("Project"),jobDoc.documentLinkValue("Occupation"),jobDoc.documentLinkValue("Employee"),
            ressourceItem,ressourceItems,start,end,null,recalculateCache);
        
        return calculatePlannedTimeBasedCost(pricings, jobDoc, start, end, recalculateCache);
    }
    
    // -------------------------------------- //
    // ----- Non-Time based Calculation ------ //
    // -------------------------------------- //
    
    /**
     * Get the price of a job (budget is ignored).
     * @param jobDoc the job document.
     * @param settings preferences.
     * @param recalculateCache cache.
     * @param ignoreResourceCost if the resource cost should be ignored.
     * @throws DatastoreException
     */
    public static double getExternalPrice( Document jobDoc, ProjectileSettings settings,
            DateTime start, ComputationCache recalculateCache, boolean ignoreResourceCost )
        throws DatastoreException
    {
        // Index 0 of the array is the price in default currency; the project-currency value at
        // index 1 is dropped.
        double[] internalAmount = getExternalPriceArray(jobDoc, settings, start, null, recalculateCache, ignoreResourceCost);
        
        return internalAmount[0];
    }
    
    /**
     * Get the price of a job (budget is ignored).
     * @param jobDoc the job document.
     * @param settings preferences.
     * @param recalculateCache cache.
     * @param ignoreResourceCost if the resource cost should be ignored.
     * @return array [defaultValue, projectValue]
     * @throws DatastoreException
     */
    public static double[] getExternalPriceArray( Document jobDoc, ProjectileSettings settings,
            DateTime start, DateTime invoiceDate, ComputationCache recalculateCache, boolean ignoreResourceCost )
        throws DatastoreException
    {
        DocumentLink ressourceItem = null;
        if ( jobDoc.hasValue( "ResourceItem" ) && !ignoreResourceCost )
            ressourceItem = jobDoc.documentLinkValue( "ResourceItem" );
        
        ValueList ressourceItems = null;
        if ( !ignoreResourceCost && jobDoc.hasValue( "ResourceItems" ))
            ressourceItems = jobDoc.collectionValue( "ResourceItems" );
        
        // start is passed as both begin and end, so the pricing set is built as of that single
        // day.
        List<PricingInformation> pricings = getHourlyPricesExternal(jobDoc.getApplication(), settings, jobDoc,
            jobDoc.documentLinkValue("Project"),jobDoc.documentLinkValue("Occupation"),jobDoc.documentLinkValue("Employee"),
            ressourceItem,ressourceItems,start,start,invoiceDate,recalculateCache);
        
        // Pair: [0] total price in default currency, [1] price in project currency.
        double[] temp = new double[2];
        
        // Without a date the first list entry is used; when jobDoc is non-null,
        // getExternalJobPricings always leaves an undated price in place, at worst the zero
        // default.
        if ( start == null ) {
            temp[0] = pricings.get(0).getTotalPrice();
            temp[1] = pricings.get(0).getProjectCurrencyPrice();
            return temp;
        }
        // With a date, the last entry that is dated on or before it, or that has no date, is used,
        // as in the cost paths.
        PricingInformation pricingInformation = getPriceMatchingDate( pricings, start.getTime() );
        
        temp[0] = pricingInformation.getTotalPrice();
        temp[1] = pricingInformation.getProjectCurrencyPrice();
        return temp;
    }
    
    // ------------------------------------- //
    // ----- Global helper Functions ------- //
    // ------------------------------------- //
    
    /**
     * Collects all hourly prices, which are valid between startDate and endDate, as a list.
     * @param application user application
     * @param settings settings
     * @param jobDOK Job document
     * @param projectLink link to Project
     * @param occupationLink link to Occupation
     * @param employeeLink link to Employee
     * @param resourceLink link to Resource
     * @param startDate Start date of relevant period
     * @param endDate End date of relevant period
     * @param invoiceDate not NULL for MultiCurrency (for invoices to foreign countries).
     * @param cache global static computation cache
     * @return sorted list of pricing information
     * @throws DatastoreException Database Exception
     */
    public static List<PricingInformation> getHourlyPricesExternal(Application application, ProjectileSettings settings,
            Document jobDOK, DocumentLink projectLink, DocumentLink occupationLink, DocumentLink employeeLink, DocumentLink resourceLink, ValueList resourceLinks,
            DateTime startDate, DateTime endDate, DateTime invoiceDate, ComputationCache cache)
        throws DatastoreException {
        
        // Thin wrapper that flattens the JobPricings result into the date-sorted list that the
        // list-based cost methods use.
        return getExternalJobPricings(application, settings, jobDOK, projectLink, occupationLink, employeeLink,
                resourceLink, resourceLinks, startDate, endDate, invoiceDate, cache).asOldStyleList();
        
    }
    
    /**
     * Collects all hourly prices and terminates them with the job and all time bit prices which are
     *  valid for the given end date.
     * These prices are always date sorted (ascending). The earliest price is up
     *  to the start date of the job. For any other price its date points to the
     *  first day which should be billed with this price.
     * @param application user application
     * @param settings settings
     * @param jobDoc Job document
     * @param projectLink link to Project
     * @param occupationLink link to Occupation
     * @param employeeLink link to Employee
     * @param resourceLink link to Resource
     * @param start Start date of relevant period
     * @param end End date of relevant period
     * @param invoiceDate not NULL for MultiCurrency (for invoices to foreign countries).
     * @param cache global static computation cache
     * @return JobPricings object
     * @throws DatastoreException Database Exception
     */
    public static JobPricings getExternalJobPricings(Application application, ProjectileSettings settings,
            Document jobDoc, DocumentLink projectLink, DocumentLink occupationLink, DocumentLink employeeLink, DocumentLink resourceLink, ValueList resourceLinks,
            DateTime start, DateTime end, DateTime invoiceDate, ComputationCache cache)
        
        throws DatastoreException {
        
        // The profiler marker is kept in the current transaction under a fixed key, so every call
        // in one transaction adds to the same marker; it is entered here and left just before the
        // return.
        Marker marker = null;
        if (application.transactionProfiling) {
            
            String markerName = "getExternalJobPricings.Marker";
            
            marker = (Marker) application.currentTransaction().get(markerName);
            if (marker == null) {
                marker = application.createMarker(markerName);
                application.currentTransaction().put(markerName, marker);
            }
            
            marker.enter();
        }
        
        // The pricing set is closed with the end date; every source below writes into this one
        // object.
        JobPricings pricings = new JobPricings(end);
        
        // Access checks are switched off on the caller's link objects so that project, employee
        // and occupation can be read through them; the flag stays set on those links after this
        // method returns.
        if (projectLink != null) {
            projectLink.setAccessControl(false);
        }
        if (employeeLink != null) {
            employeeLink.setAccessControl(false);
        }
        if (occupationLink != null) {
            occupationLink.setAccessControl(false);
        }
        
        // Only with the MultiCurrency2 module is the project's ProjectCurrency handed to the
        // dated-price readers; otherwise they receive null.
        boolean multiCurrency2 = application.hasModule("MultiCurrency2");
        Document project = cache.getDocument(application, projectLink, true);
        DocumentLink projectCurrency = null;
        if (multiCurrency2 && project != null) {
            if (!project.getValue("ProjectCurrency").isNull()) {
                projectCurrency = project.documentLinkValue("ProjectCurrency");
            } else {
                // A project without ProjectCurrency is only logged; pricing goes on with a null
                // project currency.
                application.log("Error: project " + project.getDisplayName(false) + " has no currency");
            }
        }
        
        Projectile projectile = application.getComponentOfType(Projectile.class);
        
        Value external = null;
        // Factor from default to project currency. It derives project-currency prices for the
        // customer, customerwise and occupation sources, which store only one price. It stays 1.0
        // when no rate can be found, which makes both prices equal.
        double projectCurrencyRate = 1.0;
        
        // With no job nothing is collected, and the JobPricings holds only what its constructor
        // sets.
        if (jobDoc != null) {
            
            // ----- get job document element if  in a period various prices for one job -----
            if (jobDoc.hasValue("JobPriceExternal") && !jobDoc.getValue("JobPriceExternal").isNull()) {
                
                // Job-level dated prices come first and are added without the earliest-date filter
                // that later sources use.
                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, jobDoc, jobDoc.documentLinkValue("JobPriceExternal"), projectCurrency);
                pricings.addDatedPricings(datedPricings);
            }
            
            // ----- get job document element or ExternalPrice -----
            if (jobDoc.hasValue("ExternalPrice")) {
                // ExternalPrice on the job is the highest undated source; once it is set here,
                // every later undated source is skipped.
                external = jobDoc.getValue("ExternalPrice");
                if (!external.isNull()) {
                    Double projectCurrencyPrice = null;
                    // When the job also stores ExternalPrice2 in project currency and an invoice
                    // date is given, the default-currency price is recomputed from it at that
                    // date. For example, 110 becomes 100 when 1 default unit buys 1.1 project
                    // units. If the reconversion yields null, the stored ExternalPrice stays.
                    if (jobDoc.hasValue("ExternalPrice2") && !jobDoc.getValue("ExternalPrice2").isNull()) {
                        projectCurrencyPrice = new Double(jobDoc.doubleValue("ExternalPrice2"));
                        Double reconvert = reconvertHourlyPrice(application, projectile,
                                projectCurrencyPrice, invoiceDate, project);
                        if (reconvert != null)
                            external = new Value( reconvert.doubleValue() );
                    }
                    PricingInformation pricingInfo = new PricingInformation(jobDoc, external.doubleValue(), projectCurrencyPrice);
                    pricings.setUndatedPricing(pricingInfo);
                }
            }
            
            // Contract salaries are looked at only when the job has no undated price of its own;
            // they add dated prices, not an undated one, so later undated sources still run.
            if (!pricings.hasUndatedPricing()) {
                employeePriceFromContract(jobDoc, employeeLink, project, pricings, application, settings,
                        cache);
            }
            
            // The customer is loaded only if following the project's Customer link succeeds. An
            // AccessException leaves customer null, so every customer-based source below is
            // skipped; a datastore error is logged with the same effect.
            Document customer = null;
            if (project != null) {
                
                // ----- get customer document element -----
                DocumentLink customerLink = project.documentLinkValue("Customer");
                // customer might be confidential
                try {
                    Document customerDoc = project.followLink("Customer", false);
                    if (customerDoc != null) {
                        customer = cache.getDocument(application, customerLink, true);
                    }
                } catch (AccessException ex) {
                    customer = null;
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
                
                // ----- find currency factor from project currency to default currency -----
                if ((jobDoc.hasValue("DocumentCurrencyRate") && !jobDoc.getValue("DocumentCurrencyRate").isNull())) {
                    projectCurrencyRate = jobDoc.doubleValue("DocumentCurrencyRate");
                } else if (project.hasValue("Rate") && !project.getValue("Rate").isNull()) {
                    projectCurrencyRate = project.doubleValue("Rate");
                } else if (project.hasValue("Currency") && !project.getValue("Currency").isNull()) {
                    
                    DateTime today = new DateTime();
                    today.setMidnight(false);
                    String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
                    DocumentLink currencyLink = project.documentLinkValue("Currency");
                    // project could refer to wrong customer context
                    currencyLink.setAccessControl(false);
                    Currency projCurrency = projectile.getCurrencyByLink(currencyLink);
                    String printConstantPro = projCurrency.getPrintConstant();
                    
                    if (!printConstantDef.equals(printConstantPro)) {
                        
                        MoneyExchange moneyExchange = projectile.getMoneyExchange();
                        try {
                            // Converting 1.0 gives the number of project-currency units per
                            // default unit, for example 1.1, which later multiplies
                            // single-currency prices.
                            projectCurrencyRate = moneyExchange.convert(1.0, printConstantDef, printConstantPro, today);
                        } catch (NoExchangeRateException ex) {
                            application.log(ex);
                        }
                    }
                }
            }
            
            if (project != null) {
                
                // ----- get project document element -----
                if (!pricings.hasUndatedPricing()) {
                    
                    // ----- get project document element if a period has various prices for one job -----
                    if (project.hasValue("JobPriceExternal")) {
                        
                        // Only project dates earlier than the earliest dated price already
                        // collected are added. Example: with job prices starting Mar 1 and project
                        // prices dated Jan 1 and Apr 1, only Jan 1 is kept, so the job's own
                        // prices still govern from March on.
                        List<PricingInformation> datedPricings = PricingInformation.getPricings(application, project, project.documentLinkValue("JobPriceExternal"), projectCurrency);
                        DateTime earliest = pricings.getEarliestDate();
                        for (PricingInformation jpe : datedPricings) {
                            if (earliest != null && jpe.getDate().compare(earliest) >= 0) {
                                continue;
                            }
                            pricings.addDatedPricing(jpe);
                        }
                    }
                    // ----- get project document element HourlyPrice -----
                    external = project.getValue("HourlyPrice");
                    // Unlike the customer price below, a project HourlyPrice of 0 is accepted and
                    // ends the search for an undated price.
                    if (external != null && !external.isNull()) {
                        Double projectCurrencyPrice = null;
                        if (project.hasValue("HourlyPrice2") && !project.getValue("HourlyPrice2").isNull()) {
                            projectCurrencyPrice = new Double(project.doubleValue("HourlyPrice2"));
                            Double reconvert = reconvertHourlyPrice(application, projectile,
                                    projectCurrencyPrice, invoiceDate, project);
                            if (reconvert != null)
                                external = new Value( reconvert.doubleValue() );
                        }
                        PricingInformation pricingInfo = new PricingInformation(project, external.doubleValue(), projectCurrencyPrice);
                        pricings.setUndatedPricing(pricingInfo);
                    }
                }
                
                // ----- get parent project document element -----
                if (!pricings.hasUndatedPricing()) {
                    // Walks up ParentProject links until an ancestor has an HourlyPrice; the first
                    // one found becomes the undated price and ends the walk. A project-currency
                    // HourlyPrice2 on the ancestor is reconverted with the currency of the job's
                    // own project.
                    DocumentLink parentProject = project.documentLinkValue("ParentProject");
                    while (parentProject != null) {
                        try {
                            Document parentProjectDoc = cache.getDocument(application, parentProject, true);
                            external = parentProjectDoc.getValue("HourlyPrice");
                            if (external != null && !external.isNull()) {
                                Double projectCurrencyPrice = null;
                                if (parentProjectDoc.hasValue("HourlyPrice2") && !parentProjectDoc.getValue("HourlyPrice2").isNull()) {
                                    projectCurrencyPrice = new Double(parentProjectDoc.doubleValue("HourlyPrice2"));
                                    Double reconvert = reconvertHourlyPrice(application, projectile,
                                            projectCurrencyPrice, invoiceDate, project);
                                    if (reconvert != null)
                                        external = new Value( reconvert.doubleValue() );
                                }
                                PricingInformation pricingInfo = new PricingInformation(parentProjectDoc, external.doubleValue(), projectCurrencyPrice);
                                pricings.setUndatedPricing(pricingInfo);
                                break;
                            }
                            parentProject = parentProjectDoc.documentLinkValue("ParentProject");
                        } catch (Exception ex) {
                            application.log(ex);
                            break;
                        }
                    }
                }
                
                // ----- get customer document element -----
                if (!pricings.hasUndatedPricing()) {
                    if (customer != null) {
                        external = customer.getValue("HourlyPrice");
                        // A customer HourlyPrice of 0 counts as unset. The project-currency value
                        // is derived with the rate: 100 at rate 1.1 gives 110.
                        if (external != null && !external.isNull() && external.doubleValue() != 0) {
                            // price in project currency is derived from the rate
                            PricingInformation pricingInfo = new PricingInformation(customer, external.doubleValue(), new Double(external.doubleValue() * projectCurrencyRate));
                            pricings.setUndatedPricing(pricingInfo);
                        }
                    }
                }
            }
            
            // The setting moves the employee sources: here they come ahead of the projectwise,
            // customerwise and occupation prices; in the branch further down they come after them.
            if (!settings.getEmployeeExternalPriceLowPriority()) {
                // Dated prices from the employee's own price list are added without the
                // earliest-date filter, even when an undated price already exists.
                employeePriceFromPriceDocument(employeeLink, pricings, application, settings,
                        cache, projectCurrency);
                // Contract ExternalPrice values become dated prices starting at ContractBegin,
                // limited by the earliest-date filter.
                employeePriceFromContract(employeeLink, pricings, application, settings,
                        cache);
                
                // The employee's flat ExternalPrice is the fallback only when no undated price
                // exists yet.
                if (!pricings.hasUndatedPricing()) {
                    employeePriceFromEmployeeDocument(employeeLink, pricings, application, settings,
                            cache);
                }
            }
            
            if (project != null) {
                
                Project projectUtil = new Project(project);
                
                // Occupation key for the projectwise and customerwise lookups; when the link is
                // missing or broken it stays null, and those lookups receive null.
                String occupationId = null;
                if (occupationLink != null) {
                    try {
                        occupationId = Links.getFirstKey(application, occupationLink);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                }
                
                // ----- get projectwise occupation document element -----
                Document projectWise = projectUtil.getProjectWiseOccupation(occupationId, cache);
                if (!pricings.hasUndatedPricing()) {
                    if (projectWise != null) {
                        external = projectWise.getValue("HourlyPrice");
                        if (external != null && !external.isNull()) {
                            Double projectCurrencyPrice = null;
                            if (projectWise.hasValue("HourlyPrice2") && !projectWise.getValue("HourlyPrice2").isNull()) {
                                projectCurrencyPrice = new Double(projectWise.doubleValue("HourlyPrice2"));
                                Double reconvert = reconvertHourlyPrice(application, projectile,
                                        projectCurrencyPrice, invoiceDate, project);
                                if (reconvert != null)
                                    external = new Value( reconvert.doubleValue() );
                            }
                            PricingInformation pricingInfo = new PricingInformation(projectWise, external.doubleValue(), projectCurrencyPrice);
                            pricings.setUndatedPricing(pricingInfo);
                        }
                        // Its dated prices are still merged after its own undated price was set,
                        // but only dates before the earliest one already collected are kept.
                        if (projectWise.hasValue("JobPriceExternal")) {
                            List<PricingInformation> datedPricings = PricingInformation.getPricings(application, projectWise, projectWise.documentLinkValue("JobPriceExternal"), projectCurrency);
                            DateTime earliest = pricings.getEarliestDate();
                            for (PricingInformation jpe : datedPricings) {
                                if (earliest != null && jpe.getDate().compare(earliest) >= 0) {
                                    continue;
                                }
                                pricings.addDatedPricing(jpe);
                            }
                        }
                    }
                }
                
                // ----- get customerwise occupation document element -----
                if (!pricings.hasUndatedPricing() && settings.getUseCustomerwiseOccupation()) {
                    if (customer != null) {
                        Customer customerUtil = new Customer(customer);
                        
                        Document customerWise = customerUtil.getCustomerWiseOccupation(occupationId, cache);
                        if (customerWise != null) {
                            if (customerWise.hasValue("JobPriceExternal")) {
                                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, customerWise, customerWise.documentLinkValue("JobPriceExternal"), projectCurrency);
                                DateTime earliest = pricings.getEarliestDate();
                                for (PricingInformation jpe : datedPricings) {
                                    if (earliest != null && jpe.getDate().compare(earliest) >= 0) {
                                        continue;
                                    }
                                    pricings.addDatedPricing(jpe);
                                }
                            }
                            external = customerWise.getValue("HourlyPrice");
                            if (external != null && !external.isNull()) {
                                PricingInformation pricingInfo = new PricingInformation(customerWise, external.doubleValue(), new Double(external.doubleValue() * projectCurrencyRate));
                                pricings.setUndatedPricing(pricingInfo);
                            }
                        }
                    }
                }
                
                // ----- get projectWiseExternalPrice ressource/price-document-element -----
                if (!pricings.hasUndatedPricing() && settings.getUseProjectwiseExternalPrice()) {
                    String employeeKey = null;
                    if (employeeLink != null) {
                        try {
                            employeeKey = Links.getFirstKey(application, employeeLink);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }
                    }
                    Document projectWiseEP = projectUtil.getProjectWiseExternalPrice(employeeKey, cache);
                    if (projectWiseEP != null) {
                        external = projectWiseEP.getValue("HourlyPrice");
                        if (external != null && !external.isNull()) {
                            Double projectCurrencyPrice = null;
                            if (projectWiseEP.hasValue("HourlyPrice2") && !projectWiseEP.getValue("HourlyPrice2").isNull()) {
                                projectCurrencyPrice = new Double(projectWiseEP.doubleValue("HourlyPrice2"));
                                Double reconvert = reconvertHourlyPrice(application, projectile,
                                        projectCurrencyPrice, invoiceDate, project);
                                if (reconvert != null)
                                    external = new Value( reconvert.doubleValue() );
                            }
                            PricingInformation pricingInfo = new PricingInformation(projectWiseEP, external.doubleValue(), projectCurrencyPrice);
                            pricings.setUndatedPricing(pricingInfo);
                        }
                    }
                }
                
                // ----- get customerWiseExternalPrice ressource/price-document-element -----
                if (!pricings.hasUndatedPricing() && settings.getUseCustomerwiseExternalPrice()) {
                    if (customer != null) {
                        Customer customerUtil = new Customer(customer);
                        String employeeKey = null;
                        if (employeeLink != null) {
                            try {
                                employeeKey = Links.getFirstKey(application, employeeLink);
                            } catch (DataNotFoundException ex) {
                                application.log(ex);
                            }
                        }
                        Document customerWiseEP = customerUtil.getCustomerWiseExternalPrice(employeeKey, cache);
                        if (customerWiseEP != null) {
                            external = customerWiseEP.getValue("HourlyPrice");
                            if (external != null && !external.isNull()) {
                                PricingInformation pricingInfo = new PricingInformation(customerWiseEP, external.doubleValue(), new Double(external.doubleValue() * projectCurrencyRate));
                                pricings.setUndatedPricing(pricingInfo);
                            }
                        }
                    }
                }
            }
            
            // ----- get occupation document element -----
            if (!pricings.hasUndatedPricing()) {
                // The occupation is the last source that is neither employee nor default; its
                // dated prices are merged before its HourlyPrice fills the undated slot.
                Document occupation = cache.getDocument(application, occupationLink, false);
                if (occupation != null) {
                    external = occupation.getValue("HourlyPrice");
                    
                    if (occupation.hasValue("JobPriceExternal")) {
                        List<PricingInformation> datedPricings = PricingInformation.getPricings(application, occupation, occupation.documentLinkValue("JobPriceExternal"), projectCurrency);
                        DateTime earliest = pricings.getEarliestDate();
                        for (PricingInformation jpe : datedPricings) {
                            if (earliest != null && jpe.getDate().compare(earliest) >= 0) {
                                continue;
                            }
                            pricings.addDatedPricing(jpe);
                        }
                    }
                    if (external != null && !external.isNull()) {
                        PricingInformation pricingInfo = new PricingInformation(occupation, external.doubleValue(), new Double(external.doubleValue() * projectCurrencyRate));
                        pricings.setUndatedPricing(pricingInfo);
                    }
                }
            }
            
            // Low-priority branch: the same three employee sources as above, now after every
            // project, customer and occupation source.
            if (settings.getEmployeeExternalPriceLowPriority()) {
                employeePriceFromPriceDocument(employeeLink, pricings, application, settings,
                        cache, projectCurrency);
                employeePriceFromContract(employeeLink, pricings, application, settings, cache);
                
                if (!pricings.hasUndatedPricing()) {
                    employeePriceFromEmployeeDocument(employeeLink, pricings, application, settings,
                            cache);
                }
            }
            
            // ----- default project budget is zero -----
            if (!pricings.hasUndatedPricing()) {
                PricingInformation pricingInfo = new PricingInformation(jobDoc, 0, new Double(0.0));
                pricings.setUndatedPricing(pricingInfo);
            }
            
            // Resource prices are recorded on every collected price, dated and undated, so each
            // period carries the same resource lookups.
            if (resourceLink != null || resourceLinks != null) {
                for (PricingInformation pricing : pricings.allPricings()) {
                    addResourcePrice(application, projectLink, occupationLink, employeeLink, resourceLink, resourceLinks,
                            cache, pricing, true);
                }
            }
        }
        
        // Paired with marker.enter above; it is skipped when profiling is off, because marker is
        // then null.
        if (marker != null) {
            marker.leave();
        }
        
        return pricings;
    }
    
    /**
     * Adds the employee's JobPriceExternal dated prices when employees may carry external prices;
     * no earliest-date filter and no undated check apply.
     */
    private static void employeePriceFromPriceDocument(DocumentLink employeeLink, JobPricings pricings, Application application, ProjectileSettings settings, ComputationCache cache, DocumentLink projectCurrency)
        throws DatastoreException {
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            Document employeeDocument = cache.getDocument(application, employeeLink, true);
            if (employeeDocument.hasValue("JobPriceExternal")) {
                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, employeeDocument, employeeDocument.documentLinkValue("JobPriceExternal"), projectCurrency);
                pricings.addDatedPricings(datedPricings);
            }
        }
    }
    
    /**
     * Turns each employee contract with an ExternalPrice into a dated price starting at
     * ContractBegin; contracts without ExternalPrice are skipped.
     */
    private static void employeePriceFromContract(DocumentLink employeeLink, JobPricings pricings, Application application, ProjectileSettings settings, ComputationCache cache)
        throws DatastoreException {
        
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            
            Document employeeDocument = cache.getDocument(application, employeeLink, true);
            // The earliest date is read once before the loop, so contracts only compete with
            // prices collected earlier, not with each other; a contract dated on or after that
            // date is dropped.
            DateTime earliest = pricings.getEarliestDate();
            
            Employee employeeUtil = new Employee(employeeDocument);
            
            for (Document contractDocument : employeeUtil.getContracts()) {
                
                Value externalPriceValue = contractDocument.getValue("ExternalPrice");
                if (externalPriceValue.isNull()) {
                    continue;
                }
                PricingInformation pricing = new PricingInformation(
                        contractDocument,
                        contractDocument,
                        contractDocument.dateValue("ContractBegin"),
                        externalPriceValue.doubleValue(),
                        null);
                
                if (earliest != null && pricing.getDate().compare(earliest) >= 0) {
                    continue;
                }
                pricings.addDatedPricing(pricing);
            }
        }
    }
    
    /**
     * Derives dated prices from contract salaries when the project has a BasisOfInternalPrice; the
     * salary field family is chosen by that value and by whether the project state is passive.
     */
    private static void employeePriceFromContract(Document jobDoc, DocumentLink employeeLink, Document projectDoc,
            JobPricings pricings, Application application, ProjectileSettings settings,
            ComputationCache cache)
        throws DatastoreException {
        
        if (projectDoc != null) {
            
            if (projectDoc.hasValue("BasisOfInternalPrice") && !projectDoc.getValue("BasisOfInternalPrice").isNull()) {
                
                byte mode = (byte) projectDoc.intValue("BasisOfInternalPrice");
                
                boolean passive = true;
                
                ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
                // The project counts as active when its Active value is not among the workflow's
                // passive states; only then may active and retro salaries replace the passive one.
                Collection passiveStates = projectWorkflowConfig.getPassiveStates();
                Value state = projectDoc.getValue("Active");
                if (!passiveStates.contains(state)) {
                    passive = false;
                }
                
                Document employeeDocument = cache.getDocument(application, employeeLink, true);
                DateTime earliest = pricings.getEarliestDate();
                
                Employee employeeUtil = new Employee(employeeDocument);
                
                for (Document contract : employeeUtil.getContracts()) {
                    
                    // Starts as a null double; if no branch fills it, the contract adds no price.
                    Value salary = new Value(Value.TYPE_DOUBLE);
                    // The Salary_0_Passive field must exist even for modes 1 and 2, and
                    // MODE_CLASSIC never enters; a mode value outside 0 to 3 matches no branch and
                    // adds nothing.
                    if (mode != MODE_CLASSIC && contract.hasValue("Salary_0_Passive")) {
                        
                        if (mode == MODE_DE) {
                            if (!contract.getValue("Salary_0_Passive").isNull()) {
                                salary = contract.getValue("Salary_0_Passive");
                            }
                        } else if (mode == MODE_EU7) {
                            if (!contract.getValue("Salary_1_Passive").isNull()) {
                                salary = contract.getValue("Salary_1_Passive");
                            }
                        } else if (mode == MODE_EU_REAL) {
                            if (!contract.getValue("Salary_2_Passive").isNull()) {
                                salary = contract.getValue("Salary_2_Passive");
                            }
                        }
                        
                        // For an active project the fields are applied in the order passive,
                        // active, retro, so the last non-null one wins. Example with mode 1:
                        // passive 70, active 80 and retro 85 give 85; without a retro value the
                        // result is 80.
                        if (!passive) {	// project state active
                            
                            if (mode == MODE_DE) {
                                if (!contract.getValue("Salary_0_Active").isNull()) {
                                    salary = contract.getValue("Salary_0_Active");
                                }
                                if (!contract.getValue("Salary_0_Retro").isNull()) {
                                    salary = contract.getValue("Salary_0_Retro");
                                }
                            } else if (mode == MODE_EU7) {
                                if (!contract.getValue("Salary_1_Active").isNull()) {
                                    salary = contract.getValue("Salary_1_Active");
                                }
                                if (!contract.getValue("Salary_1_Retro").isNull()) {
                                    salary = contract.getValue("Salary_1_Retro");
                                }
                            } else if (mode == MODE_EU_REAL) {
                                if (!contract.getValue("Salary_2_Active").isNull()) {
                                    salary = contract.getValue("Salary_2_Active");
                                }
                                if (!contract.getValue("Salary_2_Retro").isNull()) {
                                    salary = contract.getValue("Salary_2_Retro");
                                }
                            }
                        }
                    }
                    if (!salary.isNull()) {
                        PricingInformation pricing = new PricingInformation(
                                contract,
                                contract,
                                contract.dateValue("ContractBegin"),
                                salary.doubleValue(),
                                null);
                        
                        // Same earliest-date rule as for the ExternalPrice contracts: only dates
                        // before the earliest one already collected are added.
                        if (earliest != null && pricing.getDate().compare(earliest) >= 0) {
                            continue;
                        }
                        
                        pricings.addDatedPricing(pricing);
                    }
                }
            }
        }
    }
    
    /**
     * Sets the employee's flat ExternalPrice as the undated price; null or 0 is ignored.
     */
    private static void employeePriceFromEmployeeDocument(DocumentLink employeeLink, JobPricings pricings, Application application, ProjectileSettings settings, ComputationCache cache)
        throws DatastoreException {
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            Document employee = cache.getDocument(application, employeeLink, true);
            
            Value externalPrice = employee.getValue("ExternalPrice");
            if (externalPrice != null && !externalPrice.isNull() && externalPrice.doubleValue() != 0) {
                PricingInformation pricingInfo = new PricingInformation(employee, externalPrice.doubleValue(), null);
                pricings.setUndatedPricing(pricingInfo);
            }
        }
    }
    
    // ------------------------------------- //
    // ----- Resource Helper Functions ----- //
    // ------------------------------------- //
    
    public static double getResourcePrice(Document jobDoc, ComputationCache recalculateCache, PricingInformation pricingInfo)
        throws DatastoreException {
        // Convenience overload for the external price, collected into the given pricing object.
        return getResourcePrice(jobDoc, recalculateCache, pricingInfo, true);
    }
    
    /**
     * Get just the price of the linked resource.
     * @param jobDoc Job document
     * @param cache Computation cache
     * @return just the resource external price as a double value.
     * @throws DatastoreException Database problem
     */
    public static double getResourcePrice(Document jobDoc, ComputationCache cache)
        throws DatastoreException {
        // No pricing object is passed, so a fresh one is created and only its resource price is
        // returned.
        return getResourcePrice(jobDoc, cache, null, true);
    }
    
    
    /**
     * Get just the price of the linked resource.
     * @param jobDoc Job document
     * @param cache Computation cache
     * @param pricingInformation PricingInformation to collect the resource prices in
     * @param externalPrice flag for external (true) or internal (false) price
     * @return just the resource price as a double value.
     * @throws DatastoreException Database problem
     */
    public static double getResourcePrice(Document jobDoc, ComputationCache cache, PricingInformation pricingInformation, boolean externalPrice)
        throws DatastoreException {
        
        // ResourceItem counts only when non-null, and ResourceItems only when non-empty; with
        // neither, the result is 0 and the pricing object is not touched.
        double resourcePrice = 0;
        DocumentLink resourceItem = null;
        ValueList resourceItems = null;
        
        if (jobDoc.hasValue("ResourceItem") && !jobDoc.getValue("ResourceItem").isNull()) {
            resourceItem = jobDoc.documentLinkValue("ResourceItem");
        }
        if (jobDoc.hasValue("ResourceItems")) {
            ValueList resColl = jobDoc.collectionValue("ResourceItems");
            if (resColl.size() > 0) {
                resourceItems = resColl;
            }
        }
        
        if (resourceItem != null || resourceItems != null) {
            // The returned value is what the filled pricing object reports as its resource price;
            // a passed pricingInformation also keeps the added resources afterwards.
            resourcePrice = addResourcePrice(jobDoc.getApplication(),
                    jobDoc.documentLinkValue("Project"), jobDoc.documentLinkValue("Occupation"),
                    jobDoc.documentLinkValue("Employee"),
                    resourceItem, resourceItems, cache, pricingInformation, externalPrice).getResourcePrice();
        }
        
        return resourcePrice;
    }
    
    /**
     * Records the price of each linked resource on pricingInfo and returns it. For each resource
     * item, the first hit wins among the projectwise resource, the customerwise resource and the
     * item's own price. If that leaves the price at 0 or below, the HourlyPrice of the item's
     * occupation is recorded as well.
     */
    private static PricingInformation addResourcePrice(Application application, DocumentLink projectLink, DocumentLink occupationLink,
            DocumentLink employeeLink, DocumentLink resourceLink, ValueList resourceLinks,
            ComputationCache recalculateCache, PricingInformation pricingInfo, boolean externalPrice)
        throws DatastoreException {
        
        
        // A null pricing object is replaced by an empty one with no source document and price 0.
        if (pricingInfo == null) {
            pricingInfo = new PricingInformation(null, 0, null);
        }
        
        // ----- check for special project and customer wise prices and read project document -----
        Document project = recalculateCache.getDocument(application, projectLink, true);
        Document customer = null;
        boolean hasCustomerWiseResource;
        boolean hasProjectWiseResource;
        
        // Without a project there is no customer either, so neither projectwise nor customerwise
        // resource prices can apply.
        if (project != null) {
            DocumentLink customerLink = project.documentLinkValue("Customer");
            if (customerLink != null) {
                customer = recalculateCache.getDocument(application, customerLink, true);
            }
        }
        
        // A non-empty ResourceItems list takes precedence; the single ResourceItem link is then
        // ignored.
        if (resourceLinks != null && resourceLinks.size() > 0) {
            
            for(int i=0; i<resourceLinks.size();i++){

                try {

                    // Each item is read with access control off; an error on one item is logged,
                    // and the loop goes on with the next.
                    DocumentLink link = resourceLinks.get(i).documentLinkValue();
                    link.setAccessControl(false);
                    Document resourceItemDoc = application.getDocument( link );
                    
                    // The local price only decides whether the occupation fallback runs; the
                    // amounts themselves go into pricingInfo through addResource.
                    double localResourcePriceExt = 0;

                    {	// read context elements
                        hasCustomerWiseResource = false;
                        hasProjectWiseResource = false;

                        if (project != null) {

                            Project sa = new Project(project);

                            // Projectwise resource entries are matched by the item's Resource
                            // string; with externalPrice false, the PriceInternal field is read
                            // instead.
                            Document projectWiseResource = sa.getProjectWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                            if (projectWiseResource != null) {

                                Value external = projectWiseResource.getValue("PriceExternal");
                                if (!externalPrice) external = (projectWiseResource.getValue("PriceInternal"));
                                if (!external.isNull()) {
                                    localResourcePriceExt += external.doubleValue();
                                    hasProjectWiseResource = true;

                                    pricingInfo.addResource(resourceItemDoc, projectWiseResource, external.doubleValue());
                                }
                            }
                        }

                        // Customerwise entries are tried only when no projectwise price was found.
                        if (!hasProjectWiseResource && (customer != null)) {

                            Customer customerUtil = new Customer(customer);
                            Document customerWiseResource = customerUtil.getCustomerWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                            if (customerWiseResource != null) {

                                Value external = customerWiseResource.getValue("PriceExternal");
                                if (!externalPrice) external = (customerWiseResource.getValue("PriceInternal"));
                                if (!external.isNull()) {
                                    localResourcePriceExt += external.doubleValue();
                                    hasCustomerWiseResource = true;

                                    pricingInfo.addResource(resourceItemDoc, customerWiseResource, external.doubleValue());
                                }
                            }
                        }
                    }

                    // The item's own price requires PriceExternal to be set even in internal mode,
                    // in which PriceInternal is then read and recorded.
                    if (!hasCustomerWiseResource && !hasProjectWiseResource &&
                            (resourceItemDoc.getValue("PriceExternal") != null) && (!resourceItemDoc.getValue("PriceExternal").isNull())) {
                        if (externalPrice) {
                            localResourcePriceExt = resourceItemDoc.doubleValue("PriceExternal");
                            pricingInfo.addResource(resourceItemDoc, resourceItemDoc, resourceItemDoc.doubleValue("PriceExternal"));
                        } else {
                            localResourcePriceExt = resourceItemDoc.doubleValue("PriceInternal");
                            pricingInfo.addResource(resourceItemDoc, resourceItemDoc, resourceItemDoc.doubleValue("PriceInternal"));
                        }
                    }
                    // The occupation fallback reads HourlyPrice whatever externalPrice says. For
                    // example, an item with PriceExternal 0 and an occupation priced at 85 records
                    // both 0 and 85.
                    if (localResourcePriceExt <= 0 && (resourceItemDoc.getValue("Occupation") != null) && (!resourceItemDoc.getValue("Occupation").isNull())) {

                        DocumentLink resourceOccupationLink = resourceItemDoc.documentLinkValue("Occupation");
                        resourceOccupationLink.setAccessControl(false);
                        try {
                            Document resourceOccupationDoc = application.getDocument(resourceOccupationLink);
                            if ((resourceOccupationDoc.getValue("HourlyPrice") != null)
                                    && (!resourceOccupationDoc.getValue("HourlyPrice").isNull())) {

                                localResourcePriceExt = resourceOccupationDoc.doubleValue("HourlyPrice");
                                pricingInfo.addResource(resourceItemDoc, resourceOccupationDoc, localResourcePriceExt);
                            }
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (AccessException ex) {
                            application.log(ex);
                        }
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.log(ex);
                }

            }
        }
        else if (resourceLink != null) {
            
            // Single-link path with the same order as the list path; an error here ends the whole
            // lookup, since there is only one item.
            try {
                resourceLink.setAccessControl(false);
                Document resourceItemDoc = application.getDocument(resourceLink);
                
                double localResourcePrice = 0;
                
                {	// read context elements
                    hasCustomerWiseResource = false;
                    hasProjectWiseResource = false;
                    
                    if (project != null) {
                        
                        Project sa = new Project(project);
                        
                        Document projectWiseResource = sa.getProjectWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                        if (projectWiseResource != null) {
                            
                            Value external = projectWiseResource.getValue("PriceExternal");
                            if (!externalPrice) external = (projectWiseResource.getValue("PriceInternal"));
                            if (!external.isNull()) {
                                localResourcePrice += external.doubleValue();
                                hasProjectWiseResource = true;
                                
                                pricingInfo.addResource(resourceItemDoc, projectWiseResource, external.doubleValue());
                            }
                        }
                    }
                    
                    if (!hasProjectWiseResource && (customer != null)) {
                        
                        Customer customerUtil = new Customer(customer);
                        Document customerWiseResource = customerUtil.getCustomerWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                        if (customerWiseResource != null) {
                            
                            Value external = customerWiseResource.getValue("PriceExternal");
                            if (!externalPrice) external = (customerWiseResource.getValue("PriceInternal"));
                            if (!external.isNull()) {
                                localResourcePrice += external.doubleValue();
                                hasCustomerWiseResource = true;
                                
                                pricingInfo.addResource(resourceItemDoc, customerWiseResource, external.doubleValue());
                            }
                        }
                    }
                }
                
                // As in the list path, PriceExternal must be set, but PriceInternal is read in
                // internal mode.
                if (!hasCustomerWiseResource && !hasProjectWiseResource &&
                        (resourceItemDoc.getValue("PriceExternal") != null) && (!resourceItemDoc.getValue("PriceExternal").isNull())) {
                    localResourcePrice = resourceItemDoc.doubleValue(externalPrice ? "PriceExternal" : "PriceInternal");
                    pricingInfo.addResource(resourceItemDoc, resourceItemDoc, localResourcePrice);
                    
                }
                if (localResourcePrice <= 0 && (resourceItemDoc.getValue("Occupation") != null) && (!resourceItemDoc.getValue("Occupation").isNull())) {
                    
                    DocumentLink resourceOccupationLink = resourceItemDoc.documentLinkValue("Occupation");
                    resourceOccupationLink.setAccessControl(false);
                    try {
                        Document resourceOccupationDoc = application.getDocument(resourceOccupationLink);
                        if ((resourceOccupationDoc.getValue("HourlyPrice") != null)
                                && (!resourceOccupationDoc.getValue("HourlyPrice").isNull())) {
                            
                            localResourcePrice = resourceOccupationDoc.doubleValue("HourlyPrice");
                            pricingInfo.addResource(resourceItemDoc, resourceOccupationDoc, localResourcePrice);
                        }
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }
                }
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {
                application.log(ex);
            }
        }
        
        
        return pricingInfo;
    }
    
    // ---------------------------------------------------------------- //
    // ----- Calculation Functions for job cost with time periods ------ //
    // ---------------------------------------------------------------- //
    
    private static PricingInformation getPriceMatchingDate(List<PricingInformation> pricings, Date date) {
        
        // Scans the whole list and keeps overwriting with any entry that has no date or whose date
        // is not after the given date, so the last such entry wins. With an ascending list whose
        // undated entry comes first, this is the latest price in force: 90 undated, 100 from Mar 1
        // and 120 from Jun 1 give 100 for Apr 15 and 90 for Feb 10. A null date returns null.
        PricingInformation validPrice = null;
        
        if (date != null) {
            
            for (int i = 0, m = pricings.size(); i < m; i++) {
                
                PricingInformation pricingInformation = pricings.get(i);
                
                DateTime priceDate = pricingInformation.getDate();
                
                if (priceDate == null) {
                    validPrice = pricingInformation;
                } else if (!priceDate.getTime().after(date)) {
                    validPrice = pricingInformation;
                }
            }
        }
        return validPrice;
    }
    
    private static double calculateTimeBasedCost(List<PricingInformation> pricings, Document job, DateTime start, DateTime end, PricingMode mode,
            boolean allowOverBilling, ProjectileSettings settings, boolean takePriceFromPeriodOccupation, boolean averaged) {
        
        // Rounding and man-day settings are read once per call and handed to the iterator.
        boolean roundTimesToBeBilled = settings.getRoundTimesToBeBilled();
        boolean roundCostsToBeBilled = settings.getRoundCostsToBeBilled();
        boolean calculateWithManDays = settings.getCalculateWithManDays();
        boolean includeOnlyCheckedTime = settings.getIncludeOnlyCheckedTimes();
        
        Application application = job.getApplication();
        
        // Time bits of this job whose Date lies between start and end; both bounds are inclusive
        // and each is optional.
        Query query = Query.create(false, DocumentType.TIME_BIT);
        
        // Date is marked for early loading with earlyLoad; the iterator reads it on every bit to
        // choose the price.
        SQLDatastore.earlyLoad(query, "Date");
        
        query.add("Job", "=", new Value(job));
        if (J.notNull(start)) {
            query.add("Date", ">=", new Value(start));
        }
        if (J.notNull(end)) {
            query.add("Date", "<=", new Value(end));
        }
        
        if (mode == PricingMode.ASSESSABLE_TIME_TT || mode == PricingMode.ASSESSABLE_TIME_TT_TRACKED || mode == PricingMode.ASSESSABLE_TIME_TT_BOOKED) {
            // Matching InvoiceHeader against an empty document-link value keeps the TT modes to
            // bits not yet tied to an invoice header.
            query.add("InvoiceHeader", "=", new Value(Value.TYPE_DOCUMENT_LINK));
        }
        
        if (mode == PricingMode.ASSESSABLE_TIME_UNCHECKED) {
            // UNCHECKED overrides the setting, so unchecked bits count too.
            includeOnlyCheckedTime = false;
        }
        
        // Cache for occupation to projectwise-occupation lookups, shared by all bits of this one
        // call.
        Map<Document, Document> projectwiseOccupationsMap = new HashMap<Document, Document>();
        
        TimeBitIterator timeBitIterator = new ExternalJobPricing.TimeBitIterator(application, job, pricings, projectwiseOccupationsMap, mode,
                includeOnlyCheckedTime, takePriceFromPeriodOccupation, roundTimesToBeBilled, calculateWithManDays, roundCostsToBeBilled,
                allowOverBilling);
        // The query runs on a new instance of the default datastore and hands each bit to the
        // iterator instead of collecting them.
        Datastore clonedDatastore = application.getDefaultDatastore().newInstance();
        clonedDatastore.query(query, timeBitIterator);
        
        // The totals are read once the query has passed every bit through iterate.
        double result = timeBitIterator.getResult();
        double sumTime = timeBitIterator.getSumTime();
        
        // price is only set in man-day mode without time rounding; then the hour sum is converted
        // to man days, and the total is recomputed from that single price, replacing the per-bit
        // amounts.
        Double price = timeBitIterator.getPrice();
        //this is not the case when we count time based on periods of OCCUPATIONS
        if (calculateWithManDays && price != null) {
            // time is rounded to whole man days with 3 decimals
            sumTime = Value.round(sumTime / ILVUtils.HOURS_PER_DAY, 3) * ILVUtils.HOURS_PER_DAY;
            result = sumTime * price;
        }
        // Example: 500 over 4 hours averages to 125; with no time the result is 0 instead of a
        // division by zero.
        if (averaged) {
            // This divides the result above, in man-day mode the man-day value, by the time.
            result = sumTime > 0 ? result / sumTime : 0.0;
        }
        
        // Totals and averages alike are returned rounded to 2 decimals.
        return Value.round(result, 2);
    }
    
    /**
     * Per-call accumulator fed one time bit at a time by the datastore query; result, sumTime and
     * price carry across bits and are read once the query finishes.
     */
    private static class TimeBitIterator implements QueryIterator {
        
        private Application application;
        private List<PricingInformation> pricings;
        private PricingMode mode;
        private boolean includeOnlyCheckedTime;
        private boolean takePriceFromPeriodOccupation;
        private boolean roundTimesToBeBilled;
        private boolean calculateWithManDays;
        /**
         * Occupation to projectwise-occupation cache; only found entries are stored, so a missing
         * match is queried again for the next bit with that occupation.
         */
        private Map<Document, Document> projectwiseOccupationsMap;
        private boolean roundCostsToBeBilled;
        private boolean allowOverBilling;
        private Document job;
        
        /**
         * Money total across bits; it stays unused in man-day mode, where the caller recomputes
         * the total.
         */
        private double result = 0;
        /**
         * Hours summed from the bit times, each rounded to 6 decimals.
         */
        private double sumTime = 0;
        /**
         * The total price of the first bit in man-day mode; it stays null otherwise.
         */
        private Double price = null;
        
        public TimeBitIterator(Application application, Document job, List<PricingInformation> pricings,
                Map<Document, Document> projectwiseOccupationsMap, PricingMode mode,
                boolean includeOnlyCheckedTime, boolean takePriceFromPeriodOccupation,
                boolean roundTimesToBeBilled, boolean calculateWithManDays, boolean roundCostsToBeBilled,
                boolean allowOverBilling) {
            this.application = application;
            this.job = job;
            this.pricings = pricings;
            this.projectwiseOccupationsMap = projectwiseOccupationsMap;
            this.mode = mode;
            this.includeOnlyCheckedTime = includeOnlyCheckedTime;
            this.takePriceFromPeriodOccupation = takePriceFromPeriodOccupation;
            this.roundTimesToBeBilled = roundTimesToBeBilled;
            this.calculateWithManDays = calculateWithManDays;
            this.roundCostsToBeBilled = roundCostsToBeBilled;
            this.allowOverBilling = allowOverBilling;
        }
        
        public Double getPrice() {
            return price;
        }
        
        public double getSumTime() {
            return sumTime;
        }
        
        public double getResult() {
            return result;
        }
        
        /**
         * Prices one time bit at the price in force on its Date and adds to the running totals; it
         * returns true for every bit.
         */
        @Override
        public boolean iterate(Document timeBit, boolean useAccessControl) {
            
            Date date = timeBit.dateValue("Date").getTime();
            PricingInformation pricingInformation = getPriceMatchingDate(pricings, date);
            // A bit with no matching price is skipped entirely: neither time nor cost is counted.
            if (pricingInformation != null) {
                
                double time = 0.0;
                // Actual time is taken unrounded from Time; for example, 2.5 hours at 100 add 250.
                if (mode == PricingMode.ACTUAL_TIME) {
                    time = timeBit.doubleValue("Time");
                    result += pricingInformation.getTotalPrice() * time;
                } else if (mode == PricingMode.ASSESSABLE_TIME ||
                         mode == PricingMode.ASSESSABLE_TIME_TT ||
                         mode == PricingMode.ASSESSABLE_TIME_TT_TRACKED ||
                         mode == PricingMode.ASSESSABLE_TIME_TT_BOOKED ||
                         mode == PricingMode.ASSESSABLE_TIME_UNCHECKED ) {
                    
                    double assTime = 0.0;
                    
                    // The branches are exclusive. This one handles normal assessable time. The
                    // next one prices the checked time alone when checked-only is in effect. The
                    // last one applies when prices come from the period occupation.
                    if (!includeOnlyCheckedTime && !takePriceFromPeriodOccupation) {
                        boolean useTime = true;
                        
                        // Bits without a BookedTime field are always counted in both TT_TRACKED
                        // and TT_BOOKED.
                        if (mode == PricingMode.ASSESSABLE_TIME_TT_TRACKED) {
                            if (timeBit.hasValue("BookedTime") && timeBit.booleanValue("BookedTime")) {
                                useTime = false;
                            }
                        } else if (mode == PricingMode.ASSESSABLE_TIME_TT_BOOKED) {
                            if (timeBit.hasValue("BookedTime") && !timeBit.booleanValue("BookedTime")) {
                                useTime = false;
                            }
                        }
                        
                        if (useTime) {
                            time = timeBit.doubleValue("AssessableTime");
                            // Rounding time to 2 decimals comes first and excludes man-day mode;
                            // for example, 1.234 h become 1.23 h, costing 123 at 100.
                            if (roundTimesToBeBilled) {
                                time = Value.round(time, 2);
                            } else if (calculateWithManDays) {
                                // Man-day mode prices everything at the first bit's price; the
                                // per-bit cost is skipped below and rebuilt by the caller.
                                if (price == null) {
                                    price = pricingInformation.getTotalPrice();
                                }
                                assTime += Value.round(time, 6);
                            }
                            assTime += time;
                            if (!calculateWithManDays) {
                                double cost = pricingInformation.getTotalPrice() * time;
                                // The cost per bit is rounded to cents only when over-billing is
                                // not allowed.
                                if (!allowOverBilling && roundCostsToBeBilled) {
                                    cost = Value.round(cost, 2);
                                }
                                result += cost;
                            }
                        }
                    } else if (!takePriceFromPeriodOccupation) {
                        // An unchecked bit keeps `time` at 0.0 and adds neither time nor cost.
                        if (includeOnlyCheckedTime) {
                            if (timeBit.booleanValue("Checked")) {
                                time = timeBit.doubleValue("AssessableTime");
                            }
                        } else {
                            time = timeBit.doubleValue("AssessableTime");
                        }
                        result += pricingInformation.getTotalPrice() * time;
                    }
                    else {
                        // Period-occupation branch: each bit may be priced from its own occupation
                        // instead of the collected list, which only supplies the starting value.
                        double periodAssTime = timeBit.doubleValue("AssessableTime");
                        if (roundTimesToBeBilled) {
                            periodAssTime = Value.round(periodAssTime, 2);
                        }
                        double periodPrice = pricingInformation.getTotalPrice();
                        if (takePriceFromPeriodOccupation) {
                            
                            // Override order: the collected price, then the bit occupation's
                            // HourlyPrice when it is set, then the projectwise occupation of the
                            // job's project for that occupation.
                            DocumentLink occupationLink = timeBit.documentLinkValue("Occupation");
                            try {
                                if (occupationLink != null) {
                                    occupationLink.setAccessControl(false);
                                    Document occupationDoc = application.getDocument(occupationLink);
                                    if (occupationDoc != null) {
                                        
                                        if (!occupationDoc.getValue("HourlyPrice").isNull()) {
                                            periodPrice = occupationDoc.doubleValue("HourlyPrice");
                                        }
                                        
                                        // A cached projectwise occupation wins over the
                                        // occupation's own HourlyPrice.
                                        if (projectwiseOccupationsMap.containsKey(occupationDoc)) {
                                            Document projectwiseOccupation = projectwiseOccupationsMap.get(occupationDoc);
                                            if (projectwiseOccupation != null) {
                                                periodPrice = projectwiseOccupation.doubleValue("HourlyPrice"); 
                                            }
                                        } else {
                                            
                                            // Looks up a projectwise occupation for this
                                            // occupation and the job's Project; only the first hit
                                            // is used and cached.
                                            Query query = Query.create(false, "ProjectwiseOccupation");
                                            query.add("Occupation", "=", new Value(occupationDoc.createDocumentLink()));
                                            query.add("Project", "=", job.getValue("Project"));
                                            
                                            CollectionDocument temp = application.performQuery(query);
                                            if (temp.getDocumentCount() > 0) {
                                                Document projectwiseOccupation = temp.getDocument(0);
                                                if (projectwiseOccupation != null) {
                                                    periodPrice = projectwiseOccupation.doubleValue("HourlyPrice");
                                                    
                                                    projectwiseOccupationsMap.put(occupationDoc, projectwiseOccupation);
                                                }
                                            }
                                        }
                                        
                                    }
                                }
                            } catch (Exception ex) {
                                // Any error in the occupation lookup is logged, and the price
                                // reached so far is used.
                                application.log(ex);
                            }
                        }
                        
                        // For example, 7.5 h at 96 give 720 before the optional rounding.
                        double periodCost = periodAssTime * periodPrice;
                        // Here the cost is rounded whenever cost rounding is on, whether
                        // over-billing is allowed or not.
                        if (roundCostsToBeBilled) {
                            periodCost = Value.round(periodCost, 2);
                        }
                        result += periodCost;
                    }
                }
                // In the period-occupation branch time stays 0, so those bits add cost but no
                // hours.
                sumTime += Value.round(time, 6);
            }
            
            return true;
        }
    }
    
    private static double[] calculateEstimatedTimeBasedCost(List<PricingInformation> pricings, Document job, DateTime start, DateTime end, boolean useJobPlannings) {
        
        // Result pair: [0] in default currency, [1] in project currency.
        double[] result = new double[2];
        
        double defaultCurrencyPrice = 0.0;
        double projectCurrencyPrice = 0.0;
        
        int numberPricings = pricings.size();
        // Without bounds and with exactly one price, EstimatedTime is multiplied by it directly
        // using getTotalPrice, as the period path does.
        if (start == null && end == null && numberPricings == 1) {
            
            defaultCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.get(0).getTotalPrice();
            projectCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.get(0).getProjectCurrencyPrice();
            
        } else {
            
            // The job's planning range bounds the work; a requested range wholly outside it yields
            // zeros.
            DateTime jobStart = job.dateValue("BeginDatePlanning");
            DateTime jobEnd = job.dateValue("EndDatePlanning");
            
            if (end != null && end.compare(jobStart) < 0) {
                defaultCurrencyPrice = 0.0;
            } else if (start != null && jobEnd.compare(start) < 0) {
                defaultCurrencyPrice = 0.0;
            } else {
                
                Application application = job.getApplication();
                
                Projectile projectile = application.getComponentOfType(Projectile.class);
                ComputationCache computationCache = ComputationCache.getInstance(application);
                
                Job jobUtil = new Job(job);
                
                // Open bounds are filled from the job's planning dates.
                if (start == null) {
                    start = jobStart;
                }
                if (end == null) {
                    end = jobEnd;
                }
                
                DateTime currentStart = new DateTime(start);
                
                // Each price covers the days from currentStart to the day before the next price's
                // date; the last one runs to end. Example: for the range Apr 1 to Jul 31, with a
                // second price from Mar 1 and a third from Jun 1, the first price's period ends
                // Feb 28 and is skipped, and then Apr 1 to May 31 and Jun 1 to Jul 31 are priced.
                for (int i = 0; i < numberPricings && currentStart.compare(end) <= 0; i++) {
                    
                    PricingInformation currentPricing = pricings.get(i);
                    
                    DateTime periodEnd = new DateTime(end);
                    
                    if (i < numberPricings - 1) {
                        PricingInformation nextPricing = pricings.get(i + 1);
                        periodEnd = nextPricing.getDate();
                        periodEnd.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    
                    // A period that ends before currentStart is skipped without moving
                    // currentStart.
                    if (currentStart.compare(periodEnd) <= 0) {
                        
                        try {
                            
                            double estimatedTime = 0.0;
                            
                            // With plannings, the JobDocument view returns the planned time for
                            // the exact period; otherwise getEstimatedWorkingTime for the same
                            // dates is used.
                            if ( useJobPlannings ) {
                                de.norvovex.pmkernel.Job jobEntity = new JobDocument( job );
                                estimatedTime = jobEntity.getPlannedTime( projectile, currentStart.getTime(), periodEnd.getTime(), computationCache, false, false );
                            }
                            else {
                                estimatedTime = jobUtil.getEstimatedWorkingTime(currentStart, periodEnd);
                            }
                            
                            // Hours per period are rounded to 3 decimals before they are
                            // multiplied; for example, 12.3456 h become 12.346 and add 1234.6 at
                            // 100.
                            estimatedTime = Value.round(estimatedTime, 3);
                            
                            defaultCurrencyPrice += estimatedTime * currentPricing.getTotalPrice();
                            projectCurrencyPrice += estimatedTime * currentPricing.getProjectCurrencyPrice();
                            
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        }
                        
                        // The next period starts on the day after this one ends.
                        currentStart = periodEnd;
                        currentStart.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }
        
        result[0] = defaultCurrencyPrice;
        result[1] = projectCurrencyPrice;
        
        return result;
    }
    
    /**
     * Same period split as the estimated cost; the time per period is the job's target working
     * time, unrounded and multiplied by the work price.
     */
    private static double[] calculateTargetTimeBasedCost(JobPricings pricings, Document job, DateTime start, DateTime end) {
        
        double[] result = new double[2];
        
        double defaultCurrencyPrice = 0.0;
        double projectCurrencyPrice = 0.0;
        
        int numberPricings = pricings.asOldStyleList().size();
        // Without bounds and with a single price, TargetTime is multiplied by the total price
        // here, while the period path uses the work price.
        if (start == null && end == null && numberPricings == 1) {
            
            defaultCurrencyPrice = job.doubleValue("TargetTime") * pricings.asOldStyleList().get(0).getTotalPrice();
            projectCurrencyPrice = job.doubleValue("TargetTime") * pricings.asOldStyleList().get(0).getProjectCurrencyPrice();
            
        } else {
            
            DateTime jobStart = job.dateValue("BeginDatePlanning");
            DateTime jobEnd = job.dateValue("EndDatePlanning");
            
            if (end != null && end.compare(jobStart) < 0) {
                defaultCurrencyPrice = 0.0;
            } else if (start != null && jobEnd.compare(start) < 0) {
                defaultCurrencyPrice = 0.0;
            } else {
                
                Application application = job.getApplication();
                
                Job jobUtil = new Job(job);
                
                if (start == null) {
                    start = jobStart;
                }
                if (end == null) {
                    end = jobEnd;
                }
                
                DateTime currentStart = new DateTime(start);
                
                for (int i = 0; i < numberPricings && currentStart.compare(end) <= 0; i++) {
                    
                    PricingInformation currentPricing = pricings.asOldStyleList().get(i);
                    
                    DateTime periodEnd = new DateTime(end);
                    
                    if (i < numberPricings - 1) {
                        PricingInformation nextPricing = pricings.asOldStyleList().get(i + 1);
                        periodEnd = nextPricing.getDate();
                        periodEnd.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    
                    if (currentStart.compare(periodEnd) <= 0) {
                        
                        try {
                            
                            double targetTime = 0.0;
                            targetTime = jobUtil.getTargetWorkingTime(currentStart, periodEnd, false, false, null, null);
                            
                            // Target time times work price per period: for example, 40 h at 95 add
                            // 3800; the project-currency sum uses the project-currency price.
                            defaultCurrencyPrice += targetTime * currentPricing.getWorkPrice();
                            projectCurrencyPrice += targetTime * currentPricing.getProjectCurrencyPrice();
                            
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        }
                        
                        currentStart = periodEnd;
                        currentStart.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }
        
        result[0] = defaultCurrencyPrice;
        result[1] = projectCurrencyPrice;
        
        return result;
    }
    
    /**
     * Same period split; the time per period is the planned time through the passed cache,
     * unrounded and without an error catch per period.
     */
    private static double[] calculatePlannedTimeBasedCost(JobPricings pricings, Document job, DateTime start, DateTime end, ComputationCache recalculateCache) {
        
        double[] result = new double[2];
        
        double defaultCurrencyPrice = 0.0;
        double projectCurrencyPrice = 0.0;
        
        int numberPricings = pricings.asOldStyleList().size();
        // The single-price shortcut uses EstimatedTime and the total price, whereas the period
        // path uses planned time and the work price.
        if (start == null && end == null && numberPricings == 1) {
            
            defaultCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.asOldStyleList().get(0).getTotalPrice();
            projectCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.asOldStyleList().get(0).getProjectCurrencyPrice();
            
        } else {
            
            DateTime jobStart = job.dateValue("BeginDatePlanning");
            DateTime jobEnd = job.dateValue("EndDatePlanning");
            
            if (end != null && end.compare(jobStart) < 0) {
                defaultCurrencyPrice = 0.0;
            } else if (start != null && jobEnd.compare(start) < 0) {
                defaultCurrencyPrice = 0.0;
            } else {
                
                Application application = job.getApplication();
                
                // The Projectile component is needed by getPlannedTime below.
                Projectile projectile = application.getComponentOfType(Projectile.class);
                de.norvovex.pmkernel.Job jobUtil = new de.norvovex.pmkernel.Job(job);
                
                if (start == null) {
                    start = jobStart;
                }
                if (end == null) {
                    end = jobEnd;
                }
                
                DateTime currentStart = new DateTime(start);
                
                for (int i = 0; i < numberPricings && currentStart.compare(end) <= 0; i++) {
                    
                    PricingInformation currentPricing = pricings.asOldStyleList().get(i);
                    
                    DateTime periodEnd = new DateTime(end);
                    
                    if (i < numberPricings - 1) {
                        PricingInformation nextPricing = pricings.asOldStyleList().get(i + 1);
                        periodEnd = nextPricing.getDate();
                        periodEnd.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    
                    if (currentStart.compare(periodEnd) <= 0) {
                        
                        double estimatedTime = 0.0;
                        
                        estimatedTime = jobUtil.getPlannedTime(projectile, currentStart.getTime(), periodEnd.getTime(), recalculateCache, false, false);
                        
                        defaultCurrencyPrice += estimatedTime * currentPricing.getWorkPrice();
                        projectCurrencyPrice += estimatedTime * currentPricing.getProjectCurrencyPrice();
                        
                        currentStart = periodEnd;
                        currentStart.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }
        
        result[0] = defaultCurrencyPrice;
        result[1] = projectCurrencyPrice;
        
        return result;
    }
    
    /**
     * Calculate the Price or Amount Field (with postfix '2') as project currency value.
     * 
     * @param doc The document where project currency modifications should occur
     * @param field The field that will change
     */
    public static void convertChangedPrice(Document doc, String field) {
        
        // Keeps field and its project-currency twin field + "2" consistent; documents without the
        // twin are left alone. The project is the document itself or its Project link, and a
        // reloaded copy of the stored document shows which of the two values the user changed.
        String field2 = field + "2";
        if (doc.hasValue(field2)) {
            Application application = doc.getApplication();
            // Copy used to compare old and new values; for a stored document it is refreshed
            // below.
            Document original = new Document(doc, true, false);
            Document project = null;
            double projectCurrencyRate = 1;
            
            // A Project document is its own project; other documents use their Project link with
            // access control off.
            if (doc.getType().equals("Project")) {
                project = doc;
            } else if (!doc.getValue("Project").isNull()) {
                DocumentLink link = doc.documentLinkValue("Project");
                link.setAccessControl(false);
                try {
                    // An inaccessible project is ignored, leaving the rate at 1.
                    project = application.getDocument(link);
                } catch (AccessException ex) {
                    // project may not be accessible
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
            
            // Only documents whose state is not 0 get a reloaded original; with state 0 the
            // comparison below is skipped.
            if (doc.getState() != 0) {
                try {
                    original.cloneFrom(doc, true, false, false);
                    original.reload();
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
            
            if (!doc.getValue(field2).isNull()) {
                if (project != null) {
                    // The rate comes from the project Rate or from today's exchange rate from
                    // default to project currency; unlike the pricing path, the job's
                    // DocumentCurrencyRate is not consulted.
                    if (project.hasValue("Rate") && !project.getValue("Rate").isNull()) {
                        projectCurrencyRate = project.doubleValue("Rate");
                    } else if (project.hasValue("Currency") && !project.getValue("Currency").isNull()) {
                        
                        DateTime today = new DateTime();
                        today.setMidnight(false);
                        Projectile projectile = application.getComponentOfType(Projectile.class);
                        String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
                        DocumentLink currencyLink = project.documentLinkValue("Currency");
                        currencyLink.setAccessControl(false);
                        Currency projectCurrency = projectile.getCurrencyByLink(currencyLink);
                        String printConstantPro = projectCurrency.getPrintConstant();
                        
                        if (!printConstantDef.equals(printConstantPro)) {
                            
                            MoneyExchange moneyExchange = projectile.getMoneyExchange();
                            try {
                                projectCurrencyRate = moneyExchange.convert(1.0, printConstantDef, printConstantPro, today);
                            } catch (NoExchangeRateException ex) {
                                application.log(ex);
                            }
                        }
                    }
                }
                
                // Current values of both fields; a document without Currency compares as an empty
                // link.
                double price = doc.doubleValue(field);
                double price2 = doc.doubleValue(field2);
                Value currency = new Value(Value.TYPE_DOCUMENT_LINK);
                if (doc.hasValue("Currency")) {
                    currency = doc.getValue("Currency");
                }
                
                // With state 0 the default value is always derived: price2 110 at rate 1.1 gives
                // 100.
                if (doc.getState() == 0) {
                    price = price2 / projectCurrencyRate;
                } else if (original != null) {
                    double priceOld = original.doubleValue(field);
                    double priceOld2 = original.doubleValue(field2);
                    Value currencyOld = new Value(Value.TYPE_DOCUMENT_LINK);
                    if (original.hasValue("Currency")) {
                        currencyOld = original.getValue("Currency");
                    }
                    
                    // Calculate changed price
                    boolean priceChanged = !MathUtils.equal(priceOld, price, 1e-6);
                    boolean price2Changed = !MathUtils.equal(priceOld2, price2, 1e-6);
                    // The currency comparison is tested first; when it holds, price is rederived
                    // from price2 only if the document has a Budget2 field and the rate is not 0.
                    if (currency.compareTo((byte) 1, currencyOld)) {
                        if (doc.hasValue("Budget2") && projectCurrencyRate != 0) {
                            price = price2 / projectCurrencyRate;
                        }
                    } else if (price2Changed && !priceChanged) {
                        // Only price2 changed: price follows by dividing by the rate.
                        if (projectCurrencyRate != 0) {
                            price = price2 / projectCurrencyRate;
                        }
                    } else if (priceChanged && !price2Changed) {
                        // Only price changed: price2 follows, for example 100 at rate 1.1 gives
                        // 110.
                        price2 = price * projectCurrencyRate;
                    } else if (project != null && project.hasValue("Rate") && !project.getValue("Rate").isNull()) {
                        // set new rate
                        projectCurrencyRate = project.doubleValue("Rate");
                        // Both changed or neither: with a project Rate set, price is rederived
                        // from price2 using that rate; otherwise both stay as entered.
                        if (projectCurrencyRate != 0) {
                            price = price2 / projectCurrencyRate;
                        }
                    }
                }
                // Round values
                price = Value.round(price, 6);
                price2 = Value.round(price2, 6);
                // set new price values
                doc.setValue(field, price);
                doc.setValue(field2, price2);
                
            } else {
                // An empty twin clears the default value only when the project has a Budget2
                // field.
                if (project != null && project.hasValue("Budget2")) {
                    doc.setValue(field, new Value(Value.TYPE_DOUBLE)); // null 
                }
            }
        }
    }
    
    /**
     * For a project, pushes its Currency and Rate down to the subprojects and saves them. It then
     * saves, unchanged, each job with ExternalPrice2 and each projectwise occupation or
     * projectwise external price with HourlyPrice2. Other document types are ignored, and a
     * failure on one document is logged without stopping the others.
     */
    public static void inheritCurrencyChange(Document doc) {
        Application application = doc.getApplication();
        if (doc.getType().equals("Project")) {
            
            Project projectUtil = new Project(doc);
            
            // getSubprojects(true, false) decides which subprojects receive the values; each one
            // is saved on its own.
            CollectionDocument subs = projectUtil.getSubprojects(true, false);
            for (int j = 0; j < subs.getDocumentCount(); j++) {
                Document sub = subs.getDocument(j);
                try {
                    if (sub != null) {
                        sub.setValue("Currency", doc.getValue("Currency"));
                        sub.setValue("Rate", doc.getValue("Rate"));
                        sub.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
                
            }
            
            CollectionDocument jobs = projectUtil.getJobs(true, false);
            for (int j = 0; j < jobs.getDocumentCount(); j++) {
                Document job = jobs.getDocument(j);
                try {
                    if (job != null && job.hasValue("ExternalPrice2") && !job.getValue("ExternalPrice2").isNull()) {
                        job.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
                
            }
            
            CollectionDocument pwocs = projectUtil.getActualOfType(true, false, "ProjectwiseOccupation");
            for (int c = 0; c < pwocs.getDocumentCount(); c++) {
                Document pwoc = pwocs.getDocument(c);
                try {
                    if (pwoc != null && pwoc.hasValue("HourlyPrice2") && !pwoc.getValue("HourlyPrice2").isNull()) {
                        pwoc.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
            
            CollectionDocument pweps = projectUtil.getActualOfType(true, false, "ProjectwiseExternalPrice");
            for (int e = 0; e < pweps.getDocumentCount(); e++) {
                Document pwep = pweps.getDocument(e);
                try {
                    if (pwep != null && pwep.hasValue("HourlyPrice2") && !pwep.getValue("HourlyPrice2").isNull()) {
                        pwep.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }
    }
    
    /**
     * set the amount of a document (external)
     * @param document the document where the amount should be set (normally lines of offers, confirmations or invoices
     * @param insert true if these amount should be set if it changes anyway (offer lines), else only if these value is NULL (invoice lines)
     */
    public static void setProjectCurrencyAmount(Document document, boolean insert) {
        // Delegates with force false.
        setProjectCurrencyAmount(document, insert, false);
    }
    
    /**
     * set the amount of a document (external)
     * @param document the document where the amount should be set (normally lines of offers, confirmations or invoices
     * @param insert true if these amount should be set if it changes anyway (offer lines), else only if these value is NULL (invoice lines)
     * @param force true if the project currency amount should be recalculated in every case
     */
    public static void setProjectCurrencyAmount(Document document, boolean insert, boolean force) {
        // Works only on documents with an AmountExternal2 field; it decides between converting
        // default to project currency, reconverting the other way, or doing nothing.
        if (document.hasValue("AmountExternal2")) {
            Application application = document.getApplication();
            // startConvert writes project-currency values from default ones; startReConvert does
            // the reverse.
            boolean startConvert = false;
            boolean startReConvert = false;
            
            // first install or new line 
            if (insert && !(document.hasValue( "Source" ) && !document.getValue( "Source" ).isNull() && document.documentLinkValue("Source").getType().equals("Job"))) {
                if (document.getValue("AmountExternal2").isNull())
                    startConvert = true;
            } else {
                // Otherwise the reloaded stored version is compared with the current one at a
                // tolerance of 0.002: a missing or changed AmountExternal converts, and otherwise
                // a changed AmountExternal2 reconverts.
                Document original = new Document(document, true, false);
                if (document.getState() != 0) {
                    try {
                        original.cloneFrom(document, true, false, false);
                        original.reload();
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }
                if (document.getValue("AmountExternal").isNull()) {
                    startConvert = true;
                } else if (!MathUtils.equal(original.doubleValue("AmountExternal"), document.doubleValue("AmountExternal"), 2e-3)) {
                    startConvert = true;
                } else if (!MathUtils.equal(original.doubleValue("AmountExternal2"), document.doubleValue("AmountExternal2"), 2e-3)) {
                    startReConvert = true;
                }
            }
            
            // DoNotRecalculate suppresses conversion, but neither a forced conversion nor a
            // reconversion.
            if (startConvert && document.hasValue("DoNotRecalculate")) {
                startConvert = !document.booleanValue("DoNotRecalculate");
            }
            
            if (startConvert || force) {
                // Start conversion
                Double projectCurrencyRate = getProjectCurrencyRate(application, document);
                // A null rate leaves everything untouched. Example: 1000 at rate 1.1 over 10 hours
                // give AmountExternal2 1100 and UnitPrice2 110; AmountInternal2 follows when
                // present.
                if (projectCurrencyRate != null) {
                    double amount = document.doubleValue("AmountExternal");
                    document.setValue("AmountExternal2", amount * projectCurrencyRate);
                    if (document.hasValue("UnitPrice") && document.hasValue("UnitPrice2") && document.hasValue("Hours")) {
                        double hours = document.doubleValue("Hours");
                        if (hours != 0)
                            document.setValue("UnitPrice2", amount * projectCurrencyRate / hours);
                    }
                    if (document.hasValue("AmountInternal2")) {
                        amount = document.doubleValue("AmountInternal");
                        document.setValue("AmountInternal2", amount * projectCurrencyRate);
                    }
                }
            } else if (startReConvert) {
                // Start reconversion
                Double projectCurrencyRate = getProjectCurrencyRate(application, document);
                // Reconversion divides by the rate and also rewrites UnitPrice and UnitPrice2 from
                // the hours: for example, 1100 at 1.1 over 10 hours give 1000, 100 and 110.
                if (projectCurrencyRate != null && projectCurrencyRate != 0) {
                    double amount = document.doubleValue("AmountExternal2");
                    document.setValue("AmountExternal", amount / projectCurrencyRate);
                    if (document.hasValue("UnitPrice") && document.hasValue("UnitPrice2") && document.hasValue("Hours")) {
                       double hours = document.doubleValue("Hours");
                       if (hours != 0) {
                           document.setValue("UnitPrice", amount / projectCurrencyRate / hours);
                           document.setValue("UnitPrice2", amount / hours);
                       }
                    }
                }
            }
        }
    }
    
    /**
     * Finds the project-currency rate for a line document: the header is chosen by line type, and
     * a Rate on the header overrides anything taken from the project.
     */
    public static Double getProjectCurrencyRate(Application application, Document doc) {
        Double projectCurrencyRate = null;
        Document project = null;
        String header = "";
        Document headerDocument = null;
        
        // Line type to header field: OfferLine to Offer, ConfirmationLine to Confirmation,
        // InvoiceLine and ForeignInvoiceLine to Invoice, CreditNotesLine to Credit, OrderLine to
        // Order.
        if (doc.getType().equals("OfferLine")) {
            header = "Offer";
        } else if (doc.getType().equals("ConfirmationLine")) {
            header = "Confirmation";
        } else if (doc.getType().equals("InvoiceLine") || doc.getType().equals("ForeignInvoiceLine")) {
            header = "Invoice";
        } else if (doc.getType().equals("CreditNotesLine")) {
            header = "Credit";
        } else if (doc.getType().equals("OrderLine")) {
            header = "Order";
        }
        try {
            // ForeignInvoiceLine and OrderLine link the project directly; other lines reach it
            // through their header's Project.
            if (doc.getType().equals("ForeignInvoiceLine") || doc.getType().equals("OrderLine"))
                project = doc.followLink("Project", false);
            else
                project = doc.followLinks(header + ".Project", false, false, true, false);
            headerDocument = doc.followLink(header, false);
        } catch (AccessException ex) {
            // inaccessible documents are ignored
        } catch (DataNotFoundException ex) {
            // An inaccessible project or header is ignored, but a broken link aborts with a
            // RuntimeException.
            throw new RuntimeException("Broken link from '" + doc + "' via " + header + ".Project");
        }
        // Without a project Rate, the rate is today's exchange rate from default to project
        // currency; when both currencies match or no rate exists, it stays null rather than 1, so
        // setProjectCurrencyAmount changes nothing unless a header Rate is found.
        if (project != null) {
            if (project.hasValue("Rate") && !project.getValue("Rate").isNull()) {
                projectCurrencyRate = new Double(project.doubleValue("Rate"));
            } else if (project.hasValue("Currency") && !project.getValue("Currency").isNull()) {
                
                DateTime today = new DateTime();
                today.setMidnight(false);
                Projectile projectile = application.getComponentOfType(Projectile.class);
                String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
                DocumentLink currencyLink = project.documentLinkValue("Currency");
                currencyLink.setAccessControl(false);
                Currency projectCurrency = projectile.getCurrencyByLink(currencyLink);
                String printConstantPro = projectCurrency.getPrintConstant();
                
                if (!printConstantDef.equals(printConstantPro)) {
                    
                    MoneyExchange moneyExchange = projectile.getMoneyExchange();
                    try {
                        projectCurrencyRate = new Double(moneyExchange.convert(1.0, printConstantDef, printConstantPro, today));
                    } catch (NoExchangeRateException ex) {
                        application.log(ex);
                    }
                }
            }
        }
        // A header Rate is applied last, so it wins over both the project Rate and the exchange
        // rate.
        if (headerDocument != null && headerDocument.hasValue("Rate") && !headerDocument.getValue("Rate").isNull()) {
            projectCurrencyRate = new Double(headerDocument.doubleValue("Rate"));
        }
        return projectCurrencyRate;
    }
    
    /**
     * Turns a project-currency hourly price into default currency at the invoice date. It returns
     * null when there is no project or no invoice date, when the project currency equals the
     * default currency, or when no exchange rate exists; callers then keep the stored
     * default-currency price. The currency is read from the project's Currency link, not from
     * ProjectCurrency.
     */
    private static Double reconvertHourlyPrice( Application application, Projectile projectile,
            double projectCurrencyPrice, DateTime invoiceDate, Document project )
    {
        Double price = null;
        if ( project != null && invoiceDate != null )
        {
            String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
            DocumentLink currencyLink = project.documentLinkValue("Currency");
            currencyLink.setAccessControl(false);
            Currency projectCurrency = projectile.getCurrencyByLink(currencyLink);
            String printConstantPro = projectCurrency.getPrintConstant();
            if ( !printConstantDef.equals( printConstantPro ) )
            {
                MoneyExchange moneyExchange = projectile.getMoneyExchange();
                try
                {
                    price = new Double( moneyExchange.convert(
                            projectCurrencyPrice, printConstantPro, printConstantDef, invoiceDate ));
                }
                catch ( NoExchangeRateException ex )
                {
                    application.log(ex);
                    price = null;
                }
            }
        }
        return price;
    }
}
