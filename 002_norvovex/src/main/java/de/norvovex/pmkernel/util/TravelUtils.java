/*
 * Supports travel documents and the travel headers that group them through a "Travels" link
 * collection. It supplies query filters for clearance states, a table of allowed status changes,
 * and a rank per status; getMin and getMax use the ranks to fold the statuses of a header's
 * travels into one header status. It checks a header's travels for gaps, overlaps and periods that
 * cross the new-regulation date. recalculate rebuilds a header's dates and totals from its
 * travels, computes the overall daily allowance on temporary pseudo travels, spreads that
 * allowance back onto each travel through deaggragteHeader, and saves the header. Other helpers
 * compute billing, printing and cost figures, or bulk-change travel states. Linked documents are
 * read with access control switched off, and most datastore or access failures are logged or
 * ignored so that a document that cannot be loaded is skipped.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetModelImpl;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.DailyAllowances;
import de.norvovex.project.Travel;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class TravelUtils
{
    /**
     * Values a travel may hold in its "BillingType" field. BILLING_NONE leaves a travel out of the
     * assessable cost in recalculate, and BILLING_DAILY_FLAT drives setTravelDays and
     * getPrintingHours.
     */
    public static String BILLING_NONE = "none";

    public static String BILLING_ACCORDING_EFFORT = "according to effort";

    public static String BILLING_DAILY_FLAT = "daily flat price";

    public static String BILLING_FLAT = "flat price";

    public static String BILLING_FLAT_AND_EFFORT = "flat price and effort";

    public static String BILLING_INDIVIDUAL = "individual";

    public static String BILLING_NO_ALLOWANCES = "no allowances";

    public static final String MEAL_REDUCTION_OPTIONS = "MealReductOptions";

    public static final int DAILY_LIMITED_POS = 0;

    public static final int DAILY_UNLIMITED_POS = 1;

    public static final int DAILY_LIMITED_NEG = 2;

    public static final int DAILY_UNLIMITED_NEG = 3;

    public static final int TOTAL_UNLIMITED_POS = 4;

    public static final int TOTAL_UNLIMITED_NEG = 5;

    /**
     * Rank of each status, filled in the static block: a lower rank means a less advanced status.
     * getMin and getMax compare these ranks, statuses with the same rank tie, and a status without
     * an entry is treated by getMin as if no status was given.
     */
    private static Map<TravelStatus, Integer> stateOrder = new HashMap<TravelStatus, Integer>();

    public static final String ALLOW_OVERLAPPING_FIELD = "AllowOverlapping";

    /**
     * Builds one compound expression from three inequality tests on TravelChecked, one each for
     * NO_CLEARANCE, APPLIED_FOR_CLEARANCE and CLEARANCE_DENIED, so a query can leave out travels
     * that are still in the clearance phase.
     */
    public static QueryExpression getExcludeClearanceStates()
    {
        QueryExpression[] exp = new QueryExpression[3];
        exp[0] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.NO_CLEARANCE.toString()));
        exp[1] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.APPLIED_FOR_CLEARANCE.toString()));
        exp[2] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.CLEARANCE_DENIED.toString()));
        return new QueryExpression(true, exp);
    }

    /**
     * Builds the same three inequality tests as getExcludeClearanceStates, but returns them as
     * separate entries in a new Vector so callers can add them to a query one by one or extend the
     * list.
     */
    public static Vector getExcludeClearanceStatesList()
    {
        Vector expressions = new Vector();
        QueryExpression[] exp = new QueryExpression[3];
        exp[0] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.NO_CLEARANCE.toString()));
        exp[1] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.APPLIED_FOR_CLEARANCE.toString()));
        exp[2] = Query.exp("TravelChecked", "!=", new Value(TravelStatus.CLEARANCE_DENIED.toString()));
        for (int i = 0; i < exp.length; i++)
        {
            expressions.add(exp[i]);
        }
        return expressions;
    }

    /**
     * Maps each origin status to the set of statuses it may move to. Origins without an entry,
     * such as APPLIED_FOR_CLEARANCE, CHECKED_BY_FINANCE and DEFAULT, allow no change at all in
     * isTransitionPossible.
     */
    private final static Map<TravelStatus, Set> transitions;

    // unchecked ->-> uncheckedButRejected
    // unchecked ->-> checkedAndConfirmed
    // uncheckedButRejected ->-> unchecked
    // uncheckedButRejected ->-> checkedAndConfirmed
    // checkedAndConfirmed ->-> uncheckedButRejected
    // checkedAndConfirmed ->-> unchecked

    static
    {
        // Fills the transition table first and stateOrder after it; both maps are built once when
        // the class loads.
        Set<TravelStatus> targets;
        transitions = new HashMap<TravelStatus, Set>();

        // A travel without clearance can go to any clearance outcome, or straight on to UNCHECKED.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.APPLIED_FOR_CLEARANCE);
        targets.add(TravelStatus.CLEARANCE_DENIED);
        targets.add(TravelStatus.CLEARED);
        targets.add(TravelStatus.UNCHECKED);
        transitions.put(TravelStatus.NO_CLEARANCE, targets);

        // An unchecked travel can only be confirmed or rejected here; CHECKING is added as a
        // target at runtime by isTransitionPossible.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);
        transitions.put(TravelStatus.UNCHECKED, targets);

        // A confirmed travel can be sent back (UNCHECKED or CHECKED_BUT_REJECTED) or passed on to
        // either finance state.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);
        targets.add(TravelStatus.BEING_CHECKED_BY_FINANCE);
        targets.add(TravelStatus.CHECKED_BY_FINANCE);
        transitions.put(TravelStatus.CHECKED_AND_CONFIRMED, targets);

        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);
        transitions.put(TravelStatus.CHECKED_BUT_REJECTED, targets);

        // CHECKING may end in any of the three outcomes of the regular check.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.UNCHECKED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);
        transitions.put(TravelStatus.CHECKING, targets);

        // A cleared travel can still be denied, or can enter the regular check as UNCHECKED.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.CLEARANCE_DENIED);
        targets.add(TravelStatus.UNCHECKED);
        transitions.put(TravelStatus.CLEARED, targets);

        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.CLEARED);
        targets.add(TravelStatus.NO_CLEARANCE);
        targets.add(TravelStatus.UNCHECKED);
        transitions.put(TravelStatus.CLEARANCE_DENIED, targets);

        // During the finance check the only way out is back to confirmed or rejected.
        targets = new HashSet<TravelStatus>();
        targets.add(TravelStatus.CHECKED_AND_CONFIRMED);
        targets.add(TravelStatus.CHECKED_BUT_REJECTED);
        transitions.put(TravelStatus.BEING_CHECKED_BY_FINANCE, targets);

        // Rank 0 holds the least advanced statuses, so getMin on a header with any unchecked
        // travel yields an unchecked status.
        stateOrder.put(TravelStatus.UNCHECKED, new Integer(0));
        stateOrder.put(TravelStatus.DEFAULT, new Integer(0));

        // Rank 1 groups the negative results: no clearance, rejected and denied.
        stateOrder.put(TravelStatus.NO_CLEARANCE, new Integer(1));
        stateOrder.put(TravelStatus.CHECKED_BUT_REJECTED, new Integer(1));
        stateOrder.put(TravelStatus.CLEARANCE_DENIED, new Integer(1));

        // Rank 2 is work in progress: clearance applied for, or checking under way.
        stateOrder.put(TravelStatus.APPLIED_FOR_CLEARANCE, new Integer(2));
        stateOrder.put(TravelStatus.CHECKING, new Integer(2));

        // Rank 3 is a positive result from either the clearance path or the regular check.
        stateOrder.put(TravelStatus.CLEARED, new Integer(3));
        stateOrder.put(TravelStatus.CHECKED_AND_CONFIRMED, new Integer(3));

        // Rank 4, the highest, is reached only in the finance stage.
        stateOrder.put(TravelStatus.BEING_CHECKED_BY_FINANCE, new Integer(4));
        stateOrder.put(TravelStatus.CHECKED_BY_FINANCE, new Integer(4));
    }

    /**
     * Looks up the allowed targets of origin. When the "TravelCheckState" collection contains the
     * CHECKING value, CHECKING is also accepted as a target for every listed origin except
     * CHECKING itself. Example: origin UNCHECKED, target CHECKING, with CHECKING in the
     * collection, gives true; without it in the collection the result is false.
     */
    public static boolean isTransitionPossible(TravelStatus origin, TravelStatus target, com.cyteto.v20.application.Application application)
    {
        Set targets = transitions.get(origin);
        // An origin missing from the table allows no transition, whatever the target.
        if (targets == null) return false;
        com.cyteto.v20.document.ValueList travelStates = application.getCollectionManager()
                .getCollection("TravelCheckState");
        if (travelStates.contains(new Value(TravelStatus.CHECKING.toString())) && (origin != TravelStatus.CHECKING))
            targets.add(TravelStatus.CHECKING);
        return targets.contains(target);
    }

    /**
     * Only the string forms of CHECKED_AND_CONFIRMED and CHECKED_BY_FINANCE count as billable;
     * null and every other string give false. The comparison is an exact equals on toString().
     */
    public static boolean travelCanBeBilled(String status)
    {
        if ((status == null))
            return false;
        else if (status.equals(TravelStatus.CHECKED_AND_CONFIRMED.toString())
                || status.equals(TravelStatus.CHECKED_BY_FINANCE.toString()))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Resolves the given document to its travel application (the parent of a
     * CostCenterDistribution, otherwise the document itself) and adds up the Percentage of the
     * parent's CostCenterDistributions. When called with one distribution, that distribution's
     * stored entry is skipped, so the caller can add its current value. Example: the parent holds
     * distributions of 40, 30 and 30, and the call is made for the first 30, so the result is 70.
     */
    public static double getSumOfCostCenterDistributions(Document document, Application application)
    {
        double total = 0;
        DocumentLink link = null;

        Document tmpDoc = getTravelApplication(document, application);
        // The documents differ only when the input was a distribution whose parent could be
        // loaded; its link is kept so the loop below can leave its stored percentage out.
        if (!document.equals(tmpDoc))
        {
            link = document.createDocumentLink();
            document = tmpDoc;
        }

        com.cyteto.v20.document.ValueList ccds = document.collectionValue("CostCenterDistributions");
        Iterator iter = ccds.iterator();
        while (iter.hasNext())
        {
            Value db = (Value)iter.next();
            DocumentLink dbLink = db.documentLinkValue();

            // Skips the caller's own distribution, so its old stored percentage is not counted.
            if ((link != null) && (link.equals(dbLink))) continue;

            dbLink.setAccessControl(false);
            try
            {
                Document ccd = application.getDocument(dbLink);
                // A distribution that cannot be loaded, lacks Percentage or has a null Percentage
                // adds nothing. Missing documents are logged, and access errors are ignored.
                if ((ccd != null) && (ccd.hasValue("Percentage")) && (!ccd.getValue("Percentage").isNull()))
                {
                    double percent = ccd.doubleValue("Percentage");
                    total += percent;
                }
            }
            catch (com.cyteto.v20.datastore.DataNotFoundException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {}
        }
        return total;
    }

    /**
     * Works in two modes. With a travel application, it queries all distributions linked to it and
     * reports true when any cost center occurs twice. With a distribution, it queries the other
     * distributions of the same parent (excluded by Id) that have the same CostCenter, and reports
     * true if there is at least one. Example: a parent with distributions for cost centers A, B, A
     * gives true.
     */
    public static boolean haveDoubleCostCenters(Document document, Application application)
    {
        boolean ret = false;
        HashSet<String> ccds = new HashSet<String>();

        Document doc = getTravelApplication(document, application);

        com.cyteto.v20.datastore.Query q = com.cyteto.v20.datastore.Query.create(false, "CostCenterDistribution");
        q.add(com.cyteto.v20.datastore.Query.exp("CostCenterDistribution.TravelApplication", "=",
                new Value(doc.createDocumentLink())));

        // Distribution mode: narrows the query to siblings that share this distribution's cost
        // center, so any hit is a duplicate.
        if (!doc.equals(document))
        {
            q.add(com.cyteto.v20.datastore.Query.exp("CostCenterDistribution.Id", "!=", new Value(document
                    .stringValue("Id"))));
            String costCenter = document.stringValue("CostCenter");
            q.add(com.cyteto.v20.datastore.Query.exp("CostCenterDistribution.CostCenter", "=", new Value(costCenter)));
        }

        // Asks the SQL datastore to load CostCenter together with the query result, the only field
        // read from the result below.
        com.cyteto.v20.datastore.SQLDatastore.earlyLoad(q, "CostCenter");

        com.cyteto.v20.document.CollectionDocument docs = application.getDefaultDatastore().query(q);
        if (!doc.equals(document))
        {
            ret = (docs.getDocumentCount() > 0);
        }
        else
        {
            for (Document ccd : docs)
            {
                String cc = ccd.stringValue("CostCenter");
                // Once a repeat is found, ret stays true. The set records every cost center seen
                // so far, so the second occurrence of a value sets the flag.
                ret = (ret || ccds.contains(cc));
                ccds.add(cc);
            }
        }

        return ret;
    }

    /**
     * For a CostCenterDistribution, follows its TravelApplication link with access control off;
     * for any other type, returns the input. If the link is null or loading fails, the input
     * itself is returned, which callers detect by comparing the result with the document they
     * passed.
     */
    private static Document getTravelApplication(Document document, Application application)
    {
        Document ret = document;

        if (document.getType().equals("CostCenterDistribution"))
        {
            Value db = document.getValue("TravelApplication");
            DocumentLink dbLink = db.documentLinkValue();
            if (dbLink != null)
            {
                dbLink.setAccessControl(false);
                try
                {
                    ret = application.getDocument(dbLink);
                }
                catch (com.cyteto.v20.datastore.DataNotFoundException e)
                {
                    application.log(e);
                }
                catch (com.cyteto.v20.access.AccessException e)
                {}
            }
        }

        return ret;
    }

    /**
     * Checks that a header's travels, sorted by begin, form a chain with no gaps and, if
     * requested, no overlaps, and that no pair crosses the new-regulation date. Either argument
     * may be null. callingTravel carries unsaved values that take precedence over its stored copy,
     * and it supplies the header when none is given. Returns a Log of errors, which is empty when
     * there is nothing to check.
     */
    public static Log checkTravelPeriods(Document header, Document callingTravel)
    {
        Log errorLog = new Log();

        // check and set header
        if ((header == null) && (callingTravel == null)) return errorLog;

        // Without a header, it is loaded through the calling travel's TravelHeader link; a missing
        // or null link, or a failed load, ends the check with an empty log.
        if ((header == null) && (callingTravel != null))
        {
            if (!callingTravel.hasValue("TravelHeader")) return errorLog;
            if (callingTravel.getValue("TravelHeader").isNull()) return errorLog;

            DocumentLink headerLink = callingTravel.documentLinkValue("TravelHeader");
            headerLink.setAccessControl(false);
            try
            {
                header = callingTravel.getApplication().getDocument(headerLink);
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
            }

            if (header == null) return errorLog;
        }

        Application application = header.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        com.cyteto.v20.document.ValueList travels = header.collectionValue("Travels");
        // if only one travel exists and no different callingTravel is set there
        // is no need for a check
        if (travels.size() < (callingTravel == null ? 2 : 1)) return errorLog;

        // Gaps are always reported, but overlaps only when the header's PreventOverlap property is
        // true.
        boolean preventOverlap = false;
        if (header.getProperty("PreventOverlap") != null)
        {
            preventOverlap = header.getProperty("PreventOverlap").booleanValue();
        }

        // Each key pairs a begin time with the Travel value, so the map iterates in begin order,
        // and two travels with the same begin stay separate entries.
        SortedMap<SimpleCompoundComparable, Document> dateMap = new TreeMap<SimpleCompoundComparable, Document>();
        // collect travels and begin dates to order them
        for (int t = 0; t < travels.size(); t++)
        {
            try
            {
                DocumentLink travelLink = travels.get(t).documentLinkValue();
                travelLink.setAccessControl(false);
                Document travelDoc = application.getDocument(travelLink);
                if (travelDoc != null)
                {
                    com.cyteto.v20.util.DateTime begin = travelDoc.dateTimeValue("TimeBegin");
                    String key = travelDoc.stringValue("Travel");
                    SimpleCompoundComparable scc = new SimpleCompoundComparable(begin, key);
                    // A travel that cannot be loaded is missing from the map, so its neighbours
                    // are compared directly with each other.
                    dateMap.put(scc, travelDoc);
                }
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
            }
        }

        /*
         * add callingTravel, that is calculated so far but not saved in DB, to
         * the date map
         */
        if ((callingTravel != null) && (!callingTravel.getValue("TimeBegin").isNull()))
        {
            com.cyteto.v20.util.DateTime begin = callingTravel.dateTimeValue("TimeBegin");
            String key = callingTravel.stringValue("Travel");
            SimpleCompoundComparable scc = new SimpleCompoundComparable(begin, key);
            // If the stored copy has the same begin and Travel value, this put replaces it with
            // the unsaved document. If the begin has changed, both copies stay in the map, and the
            // comparison below skips adjacent entries that share a Travel value.
            dateMap.put(scc, callingTravel);
        }

        Document previousTravel = null;
        Iterator<SimpleCompoundComparable> iterator = dateMap.keySet().iterator();
        while (iterator.hasNext())
        {
            SimpleCompoundComparable scc = iterator.next();
            com.cyteto.v20.util.DateTime date = (com.cyteto.v20.util.DateTime)scc.get(0);

            Document currentTravel = dateMap.get(scc);
            if (previousTravel == null)
            {
                previousTravel = currentTravel;
            }
            else
            {
                // Two adjacent entries for the same travel (stored and unsaved copy) are not
                // compared, and previousTravel is not moved on for them.
                if (!previousTravel.stringValue("Travel").equals(currentTravel.stringValue("Travel")))
                {
                    com.cyteto.v20.util.DateTime previousEnd = previousTravel.dateTimeValue("TimeEnd");
                    com.cyteto.v20.util.DateTime currentBegin = currentTravel.dateTimeValue("TimeBegin");

                    // Whichever side of the pair is the calling travel, its unsaved date is used
                    // instead of the value read from the map entry.
                    if (callingTravel != null)
                    {
                        if (previousTravel.stringValue("Travel").equals(callingTravel.stringValue("Travel")))
                        {
                            // if previous is calling travel overwrite end date
                            previousEnd = callingTravel.dateTimeValue("TimeEnd");
                        }
                        else if (currentTravel.stringValue("Travel").equals(callingTravel.stringValue("Travel")))
                        {
                            // if current is calling travel overwrite begin date
                            currentBegin = callingTravel.dateTimeValue("TimeBegin");
                        }
                    }

                    // A null begin on the current travel skips both the gap test and the overlap
                    // test.
                    if (!currentBegin.isNull())
                    {
                        // Example: the previous travel ends at 12:00 and the current one begins at
                        // 14:00, which is a gap. A begin at 11:00 is an overlap, reported only
                        // when preventOverlap is set. Equal times produce no message.
                        if (previousEnd.compare(currentBegin) < 0)
                        {
                            com.cyteto.v20.locale.LocalizedString message = new com.cyteto.v20.locale.LocalizedString(
                                    "Application", "There is a gap between travel $0 and $1", previousTravel
                                            .stringValue("Travel"), currentTravel.stringValue("Travel"));
                            message.append(" ", new com.cyteto.v20.locale.LocalizedString(null, "( "
                                    + previousEnd.getDateTimeString() + " <-> " + currentBegin.getDateTimeString() + " )"));
                            errorLog.log(com.cyteto.v20.util.Log.ERROR, message);
                        }
                        else if (currentBegin.compareTo(previousEnd) < 0 && preventOverlap)
                        {
                            com.cyteto.v20.locale.LocalizedString message = new com.cyteto.v20.locale.LocalizedString(
                                    "Application", "There ist an overlap of travel $0 and $1", previousTravel
                                            .stringValue("Travel"), currentTravel.stringValue("Travel"));
                            message.append(" ", new com.cyteto.v20.locale.LocalizedString(null, "( "
                                    + previousEnd.getDateTimeString() + " <-> " + currentBegin.getDateTimeString() + " )"));
                            errorLog.log(com.cyteto.v20.util.Log.ERROR, message);
                        }
                    }

                    // When the new regulation applies to the current travel, the span from the
                    // previous travel's begin to the current travel's end must not contain the
                    // regulation date. Example: previous begins two days before that date and
                    // current ends one day after it, so an error naming the regulation year is
                    // logged.
                    boolean newRegulation = Travel.newRegulationApplies(currentTravel, false);
                    if (newRegulation)
                    {
                        com.cyteto.v20.util.DateTime dateNewRegulation = Travel.getDateNewRegulation(application);
                        com.cyteto.v20.util.DateTime begin = previousTravel
                                .dateTimeValue("TimeBegin");
                        com.cyteto.v20.util.DateTime end = currentTravel
                                .dateTimeValue("TimeEnd");

                        if ((begin.compareTo(dateNewRegulation) < 0) && (dateNewRegulation.compareTo(end) < 0))
                        {
                            com.cyteto.v20.locale.LocalizedString message = new com.cyteto.v20.locale.LocalizedString(
                                    "Validity", "Travel header must not span the change of year to $0."
                                            + " New travel cost regulation is in place", ""
                                            + dateNewRegulation.get(Calendar.YEAR));
                            errorLog.log(com.cyteto.v20.util.Log.ERROR, message);
                        }
                    }

                    // The chain moves on only after a real comparison, so each travel is compared
                    // with its nearest predecessor that has a different Travel value.
                    previousTravel = currentTravel;
                }
            }
        }

        return errorLog;
    }

    /**
     * Recalculates the header the given travel belongs to.
     */
    public static void recalculateHeader(Document travel)
    {
        // Does nothing for null or for a travel without a header link; a failed header load is
        // logged, and access errors are ignored.
        if (travel == null) return;
        Application application = travel.getApplication();

        if (travel.hasValue("TravelHeader") && !travel.getValue("TravelHeader").isNull())
        {
            try
            {
                DocumentLink headerLink = travel.documentLinkValue("TravelHeader");
                headerLink.setAccessControl(false);
                Document header = application.getDocument(headerLink);
                recalculate(header);
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {}
        }
    }

    /**
     * Rebuilds a header from its linked travels. First it loads the travels once; then it sums
     * their dates and costs into header fields; then it computes the overall allowance on pseudo
     * travels that span the whole header period and, if configured, reduces it by meals. It then
     * computes the optional reimbursement, spreads the allowance back onto each travel through
     * deaggragteHeader, and finally saves the header. Travels that cannot be loaded are left out
     * of every step.
     */
    public static void recalculate(Document header)
    {
        if (header == null) return;
        Application application = header.getApplication();

        DateTime firstBegin = null;
        DateTime latestEnd = null;
        double travelCostNet = 0;
        double travelCostAssessable = 0;
        double travelCostGros = 0;
        double dailyAllowances = 0;
        double totalPureAllowance = 0;
        double totalAllowance = 0;
        double distanceAllowances = 0;
        double receiptCostNet = 0;
        double receiptCostGros = 0;
        double reimbursement = 0;
        double total = 0;
        boolean cashUp = true;
        double mealAmountSum = 0;
        Document firstTravel = null;
        boolean reduceByMeals = false;

        // The ReduceAllowanceByMeals property must be present, non-null and true; any other case
        // leaves meals out of the allowance.
        com.cyteto.v20.document.Value reduceAllowanceByMeals = header.getProperty("ReduceAllowanceByMeals");
        if (reduceAllowanceByMeals != null && !reduceAllowanceByMeals.isNull() && reduceAllowanceByMeals.booleanValue())
        {
            reduceByMeals = true;
        }

        com.cyteto.v20.document.CollectionDocument relevantTravels = new com.cyteto.v20.document.CollectionDocument(
                application);

        // First pass: loads each travel once into relevantTravels, which every later loop reads
        // instead of following the links again.
        com.cyteto.v20.document.ValueList travels = header.collectionValue("Travels");
        for (int t = 0; t < travels.size(); t++)
        {
            try
            {
                DocumentLink travelLink = travels.get(t).documentLinkValue();
                travelLink.setAccessControl(false);
                Document travelDoc = application.getDocument(travelLink);
                if (travelDoc != null)
                {
                    relevantTravels.addDocument(travelDoc);
                    // Total is built from the SumGros values as stored before this call;
                    // deaggragteHeader rewrites SumGros later on, so the new values are not
                    // included.
                    if (travelDoc.hasValue("SumGros")) total += travelDoc.doubleValue("SumGros");
                }
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
            }
        }

        // Second pass: finds the earliest begin (and the travel it belongs to) and the latest end,
        // and adds up the cost fields of the loaded travels.
        for (int t = 0; t < relevantTravels.getDocumentCount(); t++)
        {
            Document travelDoc = relevantTravels.getDocument(t);
            com.cyteto.v20.util.DateTime travelBegin = travelDoc.dateTimeValue("TimeBegin");
            com.cyteto.v20.util.DateTime travelEnd = travelDoc.dateTimeValue("TimeEnd");
            if (firstBegin == null)
            {
                firstBegin = travelBegin;
                firstTravel = travelDoc;
            }
            else if (travelBegin.compare(firstBegin) < 0)
            {
                firstBegin = travelBegin;
                firstTravel = travelDoc;
            }
            if (latestEnd == null)
            {
                latestEnd = travelEnd;
            }
            else if (latestEnd.compare(travelEnd) < 0)
            {
                latestEnd = travelEnd;
            }
            travelCostNet += travelDoc.doubleValue("Sum");
            // A travel billed as BILLING_NONE adds nothing to the assessable cost. A missing or
            // null BillingType counts as billable, and element 0 of getAmountToBeBilled is used.
            if (!travelDoc.hasValue("BillingType") || travelDoc.getValue("BillingType").isNull()
                    || !travelDoc.stringValue("BillingType").equals(de.norvovex.pmkernel.util.TravelUtils.BILLING_NONE))
            {
                travelCostAssessable += de.norvovex.project.Travel.getAmountToBeBilled(application, travelDoc, null, false, true, false)[0];
            }
            travelCostGros += travelDoc.doubleValue("SumGros");
            dailyAllowances += travelDoc.doubleValue("CateringExpenses");
            com.cyteto.v20.document.ValueList drives = travelDoc.collectionValue("Drives");
            for (int d = 0; d < drives.size(); d++)
            {
                try
                {
                    DocumentLink driveLink = drives.get(d).documentLinkValue();
                    driveLink.setAccessControl(false);
                    Document driveDoc = application.getDocument(driveLink);
                    if (driveDoc != null) distanceAllowances += driveDoc.doubleValue("Amount");
                }
                catch (com.cyteto.v20.datastore.DatastoreException ex)
                {
                    application.log(ex);
                }
                catch (com.cyteto.v20.access.AccessException ex)
                {
                }
            }
            receiptCostNet += travelDoc.doubleValue("AccommadionExpenses");
            receiptCostGros += travelDoc.doubleValue("AccommadionExpensesBrutto");
            // The header is marked CashUp only if every loaded travel has CashUp set; with no
            // loaded travel it stays true.
            if (!travelDoc.booleanValue("CashUp"))
            {
                cashUp = false;
            }
            com.cyteto.v20.document.ValueList meals = travelDoc.collectionValue("Foods");
            for (int m = 0; m < meals.size(); m++)
            {
                try
                {
                    DocumentLink mealLink = meals.get(m).documentLinkValue();
                    mealLink.setAccessControl(false);
                    Document mealDoc = application.getDocument(mealLink);
                    if (mealDoc != null) mealAmountSum += mealDoc.doubleValue("Amount");

                }
                catch (com.cyteto.v20.datastore.DatastoreException ex)
                {
                    application.log(ex);
                }
                catch (com.cyteto.v20.access.AccessException ex)
                {
                }
            }
        }

        // With no loaded travel, firstBegin and latestEnd stay null and are written to the header
        // as null.
        header.setValue("TimeBegin", firstBegin);
        header.setValue("TimeEnd", latestEnd);
        header.setValue("TravelCostNet", travelCostNet);
        header.setValue("TravelCostAssessable", travelCostAssessable);
        header.setValue("TravelCostGros", travelCostGros);
        header.setValue("DailyAllowances", dailyAllowances);
        // The total figures are computed only when at least one travel was loaded and the header
        // type has all four total fields; otherwise the total fields keep their old values here.
        if (firstTravel != null && header.hasValue("DailyAllowancesTotal") && header.hasValue("TravelCostNetTotal")
                && header.hasValue("TravelCostGrosTotal") && header.hasValue("TravelCostAssessableTotal"))
        {
            // The home country is "Germany" unless a config exists, in which case the configured
            // country is used. It decides below which flat rate wins a day claimed by two travels.
            String standardCountry = "Germany";

            Projectile projectile = application.getComponentOfType(Projectile.class);
            ConfigDocument config = projectile.getConfig();
            if (config != null)
                standardCountry = config.getCountry();

            // Arrival/departure is taken from the first travel and switched on in the loop if any
            // travel sets it.
            boolean addArrivalDeparture = false;
            if (firstTravel.hasValue("AddArrivalDeparture"))
            {
                addArrivalDeparture = firstTravel.booleanValue("AddArrivalDeparture");
            }

            boolean splitTravelDownToDays = false;
            if (relevantTravels.getDocumentCount() > 0)
            {
                // Distinct FlatRate links, compared by link equality, are collected. More than one
                // means the header spans several country rates, so the allowance is computed day
                // by day instead of over the whole period.
                Set countryFlatRates = new HashSet();
                for (int t = 0; t < relevantTravels.getDocumentCount(); t++)
                {
                    Document currentTravel = relevantTravels.getDocument(t);

                    if (!currentTravel.getValue("FlatRate").isNull())
                    {
                        DocumentLink flatRateLink = currentTravel
                                .documentLinkValue("FlatRate");
                        countryFlatRates.add(flatRateLink);
                    }

                    if (currentTravel.hasValue("AddArrivalDeparture") && currentTravel.booleanValue("AddArrivalDeparture")) addArrivalDeparture = true;

                    // Both totals start from the overnight amounts. Example: two travels with one
                    // night each at a rate of 20 give 40 in both totals before the day allowances
                    // are added.
                    totalAllowance += getOvernightAmount(currentTravel, application);
                    totalPureAllowance += getOvernightAmount(currentTravel, application);
                }

                if (countryFlatRates.size() > 1)
                {
                    splitTravelDownToDays = true;
                }

            }

            if (splitTravelDownToDays)
            {
                // Maps each calendar day, keyed at its start, to the flat rate that applies on
                // that day.
                SortedMap<DateTime, DocumentLink> countryFlatRateOnDayMap = new TreeMap<DateTime, DocumentLink>();
                for (int t = 0; t < relevantTravels.getDocumentCount(); t++)
                {
                    Document currentTravel = relevantTravels.getDocument(t);
                    if (!currentTravel.getValue("FlatRate").isNull())
                    {
                        DocumentLink flatRateLink = currentTravel
                                .documentLinkValue("FlatRate");

                        DateTime begin = currentTravel.dateValue("TimeBegin");
                        DateTime end = currentTravel.dateValue("TimeEnd");
                        DateTime rangeDate = new DateTime(begin);
                        rangeDate.setMidnight(false);
                        // Walks every calendar day from the travel's begin day up to and including
                        // its end day, so a travel from day 1 08:00 to day 3 18:00 claims days 1,
                        // 2 and 3.
                        while (rangeDate.compare(end) <= 0)
                        {
                            if (!countryFlatRateOnDayMap.containsKey(rangeDate))
                            {
                                countryFlatRateOnDayMap.put(new DateTime(rangeDate), flatRateLink);
                            }
                            else
                            {
                                // On a day already claimed, the home-country rate never replaces
                                // the existing one, while any other rate replaces it; if the rate
                                // cannot be loaded, the current link overwrites.
                                boolean overwrite = true;
                                try
                                {
                                    flatRateLink.setAccessControl(false);
                                    Document flatRate = application.getDocument(flatRateLink);
                                    if (flatRate != null && !flatRate.getValue("Country").isNull()
                                            && flatRate.stringValue("Country").equals(standardCountry))
                                    {
                                        overwrite = false;
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                                if (overwrite)
                                {
                                    countryFlatRateOnDayMap.put(new DateTime(rangeDate), flatRateLink);
                                }
                            }
                            rangeDate.add(Calendar.DATE, 1);
                        }
                    }
                }
                // Only the first and the last day keep the real begin and end times. Example: a
                // header from day 1 08:00 to day 3 18:00 gives the pseudo periods day 1 08:00 to
                // midnight, all of day 2, and day 3 00:00 to 18:00.
                DateTime overallBeginDate = new DateTime(firstBegin);
                overallBeginDate.setMidnight(false);
                DateTime overallEndDate = new DateTime(latestEnd);
                overallEndDate.setMidnight(false);

                for (DateTime date : countryFlatRateOnDayMap.keySet())
                {
                    DocumentLink flatRateLink = countryFlatRateOnDayMap.get(date);

                    DateTime begin = new DateTime(date);
                    if (begin.compare(overallBeginDate) == 0)
                    {
                        begin = firstBegin;
                    }

                    DateTime end = new DateTime(date);
                    if (end.compare(overallEndDate) == 0)
                    {
                        end = latestEnd;
                    }
                    else
                    {
                        end.setMidnight(true);
                    }

                    // A temporary travel is created only to compute the flat rate for one day with
                    // Travel.recalculateFlatRate; this method does not save it, and element 0 of
                    // the result is added to both totals.
                    Document pseudoTravel = application.create("Travel");
                    pseudoTravel.setValue("TimeBegin", begin);
                    pseudoTravel.setValue("TimeEnd", end);
                    pseudoTravel.setValue("TravelType", firstTravel
                            .getValue("TravelType"));
                    pseudoTravel.setValue("FlatRate", flatRateLink);

                    Travel travelUtil = new Travel(pseudoTravel);
                    // AddArrivalDeparture is copied only if the Travel type has that field, so
                    // recalculateFlatRate sees the value gathered from all travels.
                    if(pseudoTravel.hasValue("AddArrivalDeparture"))
                    pseudoTravel.setValue("AddArrivalDeparture", addArrivalDeparture);
                    double[] flatRates = travelUtil.recalculateFlatRate(pseudoTravel, pseudoTravel.stringValue("TravelType"), null);

                    totalPureAllowance += flatRates[0];

                    totalAllowance += flatRates[0];
                }
            }
            else
            {
                // With a single rate, one pseudo travel covers the whole header period, using the
                // first travel's type and flat rate.
                Document pseudoTravel = application.create("Travel");
                pseudoTravel.setValue("TimeBegin", firstBegin);
                pseudoTravel.setValue("TimeEnd", latestEnd);
                pseudoTravel.setValue("TravelType", firstTravel
                        .getValue("TravelType"));
                pseudoTravel.setValue("FlatRate", firstTravel
                        .getValue("FlatRate"));

                Travel travelUtil = new Travel(pseudoTravel);
                if(pseudoTravel.hasValue("AddArrivalDeparture"))
                pseudoTravel.setValue("AddArrivalDeparture", addArrivalDeparture);
                
                double[] flatRates = travelUtil.recalculateFlatRate(pseudoTravel, pseudoTravel.stringValue("TravelType"), null);
                totalPureAllowance += flatRates[0];

                totalAllowance += flatRates[0];
            }

            // Meals reduce only totalAllowance, never totalPureAllowance, and the result is
            // floored at zero. Example: an allowance of 56 with meals of 60 gives 0.
            if (reduceByMeals)
            {
                totalAllowance -= mealAmountSum;
                if (totalAllowance < 0) totalAllowance = 0;
            }

            // Net and gross totals combine the recomputed allowance with the accommodation
            // receipts and the drive amounts; the assessable total is the sum from the second
            // pass.
            header.setValue("DailyAllowancesTotal", totalAllowance);
            header.setValue("TravelCostNetTotal", (totalAllowance + receiptCostNet + distanceAllowances));
            header.setValue("TravelCostGrosTotal", (totalAllowance + receiptCostGros + distanceAllowances));
            header.setValue("TravelCostAssessableTotal", travelCostAssessable);
        }

        header.setValue("DistanceAllowances", distanceAllowances);
        header.setValue("ReceiptCostNet", receiptCostNet);
        header.setValue("ReceiptCostGros", receiptCostGros);
        header.setValue("CashUp", cashUp);
        // Total is written only where the header type defines it.
        if (header.hasValue("Total"))
        {
            header.setValue("Total", total);
        }

        // Reimbursement is computed only when the header has the field, an employee link and both
        // dates. The travels are evaluated per day through the monthly cost sheet model, the
        // reimbursement is compensated on that day map, and the amount is read from the resulting
        // lines.
        if (header.hasValue("Reimbursement"))
        {
            TreeMap<DateTime, List<Document>> dayMap = new TreeMap<DateTime, List<Document>>();
            try
            {
                Document employee = header.followLink("Employee", false);
                if (employee != null && !header.getValue("TimeBegin").isNull() && !header.getValue("TimeEnd").isNull())
                {
                    MonthlyTravelCostSheetModelImpl.evaluateTravels(application, relevantTravels,
                            null, null, 0, employee,
                            MonthlyTravelCostSheetModelImpl.chartDocumentType,
                            header.dateTimeValue("TimeBegin"),
                            header.dateTimeValue("TimeEnd"),
                            false, false, false, false, dayMap, new HashSet());
                    boolean spainClient = RealtechUtil.isRealtechSpainVersion(employee);
                    Projectile projectile = application.getComponentOfType(Projectile.class);
                    List<Document> resultDocuments = new ArrayList<Document>();
                    MonthlyTravelCostSheetModelImpl.compensateReimbursement(dayMap, projectile, resultDocuments);
                    CollectionDocument lines = new CollectionDocument(application);
                    for (int i = 0; i < resultDocuments.size(); i++)
                    {
                        lines.addDocument(resultDocuments.get(i));
                    }
                    reimbursement = MonthlyTravelCostSheetModelImpl.getReimbursementAmount(lines, spainClient, false);
                    header.setValue("Reimbursement", reimbursement);
                }
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
            }
        }

        try
        {
            // A header with no travel links gets all four totals set to zero, which overrides
            // anything set above.
            if (travels.size() == 0)
            {
                header.setValue("TravelCostNetTotal", 0.0);
                header.setValue("TravelCostAssessableTotal", 0.0);
                header.setValue("TravelCostGrosTotal", 0.0);
                header.setValue("DailyAllowancesTotal", 0.0);
            }
            else
            {
                // Spreading the allowance onto the travels is on by default; only a non-null
                // DeaggregateTravels property that is false turns it off.
                boolean deagg = true;

                com.cyteto.v20.document.Value deaggregateTravels = header.getProperty("DeaggregateTravels");
                if (deaggregateTravels != null && !deaggregateTravels.isNull())
                {
                    deagg = deaggregateTravels.booleanValue();
                }

                if (deagg)
                {
                    deaggragteHeader(application, relevantTravels, totalPureAllowance, totalAllowance, firstBegin,
                            latestEnd, reduceByMeals);
                    // An open view of the header is redisplayed and its unsaved-data warning
                    // cleared, so it shows the values written by this call without prompting.
                    com.cyteto.v20.gui.View view = application.getViewManager().getViewForDocument(
                            header.createDocumentLink());
                    if (view != null)
                    {
                        view.redisplay();
                        view.setWarnUnsavedData(false);
                    }
                }
            }

            // The header is saved on every path that reaches this point; datastore and application
            // errors are only logged.
            header.save(true, false);
        }
        catch (com.cyteto.v20.datastore.DatastoreException ex)
        {
            application.log(ex);
        }
        catch (com.cyteto.v20.application.ApplicationException ex)
        {
            application.log(ex);
        }
    }

    /**
     * Distributes the total allowances to the individual travels. Precondition:
     * Collection must be checked for correct beginning and end times.
     */
    private static void deaggragteHeader(Application application, com.cyteto.v20.document.CollectionDocument travels,
            double totalPureAllowance, double totalAllowance, DateTime firstBegin, DateTime latestEnd,
            boolean reduceByMeals)
    {
        if (firstBegin != null && latestEnd != null)
        {
            // The header's full span in hours is the base for each travel's weight; a zero or
            // negative span means nothing is spread out.
            double totalHours = new TimePeriod(firstBegin, latestEnd).getHours();
            double weightSum = 0;
            if (totalHours > 0)
            {

                boolean newRegulation = false;

                if (travels.getDocumentCount() > 0)
                {
                    // Whether the new regulation applies is decided once, from the first travel in
                    // the collection, and used for all travels.
                    newRegulation = Travel.newRegulationApplies(travels.getDocument(0), true);
                }

                // First pass over the travels: each weight is its share of the header hours times
                // its full-day (24 h) allowance, plus its overnight amount. Example: a 48 h
                // header, travel A with 24 h at 28 gives 14, travel B with 24 h at 40 gives 20,
                // and weightSum is 34.
                for (int t = 0; t < travels.getDocumentCount(); t++)
                {
                    Document travel = travels.getDocument(t);
                    if (travel != null && !travel.getValue("TimeBegin").isNull()
                            && !travel.getValue("TimeEnd").isNull())
                    {
                        DateTime begin = travel.dateTimeValue("TimeBegin");
                        DateTime end = travel.dateTimeValue("TimeEnd");
                        double localHours = (new TimePeriod(begin, end)).getHours();
                        if (totalHours > 0)
                        {
                            DailyAllowances das = new DailyAllowances(travel);
                            double fullAllowance = das.getAllowanceAmount(24, newRegulation);

                            double partWeighted = (localHours / totalHours) * fullAllowance;
                            partWeighted += getOvernightAmount(travel, application);

                            weightSum += partWeighted;
                        }
                    }
                }

                double distributedParts = 0;
                Document lastTravel = null;
                for (int t = 0; t < travels.getDocumentCount(); t++)
                {
                    Document travel = travels.getDocument(t);
                    if (travel != null && !travel.getValue("TimeBegin").isNull()
                            && !travel.getValue("TimeEnd").isNull())
                    {
                        DateTime begin = travel.dateTimeValue("TimeBegin");
                        DateTime end = travel.dateTimeValue("TimeEnd");
                        double localHours = (new TimePeriod(begin, end)).getHours();
                        if (totalHours > 0)
                        {
                            DailyAllowances das = new DailyAllowances(travel);
                            double fullAllowance = das.getAllowanceAmount(24, newRegulation);

                            double partWeighted = (localHours / totalHours) * fullAllowance;
                            partWeighted += getOvernightAmount(travel, application);

                            double partPercent = 0;
                            // Each travel gets the part of totalPureAllowance that matches its
                            // weight. Continuing the example with a total of 54: A gets 54 × 14/34
                            // ≈ 22.24 and B ≈ 31.76. A weightSum of zero gives every travel zero.
                            if (weightSum != 0) partPercent = partWeighted / weightSum;
                            double partTravel = (totalPureAllowance * partPercent);

                            // With meal reduction, each travel's own meal amounts are subtracted
                            // from its share, matching the reduction applied to the header total.
                            if (reduceByMeals)
                            {
                                com.cyteto.v20.document.ValueList meals = travel.collectionValue("Foods");
                                for (int m = 0; m < meals.size(); m++)
                                {
                                    try
                                    {
                                        DocumentLink mealLink = meals.get(m).documentLinkValue();
                                        mealLink.setAccessControl(false);
                                        Document mealDoc = application.getDocument(mealLink);
                                        if (mealDoc != null) partTravel -= mealDoc.doubleValue("Amount");
                                    }
                                    catch (com.cyteto.v20.datastore.DatastoreException ex)
                                    {
                                        application.log(ex);
                                    }
                                    catch (com.cyteto.v20.access.AccessException ex)
                                    {
                                    }
                                }
                            }

                            // The share is clamped to the range 0 to totalAllowance, then rounded
                            // to cents, and the rounded value is counted toward distributedParts.
                            if (partTravel > totalAllowance) partTravel = totalAllowance;
                            if (partTravel < 0) partTravel = 0;

                            // Roundings
                            partTravel = Value.round(partTravel, 2);
                            distributedParts += partTravel;

                            // The writes and the save run with datastore actions and change
                            // notification switched off; the previous action state is restored
                            // after a success, and also in the catch block.
                            boolean actionsActivated = travel.getDatastore().actionsActivated();
                            try
                            {
                                travel.getDatastore().activateActions(false);
                                travel.setNotifyOn(false);
                                travel.setValue("CateringExpenses", partTravel);
                                // Sum and SumGros are rebuilt as the new allowance share plus the
                                // travel's drive cost and its net or gross receipts.
                                if (travel.hasValue("Sum")) travel.setValue("Sum", partTravel
                                        + addSumNetOrGrosAmount(travel, application, true));
                                if (travel.hasValue("SumGros")) travel.setValue("SumGros", partTravel
                                        + addSumNetOrGrosAmount(travel, application, false));

                                if (travel.hasValue("CateringExpensesWithMeals"))
                                {
                                    // CateringExpensesWithMeals receives the share of the pure
                                    // allowance with no meal deduction, clamped and rounded the
                                    // same way.
                                    double partTravelPure = (totalPureAllowance * partPercent);

                                    if (partTravelPure > totalPureAllowance) partTravelPure = totalPureAllowance;
                                    if (partTravelPure < 0) partTravelPure = 0;

                                    // Roundings
                                    partTravelPure = Value.round(partTravelPure, 2);
                                    travel.setValue("CateringExpensesWithMeals", partTravelPure);
                                }

                                travel.save(true, false);
                                // Aktualisiere die View
                                View view = application.getViewManager().getViewForDocument(
                                        travel.createDocumentLink());
                                if (view != null)
                                {
                                    view.reload();
                                    view.redisplay();
                                    view.setWarnUnsavedData(false);
                                }
                                travel.setNotifyOn(true);
                                travel.getDatastore().activateActions(actionsActivated);
                                // Only travels saved without an exception become the target of the
                                // rounding correction below.
                                lastTravel = travel;
                            }
                            catch (Exception ex)
                            {
                                application.log(ex);
                                travel.getDatastore().activateActions(actionsActivated);
                            }
                        }
                    }
                }

                // Any rounding remainder larger than 0.002 is added to the last saved travel's
                // CateringExpenses, floored at zero. Example: 10.00 spread as 3.33 three times is
                // 9.99, so the last travel gets 3.34.
                double diff = totalAllowance - distributedParts;
                if (!MathUtils.equal(diff, 0, 0.002) && (lastTravel != null))
                {
                    double d = lastTravel.doubleValue("CateringExpenses") + diff;
                    if (d < 0) d = 0;
                    boolean actionsActivated = lastTravel.getDatastore().actionsActivated();
                    try
                    {
                        lastTravel.getDatastore().activateActions(false);
                        lastTravel.setValue("CateringExpenses", d);
                        lastTravel.save(true, false);
                        lastTravel.getDatastore().activateActions(actionsActivated);
                    }
                    catch (Exception ex)
                    {
                        application.log(ex);
                        lastTravel.getDatastore().activateActions(actionsActivated);
                    }
                }
            }
        }
    }

    /*
     * Gets the country Flat rate and returns the daily allowances by overnight
     * stay.
     */
    public static double getOvernightAmount(Document travel, Application application)
    {
        // Returns nights × OvernightStayInternal from the travel's flat rate, but only when
        // FlatRateOvernightStay is set. Example: 3 nights at 20 give 60. Without the flag, without
        // a rate link, or when loading fails (logged), the result is 0.
        double result = 0;
        if (travel.booleanValue("FlatRateOvernightStay"))
        {
            DocumentLink countryFlatRateLink = travel.documentLinkValue("FlatRate");
            if (countryFlatRateLink != null)
            {
                countryFlatRateLink.setAccessControl(false);
                try
                {
                    Document countryFlatRate = application.getDocument(countryFlatRateLink);
                    if (countryFlatRate != null)
                    {
                        double flatRateAmount = countryFlatRate.doubleValue("OvernightStayInternal");
                        int nights = travel.intValue("NumberOvernightStay");
                        double amount = nights * flatRateAmount;
                        result = amount;
                    }
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }
            }
        }

        return result;
    }

    /**
     * Adds up element 0 of each drive's cost for its chosen alternative, plus each receipt's net
     * or gross amount, chosen by the flag. The daily allowance is not included, which lets
     * deaggragteHeader add its own share. Documents that cannot be loaded are logged and skipped.
     */
    public static double addSumNetOrGrosAmount(Document travel, Application application, boolean net)
    {
        com.cyteto.v20.document.ValueList drives = travel.getValue("Drives").collectionValue();
        com.cyteto.v20.document.ValueList receipts = travel.getValue("Receipts").collectionValue();

        double amount = 0;
        double[] driveCost = new double[]
        {
                0, 0
        };

        for (int i = 0; i < drives.size(); i++)
        {
            com.cyteto.v20.document.Value driveKey = new Value(drives.get(i).documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();
            link.setAccessControl(false);
            Document drive = null;
            try
            {
                drive = application.getDocument(link);
            }
            catch (Exception ex)
            {
                application.log(ex);
            }
            if (drive != null)
            {
                de.norvovex.project.Drive driveUtil = new de.norvovex.project.Drive(drive);
                driveCost = driveUtil.driveCost(driveUtil.getAlternative());
                amount = amount + driveCost[0];
            }
        }

        for (int i = 0; i < receipts.size(); i++)
        {
            com.cyteto.v20.document.Value receiptKey = new Value(receipts.get(i).documentLinkValue());
            DocumentLink link = receiptKey.documentLinkValue();
            link.setAccessControl(false);
            Document receipt = null;
            try
            {
                receipt = application.getDocument(link);
            }
            catch (Exception ex)
            {
                application.log(ex);
            }
            if (receipt != null)
            {
                de.norvovex.project.Receipt receiptUtil = new de.norvovex.project.Receipt(receipt);
                if (net)
                {
                    amount = amount + receiptUtil.getAmountNetto();
                }
                else
                {
                    amount = amount + receiptUtil.getAmountBrutto();
                }
            }
        }

        return amount;
    }

    /**
     * Returns the latest TimeEnd among all travels of the given travel's header, read from the
     * stored documents. The result is null for a null travel, when there is no header, or when no
     * travel could be loaded.
     */
    public static DateTime getLatestDate(Document travel)
    {
        DateTime latest = null;
        if (travel == null) return latest;
        Application application = travel.getApplication();

        Document header = null;
        try
        {
            header = travel.followLink("TravelHeader", false);
        }
        catch (com.cyteto.v20.datastore.DatastoreException ex)
        {
            application.log(ex);
        }
        catch (com.cyteto.v20.access.AccessException ex)
        {}
        if (header != null)
        {
            com.cyteto.v20.document.ValueList travels = header.collectionValue("Travels");
            for (int t = 0; t < travels.size(); t++)
            {
                try
                {
                    DocumentLink travelLink = travels.get(t).documentLinkValue();
                    travelLink.setAccessControl(false);
                    Document travelDoc = application.getDocument(travelLink);
                    if (travelDoc != null)
                    {
                        DateTime end = travelDoc.dateTimeValue("TimeEnd");
                        if (latest == null)
                        {
                            latest = end;
                        }
                        else if (latest.compare(end) < 0)
                        {
                            latest = end;
                        }
                    }
                }
                catch (com.cyteto.v20.datastore.DatastoreException ex)
                {
                    application.log(ex);
                }
                catch (com.cyteto.v20.access.AccessException ex)
                {
                }
            }
        }
        return latest;
    }

    /**
     * Returns the status with the lower rank; on equal ranks the second argument is returned.
     * Example: getMin(CLEARED, UNCHECKED) compares ranks 3 and 0 and gives UNCHECKED.
     */
    public static TravelStatus getMin(TravelStatus status1, TravelStatus status2)
    {
        return getMin(status1, status2,
                new Comparator()
                {
                    public int compare(Object a, Object b)
                    {
                        Integer c = (Integer)a;
                        Integer d = (Integer)b;

                        return (c.compareTo(d));
                    }
                });
    }

    /**
     * Uses the same selection with a reversed comparator, so the higher rank wins and equal ranks
     * still return status2. Example: getMax(CHECKING, CHECKED_BY_FINANCE) compares ranks 2 and 4
     * and gives CHECKED_BY_FINANCE.
     */
    public static TravelStatus getMax(TravelStatus status1, TravelStatus status2)
    {
        return getMin(status1, status2,
                new Comparator()
                {
                    public int compare(Object a, Object b)
                    {
                        Integer c = (Integer)a;
                        Integer d = (Integer)b;

                        return -(c.compareTo(d));
                    }
                });
    }

    /**
     * A null or unranked argument is treated as absent and the other one is returned; if both are
     * absent, status2 is returned, which may be null.
     */
    private static TravelStatus getMin(TravelStatus status1, TravelStatus status2, Comparator comp)
    {
        if (comp == null)
        {
            throw new IllegalArgumentException("null comparator");
        }

        if (status1 == null || !stateOrder.containsKey(status1)) // stands
                                                                 // behind
                                                                 // every
                                                                 // other
                                                                 // state
                                                                 // here
        {
            return status2;
        }

        if (status2 == null || !stateOrder.containsKey(status2)) // stands
                                                                 // behind
                                                                 // every
                                                                 // other
                                                                 // state
                                                                 // here
        {
            return status1;
        }

        Integer order1 = stateOrder.get(status1);
        Integer order2 = stateOrder.get(status2);

        TravelStatus res;

        // Only a strictly negative comparison selects status1, which is why ties go to status2 in
        // both getMin and getMax.
        if (comp.compare(order1, order2) < 0)
            res = status1;
        else
            res = status2;

        return res;
    }

    public static TravelStatus getAccumulatedTravelHeaderStatus(Document travelHeader)
    {
        return getAccumulatedTravelHeaderStatus(travelHeader, null);
    }

    /**
     * Folds getMin over the TravelChecked statuses of all the header's travels, then over
     * newState, so the header takes the least advanced status. Example: travels UNCHECKED and
     * CLEARED with newState CHECKED_BY_FINANCE give UNCHECKED. For a null document or one of
     * another type, only newState is returned. If a load or status-name lookup fails part way, the
     * result uses what was folded so far.
     */
    public static TravelStatus getAccumulatedTravelHeaderStatus(Document travelHeader, TravelStatus newState)
    {
        TravelStatus state = null;

        if (travelHeader != null && travelHeader.getType().equals("TravelHeader"))
        {
            Application application = travelHeader.getApplication();
            try
            {
                com.cyteto.v20.document.ValueList localTravels = travelHeader.collectionValue("Travels");
                for (int l = 0; l < localTravels.size(); l++)
                {
                    DocumentLink link = localTravels.get(l).documentLinkValue();
                    link.setAccessControl(false);
                    Document localTravel = application.getDocument(link);
                    state = getMin(state, TravelStatus
                            .forName(localTravel.stringValue("TravelChecked")));
                }
            }
            catch (com.cyteto.v20.datastore.DataNotFoundException e)
            {
                application.log(e);
            }
            catch (com.cyteto.v20.access.AccessException e)
            {
                application.log(e);
            }
            catch (ClassNotFoundException e)
            {
                application.log(e);
            }
        }

        return getMin(state, newState);
    }

    /**
     * Computes the header status from the stored travels together with the new state and writes it
     * to the header's TravelChecked only if it differs. Any open view of the header then has its
     * warning cleared, is closed through the application and has redisplay called on it. Failures
     * of each kind are logged.
     */
    public static void setHeaderStatus(Application application, Document travelDoc, String state)
    {
        if (travelDoc.hasValue("TravelHeader"))
        {
            try
            {
                Document travelHeader = travelDoc.followLink("TravelHeader", false);
                TravelStatus st = TravelStatus.forName(state);
                if (travelHeader != null)
                {
                    st = getAccumulatedTravelHeaderStatus(travelHeader, st);

                    if (!travelHeader.stringValue("TravelChecked").equals(st.getName()))
                    {
                        travelHeader.setValue("TravelChecked", st.getName());
                        travelHeader.save(true, false);
                        travelHeader.setValue("TravelChecked", st.getName());
                        travelHeader.save(true, false);
                        com.cyteto.v20.gui.View view = application.getViewManager().getViewForDocument(
                                travelHeader.createDocumentLink());
                        if (view != null)
                        {
                            view.setWarnUnsavedData(false);
                            application.close(view);
                            view.redisplay();
                        }
                    }
                }
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
                application.log(ex);
            }
            catch (com.cyteto.v20.application.ApplicationException ex)
            {
                application.log(ex);
            }
            catch (ClassNotFoundException ex)
            {
                application.log(ex);
            }
        }
    }

    /**
     * Checks whether the billing type of the given travel is a given billing
     * type.
     * 
     * @param document
     *            The document to check.
     * @param billingType
     *            The billing type to check.
     *            {@link #BILLING_ACCORDING_EFFORT} is an example for billing
     *            type.
     */
    public static boolean isBillingTypeX(Document document, String billingType)
    {
        // A null document, or a missing or null BillingType, gives false; a present value must
        // equal billingType exactly, including case.
        boolean ret = false;

        if (document != null && document.hasValue("BillingType") && !document.getValue("BillingType").isNull()
                && document.stringValue("BillingType").equals(billingType))
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Throws IllegalArgumentException if fieldName, project, document or application is null,
     * while list may be null and then gives false. It returns true only when the document type has
     * a ToBeBilled field, the project's boolean field fieldName is true, and the document's Cost
     * value is contained in list.
     */
    public static boolean isCostIncluded(String fieldName, com.cyteto.v20.document.ValueList list, Document project,
            Document document, com.cyteto.v20.application.Application application)
    {
        if (fieldName == null || project == null || document == null || application == null)
            throw new IllegalArgumentException("null arguments");

        boolean ret = false;
        if (project != null && document.hasValue("ToBeBilled") && project.hasValue(fieldName)
                && project.booleanValue(fieldName))
        {

            Value costValue = document.getValue("Cost");
            if (list != null && list.contains(costValue))
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns {internal, external}. Both start with CateringExpenses and add element 0 of each
     * drive's cost. Receipts are rounded to cents one by one: internal always takes the net
     * amount, and external takes the gross amount unless useNetto is set. Example: catering 28,
     * drive 30, receipt net 10.004 and gross 11.904 give internal 68.00 and external 69.90. A null
     * travel gives {0, 0}, and failed loads go to handleException.
     */
    public static double[] travelCost(Document travel, boolean useNetto)
    {
        double[] result = new double[]
        {
                0, 0
        };

        if (travel == null) return result;

        Application application = travel.getApplication();

        double amountInternal = 0;
        double amountExternal = 0;

        // tagespauschale
        double cateringExpenses = travel.getValue("CateringExpenses").doubleValue();
        amountInternal = amountInternal + cateringExpenses;
        amountExternal = amountExternal + cateringExpenses;

        com.cyteto.v20.document.ValueList drives = travel.getValue("Drives").collectionValue();
        com.cyteto.v20.document.ValueList receipts = travel.getValue("Receipts").collectionValue();

        double[] driveCost = new double[]
        {
                0, 0
        };

        for (int i = 0; i < drives.size(); i++)
        {
            com.cyteto.v20.document.Value driveKey = new Value(drives.get(i).documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();
            link.setAccessControl(false);
            Document drive = null;
            try
            {
                drive = application.getDocument(link);
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.handleException(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
                application.handleException(ex);
            }
            if (drive != null)
            {
                de.norvovex.project.Drive driveUtil = new de.norvovex.project.Drive(drive);
                driveCost = driveUtil.driveCost(driveUtil.getAlternative());
                amountInternal = amountInternal + driveCost[0];
                amountExternal = amountExternal + driveCost[0];
            }
        }

        for (int i = 0; i < receipts.size(); i++)
        {
            com.cyteto.v20.document.Value receiptKey = new Value(receipts.get(i).documentLinkValue());
            DocumentLink link = receiptKey.documentLinkValue();
            link.setAccessControl(false);
            Document receipt = null;
            try
            {
                receipt = application.getDocument(link);
            }
            catch (com.cyteto.v20.datastore.DatastoreException ex)
            {
                application.handleException(ex);
            }
            catch (com.cyteto.v20.access.AccessException ex)
            {
                application.handleException(ex);
            }
            if (receipt != null)
            {
                de.norvovex.project.Receipt receiptUtil = new de.norvovex.project.Receipt(receipt);
                // Runde jeden Eintrag
                amountInternal = amountInternal + Value.round(receiptUtil.getAmountNetto(), 2);
                if (!useNetto)
                {
                    amountExternal = amountExternal + Value.round(receiptUtil.getAmountBrutto(), 2);
                }
                else
                {
                    amountExternal = amountExternal + Value.round(receiptUtil.getAmountNetto(), 2);
                }
            }
        }

        result[0] = amountInternal;
        result[1] = amountExternal;

        return result;
    }

    /**
     * Set the unitPrice to the daily-flat-amount and the printing
     * hours to the days between the beginnTime and the endTime, if the billing
     * type of the travel is "BILLING_DAILY_FLAT".
     */
    public static double[] setTravelDays(Document travel, Document positionLineDocument, double unitPrice, double days)
    {
        // Active only when the CalculateInvoicePosition property is true, the travel has
        // BillingType and DailyFlatAmount fields, and BillingType is non-null; otherwise the given
        // unitPrice and days are returned unchanged.
        Value calculate = travel.getProperty("CalculateInvoicePosition"); // CalculateInvoicePosition
        if (calculate != null && calculate.booleanValue() && travel.hasValue("BillingType")
                && travel.hasValue("DailyFlatAmount") && !travel.getValue("BillingType").isNull())
        {
            String billingType = travel.stringValue("BillingType");
            if (billingType.equals(BILLING_DAILY_FLAT))
            {
                boolean useCalendarDayBreak = false;
                Value propNextDay = travel.getProperty("UseCalendarDayBreak");
                if (propNextDay != null && !propNextDay.isNull())
                    useCalendarDayBreak = propNextDay.booleanValue();

                // For a daily flat price, the unit price becomes the travel's DailyFlatAmount and
                // days becomes the day count from begin to end.
                unitPrice = travel.doubleValue("DailyFlatAmount");
                // set to midnight
                DateTime begin = travel.dateTimeValue("TimeBegin");
                DateTime end = travel.dateTimeValue("TimeEnd");
                // With a calendar day break, begin moves to the start of its day, and end moves
                // back one second before going to the end of its day, so an end at exactly
                // midnight does not reach into the next day. Example: day 1 09:00 to day 3 00:00
                // becomes day 1 00:00 to the end of day 2.
                if (useCalendarDayBreak)
                {
                    begin.setMidnight(false);
                    end.add(Calendar.SECOND, -1);
                    end.setMidnight(true);
                }
                long daysl = begin.daysTill(end);
                days = new Value(daysl).doubleValue();
                // Marks the position line with DaysSet, so getPrintingHours keeps the value passed
                // to it instead of recomputing days.
                if (positionLineDocument.hasValue("DaysSet"))
                    positionLineDocument.setValue("DaysSet", true);
            }
        }
        return new double[]
        { unitPrice, days };
    }

    /**
     * Get the printing hours. If the expenses print out, with setting the
     * property #byFlatPriceAsNumber, is chosen and the billing type of the
     * travel is daily flat and the days of the travel are not already calculate
     * then the printing hours are the difference between the travel begin and
     * the travel end.
     * 
     * @param travel
     *            the travel.
     * @param position
     *            the position.
     * @param hours
     *            the hours.
     * @return The printing hours.
     */
    public static double getPrintingHours(Document travel, Document position, double hours)
    {
        // The given hours are replaced by the days between begin and end only when the
        // PrintTravelDaysByDailyFlatPriceAsNumber property is set and true, the billing type is
        // daily flat, both times are set, and the position has not already been marked DaysSet.
        double printingHours = hours;
        if (travel != null)
        {
            Value printTravelDaysAsNumber = travel.getProperty("PrintTravelDaysByDailyFlatPriceAsNumber");
            if (J.notNull(printTravelDaysAsNumber) && printTravelDaysAsNumber.booleanValue()
                    && travel.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)
                    && !travel.getValue("TimeBegin").isNull()
                    && !travel.getValue("TimeEnd").isNull())
            {
                if (!position.hasValue("DaysSet") || !position.booleanValue("DaysSet"))
                {
                    printingHours = travel.dateTimeValue("TimeBegin").daysUntil(
                            travel.dateTimeValue("TimeEnd"));
                }
            }
        }
        return printingHours;
    }

    /**
     * Set the given state for all travels with the given state, if the endTime
     * of the travel is equals the given date or before
     * 
     * @param application
     *            The application.
     * @param date
     *            The date
     * @param sourceStates
     *            The source states of the travels, that might be changed
     * @param destState
     *            The destination state.
     * @param employee
     *            The employee. Only the travels of this employee are changed.
     */
    public static void setStateForAllTravels(Application application, DateTime date,
            Collection<TravelStatus> sourceStates, TravelStatus destState, DocumentLink employee)
    {
        // Returns without any change when application, date or sourceStates is missing or empty,
        // or when destState fails the null check.
        if (application != null && date != null && sourceStates != null && sourceStates.size() > 0
                && !J.isNull(destState))
        {
            // The cutoff is the end of the given day minus one second, so travels that end at any
            // time on that day qualify. Example: a date of day D 10:00 gives day D 23:59:59.
            DateTime dateInclusive = new DateTime(date);
            dateInclusive.setMidnight(true);
            dateInclusive.add(Calendar.SECOND, -1);

            // Collect the values
            Collection<Value> sourceStateValues = new HashSet<Value>();
            for (TravelStatus sourceState : sourceStates)
            {
                sourceStateValues.add(new Value(sourceState.toString()));
            }

            // Collect all travels of corresponding states <= date
            Query q = Query.create(false, "Travel");
            q.add("Employee", "=", new Value(employee));
            q.add("TimeEnd", "<=", new Value(dateInclusive));
            // Restricts TravelChecked to the collected source-state values, in addition to the
            // employee and end-time filters.
            q.add(new QueryExpression(false, QueryExpression.creatreQueryArray("TravelChecked", (byte) 0,
                    sourceStateValues)));
            CollectionDocument travels = application.perform(q);

            // Set the state
            int travelsCount = travels.getDocumentCount();
            // Each matching travel is set to destState and saved on its own. A failed save is
            // logged and the loop continues, so some travels may be updated while others are not.
            for (int i = 0; i < travelsCount; i++)
            {
                Document travel = travels.get(i);
                travel.setValue("TravelChecked", destState.toString());
                try
                {
                    travel.save(false);
                }
                catch (DatastoreException e)
                {
                    BsmLogger.log(e);
                }
                catch (ApplicationException e)
                {
                    BsmLogger.log(e);
                }
            }
        }
    }
}
