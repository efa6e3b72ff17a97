/*
 * Builds one project's orderbook figures for a date interval: open offer amounts, turnover from
 * billed invoices and booked project positions, and the included offer amount not yet covered by
 * billing. createEntry runs six datastore queries through the Project helper. It then adds each
 * returned document's amount to a Total figure and to either the Expense or the Fixed figure, as
 * decided by belongsToExpenseProject, which reads the linked project's commission type and caches
 * the answer per link for that call. Closed projects are then either dropped, when their interval
 * turnover is zero, or have their remaining difference zeroed, and negative differences are
 * clamped to zero.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Mutable holder of nine figures in three families (open offers, turnover, and offers minus
 * billing), each split three ways. While createEntry sums, each amount goes into Total and into
 * exactly one of Expense or Fixed, so Total equals Expense plus Fixed until the final adjustments.
 */
public class OrderbookEntry {

    /**
     * Sums over all documents regardless of commission type; the difference total may later be
     * reset to 0.0 by the closed-project and clamp steps in createEntry.
     */
    private double openOffersTotal;
    private double turnoverTotal;
    private double diffOffersInvoicesTotal;
    /**
     * Share from documents whose linked project is not "Festpreis", including documents whose
     * project could not be read.
     */
    private double openOffersExpense;
    private double turnoverExpense;
    private double diffOffersInvoicesExpense;
    /**
     * Share from documents whose linked project has commission type "Festpreis".
     */
    private double openOffersFixed;
    private double turnoverFixed;
    private double diffOffersInvoicesFixed;

    /**
     * Used by createEntry only. Initializes the total, expense and fixed
     * values with the given amounts.
     */
    private OrderbookEntry(double openOffers, double turnover, double diffOfferInvoices) {
        setOpenOffersTotal(openOffers);
        setTurnoverTotal(turnover);
        setDiffOffersInvoicesTotal(diffOfferInvoices);
        setOpenOffersExpense(openOffers);
        setTurnoverExpense(turnover);
        setDiffOffersInvoicesExpense(diffOfferInvoices);
        setOpenOffersFixed(openOffers);
        setTurnoverFixed(turnover);
        setDiffOffersInvoicesFixed(diffOfferInvoices);
    }

    /**
     * Returns null only when the project's Active value is one of the workflow's closed states and
     * its interval turnover sums to exactly 0.0. A null begin or end leaves that side of the
     * interval open. The application must provide a ProjectWorkflowConfig component.
     */
    public static OrderbookEntry createEntry(Document project, DateTime begin, DateTime end, Application application) {
        OrderbookEntry entry = new OrderbookEntry(0.0, 0.0, 0.0);
        Project projectUtil = new Project(project);
        // Per-call cache from project link to expense flag, shared by every
        // belongsToExpenseProject call below so repeated links can be answered without another
        // read.
        Map projectTypeMap = new HashMap();

        // prepare queries
        CollectionDocument billedInvoices;
        CollectionDocument allBilledInvoices;
        CollectionDocument includedOffers;
        CollectionDocument openOffers;
        Vector queryExpressions = new Vector();
        Vector queryExpressionsAll = new Vector();
        // The billed-status expression goes into both lists. queryExpressions limits turnover
        // invoices to the interval, while queryExpressionsAll gets only the end bound, so it
        // selects everything billed up to end.
        QueryExpression invoiceStatusExpression = Query.exp("InvoiceStatus",
                "=", new Value(InvoiceStatus.BILLED.toString()));
        queryExpressions.add(invoiceStatusExpression);
        queryExpressionsAll.add(invoiceStatusExpression);
        if (begin != null) {
            QueryExpression queryExpressionBegin = Query.exp("InvoiceDate",
                    ">=", new Value(begin));
            queryExpressions.add(queryExpressionBegin);
        }
        if (end != null) {
            QueryExpression queryExpressionEnd = Query.exp("InvoiceDate", "<=",
                    new Value(end));
            queryExpressions.add(queryExpressionEnd);
            // Only the end bound goes into the cumulative list, because billing before begin still
            // reduces the offer difference.
            queryExpressionsAll.add(queryExpressionEnd);
        }
        Vector queryProjectExpressions = new Vector();
        // Billed invoices dated within the interval; they feed turnover.
        billedInvoices = projectUtil.getActualOfType(true, false,
                "InvoiceHeader", queryProjectExpressions, queryExpressions);

        queryExpressions = new Vector();
        queryExpressions.add(invoiceStatusExpression);
        // Billed invoices dated up to end, or all billed invoices when end is null; their amounts
        // are subtracted from the offer difference.
        allBilledInvoices = projectUtil.getActualOfType(true, false,
                "InvoiceHeader", queryProjectExpressions, queryExpressionsAll);

        queryExpressions = new Vector();
        QueryExpression offerStatusExpression = Query.exp("OfferStatus", "=",
                new Value("Offer Included"));
        queryExpressions.add(offerStatusExpression);
        queryProjectExpressions = new Vector();
        // Included offers are not date-filtered, so the difference compares every included offer
        // with all billing up to end.
        includedOffers = projectUtil.getActualOfType(true, false, "OfferHeader",
                queryProjectExpressions, queryExpressions);

        queryExpressions = new Vector();
        offerStatusExpression = Query.exp("OfferStatus", "=", new Value(
                "Offer Included"));
        queryExpressions.add(offerStatusExpression);
        queryProjectExpressions = new Vector();

        QueryExpression activeOpenExpression = Query.exp("Active", "=",
                new Value(ProjectActivity.OPEN.toString()));
        QueryExpression activeAdvanceExpression = Query.exp("Active", "=",
                new Value(ProjectActivity.ADVANCE.toString()));

        QueryExpression activeExpressions[] = new QueryExpression[2];
        activeExpressions[0] = activeOpenExpression;
        activeExpressions[1] = activeAdvanceExpression;

        // The two Active expressions are wrapped into one project-level expression, so open offers
        // are limited by the project's Active value (OPEN and ADVANCE), while includedOffers has
        // no project filter.
        queryProjectExpressions.add(new QueryExpression(false, activeExpressions));

        openOffers = projectUtil.getActualOfType(true, false, "OfferHeader",
                queryProjectExpressions, queryExpressions);

        // Each loop adds the amount to Total and to exactly one of Expense or Fixed, depending on
        // the linked project's commission type.
        for (int i = 0; i < includedOffers.getDocumentCount(); i++) {
            Document offerDoc = includedOffers.getDocument(i);
            double offerAmount = offerDoc.doubleValue("Amount");
            entry.addDiffOffersInvoicesTotal(offerAmount);
            if (belongsToExpenseProject(offerDoc, projectTypeMap)) {
                entry.addDiffOffersInvoicesExpense(offerAmount);
            } else
                entry.addDiffOffersInvoicesFixed(offerAmount);
        }

        for (int i = 0; i < openOffers.getDocumentCount(); i++) {
            Document offerDoc = openOffers.getDocument(i);
            double offerAmount = offerDoc.doubleValue("Amount");
            entry.addOpenOffersTotal(offerAmount);
            if (belongsToExpenseProject(offerDoc, projectTypeMap)) {
                entry.addOpenOffersExpense(offerAmount);
            } else
                entry.addOpenOffersFixed(offerAmount);
        }

        // Starts at zero like the entry, so it tracks turnoverTotal; it is kept as a local for the
        // closed-project check below.
        double turnoverSum = 0.0; // turnover sum of the invoices and project
        // positions of this project
        for (int i = 0; i < billedInvoices.getDocumentCount(); i++) {
            Document invoiceDoc = billedInvoices.getDocument(i);
            double invoiceAmount = invoiceDoc.doubleValue("InvoiceAmount");
            turnoverSum += invoiceAmount;
            entry.addTurnoverTotal(invoiceAmount);
            if (belongsToExpenseProject(invoiceDoc, projectTypeMap)) {
                entry.addTurnoverExpense(invoiceAmount);
            } else
                entry.addTurnoverFixed(invoiceAmount);
        }

        for (int i = 0; i < allBilledInvoices.getDocumentCount(); i++) {
            Document invoiceDoc = allBilledInvoices.getDocument(i);
            double invoiceAmount = invoiceDoc.doubleValue("InvoiceAmount");
            // Billing is subtracted as 0.0 - amount. Example: included offers of 1000 and billing
            // of 1200 up to end give a difference of -200, which the clamp at the end raises to 0.
            entry.addDiffOffersInvoicesTotal(0.0 - invoiceAmount);
            if (belongsToExpenseProject(invoiceDoc, projectTypeMap)) {
                entry.addDiffOffersInvoicesExpense(0.0 - invoiceAmount);
            } else
                entry.addDiffOffersInvoicesFixed(0.0 - invoiceAmount);
        }
        // Project positions repeat the invoice pattern with BookingDate: the bounded list feeds
        // turnover, and the end-only list reduces the difference.
        queryExpressions = new Vector();
        queryExpressionsAll = new Vector();
        if (begin != null) {
            QueryExpression queryExpressionBegin = Query.exp("BookingDate",
                    ">=", new Value(begin));
            queryExpressions.add(queryExpressionBegin);
        }
        if (end != null) {
            QueryExpression queryExpressionEnd = Query.exp("BookingDate",
                    "<=", new Value(end));
            queryExpressions.add(queryExpressionEnd);
            queryExpressionsAll.add(queryExpressionEnd);
        }
        queryProjectExpressions = new Vector();
        CollectionDocument projectPositions = projectUtil.getActualOfType(true,
                false, "ProjectPosition", queryProjectExpressions,
                queryExpressions);
        for (int i = 0; i < projectPositions.getDocumentCount(); i++) {
            Document positionDoc = projectPositions.getDocument(i);
            double positionAmount = positionDoc.doubleValue("PositionAmount");
            turnoverSum += positionAmount;
            entry.addTurnoverTotal(positionAmount);
            if (belongsToExpenseProject(positionDoc, projectTypeMap)) {
                entry.addTurnoverExpense(positionAmount);
            } else
                entry.addTurnoverFixed(positionAmount);
        }

        // Reuses the empty project-expression vector with the end-only booking list, so positions
        // booked before begin also reduce the difference.
        CollectionDocument allProjectPositions = projectUtil.getActualOfType(
                true, false, "ProjectPosition", queryProjectExpressions,
                queryExpressionsAll);
        for (int i = 0; i < allProjectPositions.getDocumentCount(); i++) {
            Document positionDoc = allProjectPositions.getDocument(i);
            double positionAmount = positionDoc.doubleValue("PositionAmount");
            entry.addDiffOffersInvoicesTotal(0.0 - positionAmount);
            if (belongsToExpenseProject(positionDoc, projectTypeMap)) {
                entry.addDiffOffersInvoicesExpense(0.0 - positionAmount);
            } else
                entry.addDiffOffersInvoicesFixed(0.0 - positionAmount);
        }
        ProjectWorkflowConfig projectWorkflowConfig = application
                .getComponentOfType(ProjectWorkflowConfig.class);
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        // The exact 0.0 comparison means any nonzero turnover, even a negative one, takes the else
        // branch.
        if (turnoverSum == 0.0) {
            // A null Active value never counts as closed, so such a project always gets an entry.
            if ((!project.getValue("Active").isNull())
                    && (closedStates.contains(project.getValue("Active")))) {
                return null; // skip closed projects without turnover
            }

        } else if ((!project.getValue("Active").isNull())
                && (closedStates.contains(project.getValue("Active")))) {
            // this project is closed. Remove any remaining invoice amounts
            // from the orderbook.
            entry.setDiffOffersInvoicesExpense(0.0);
            entry.setDiffOffersInvoicesFixed(0.0);
            entry.setDiffOffersInvoicesTotal(0.0);
        }

        boolean futureCalculation = false; // if true this interval takes place
        // at least partially within the future
        DateTime today = application.getLocalTime().now();
        if (begin != null) {
            if (today.compare(begin) < 0) {
                futureCalculation = true;
            }
        }
        if (end != null) {
            if (today.compare(end) < 0) {
                futureCalculation = true;
            }
        }

        // Each difference is clamped on its own, so Total need not equal Expense plus Fixed
        // afterwards. For example, Expense -300 and Fixed 500 give Total 200, but after clamping
        // Expense is 0 and Fixed stays 500.
        if (entry.getDiffOffersInvoicesExpense() < 0.0) {
            entry.setDiffOffersInvoicesExpense(0.0);
        }
        if (entry.getDiffOffersInvoicesFixed() < 0.0) {
            entry.setDiffOffersInvoicesFixed(0.0);
        }
        if (entry.getDiffOffersInvoicesTotal() < 0.0) {
            entry.setDiffOffersInvoicesTotal(0.0);
        }
        return entry;
    }

    public double getOpenOffersTotal() {
        return openOffersTotal;
    }

    /**
     * Setters overwrite a figure; createEntry uses them for the zero start and for the closed and
     * negative resets.
     */
    public void setOpenOffersTotal(double openOffers) {
        openOffersTotal = openOffers;
    }

    /**
     * The add methods accumulate with +=; createEntry passes negated amounts to the difference
     * adders to subtract billing.
     */
    public void addOpenOffersTotal(double openOffers) {
        openOffersTotal += openOffers;
    }

    public double getTurnoverTotal() {
        return turnoverTotal;
    }

    public void setTurnoverTotal(double turnover) {
        turnoverTotal = turnover;
    }

    public void addTurnoverTotal(double turnover) {
        turnoverTotal += turnover;
    }

    public double getDiffOffersInvoicesTotal() {
        return diffOffersInvoicesTotal;
    }

    public void setDiffOffersInvoicesTotal(double diffOffersInvoices) {
        diffOffersInvoicesTotal = diffOffersInvoices;
    }

    public void addDiffOffersInvoicesTotal(double diffOffersInvoices) {
        diffOffersInvoicesTotal += diffOffersInvoices;
    }

    public double getOpenOffersExpense() {
        return openOffersExpense;
    }

    public void setOpenOffersExpense(double openOffersExpense) {
        this.openOffersExpense = openOffersExpense;
    }

    public void addOpenOffersExpense(double openOffersExpense) {
        this.openOffersExpense += openOffersExpense;
    }

    public double getTurnoverExpense() {
        return turnoverExpense;
    }

    public void setTurnoverExpense(double turnoverExpense) {
        this.turnoverExpense = turnoverExpense;
    }

    public void addTurnoverExpense(double turnoverExpense) {
        this.turnoverExpense += turnoverExpense;
    }

    public double getDiffOffersInvoicesExpense() {
        return diffOffersInvoicesExpense;
    }

    public void setDiffOffersInvoicesExpense(double diffOffersInvoicesExpense) {
        this.diffOffersInvoicesExpense = diffOffersInvoicesExpense;
    }

    public void addDiffOffersInvoicesExpense(double diffOffersInvoicesExpense) {
        this.diffOffersInvoicesExpense += diffOffersInvoicesExpense;
    }

    public double getOpenOffersFixed() {
        return openOffersFixed;
    }

    public void setOpenOffersFixed(double openOffersFixed) {
        this.openOffersFixed = openOffersFixed;
    }

    public void addOpenOffersFixed(double openOffersFixed) {
        this.openOffersFixed += openOffersFixed;
    }

    public double getTurnoverFixed() {
        return turnoverFixed;
    }

    public void setTurnoverFixed(double turnoverFixed) {
        this.turnoverFixed = turnoverFixed;
    }

    public void addTurnoverFixed(double turnoverFixed) {
        this.turnoverFixed += turnoverFixed;
    }

    public double getDiffOffersInvoicesFixed() {
        return diffOffersInvoicesFixed;
    }

    public void setDiffOffersInvoicesFixed(double diffOffersInvoicesFixed) {
        this.diffOffersInvoicesFixed = diffOffersInvoicesFixed;
    }

    public void addDiffOffersInvoicesFixed(double diffOffersInvoicesFixed) {
        this.diffOffersInvoicesFixed += diffOffersInvoicesFixed;
    }

    /**
     * Returns true unless the document's linked project is read successfully and has TypeCommision
     * "Festpreis"; every other outcome counts as expense.
     */
    private static boolean belongsToExpenseProject(Document document, Map projectTypeMap) {
        boolean expenseProject = true; // default is expense project
        DocumentLink projectLink = document.documentLinkValue("Project");
        // A cached answer returns before any datastore read.
        if (projectTypeMap.containsKey(projectLink)) {
            return ((Boolean) projectTypeMap.get(projectLink)).booleanValue();
        }

        Application application = document.getApplication();
        // Access control is switched off on this link before the project is read.
        projectLink.setAccessControl(false);
        Document projectDoc = null;
        try {
            // An AccessException is ignored without logging, and a DatastoreException is logged;
            // both leave projectDoc null, so the default true applies.
            projectDoc = application.getDocument(projectLink);
        } catch (AccessException aex) {
        } catch (DatastoreException dsex) {
            application.log(dsex);
        }
        if (projectDoc != null) {
            // A null TypeCommision leaves this empty string, which never matches, so the project
            // counts as expense; the match below is exact and case-sensitive.
            String commissionType = "";
            if (!projectDoc.getValue("TypeCommision").isNull()) {
                commissionType = projectDoc.stringValue("TypeCommision");
            }
            if (commissionType.equals("Festpreis")) {
                expenseProject = false;
            }
        }
        // Failed lookups are cached too, so an unreadable project stays expense for the rest of
        // this createEntry call.
        projectTypeMap.put(projectLink, new Boolean(expenseProject));
        return expenseProject;
    }

}
