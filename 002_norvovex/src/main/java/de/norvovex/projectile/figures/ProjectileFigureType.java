/*
 * Defines a fixed, ordered set of named figure type constants and publishes their names as a
 * server collection. Each constant takes a running ordinal when the class initializes; that
 * ordinal orders constants in compareTo and indexes the VALS array, which lists them in the same
 * order so that VALS[ordinal] is the constant itself. forName finds a constant by name, all() and
 * getAll() hand out the whole set, and readResolve maps a deserialized copy back to its constant
 * so identity comparisons still hold. The public constructor serves only to fill the server
 * collection with the names.
 */
package de.norvovex.projectile.figures;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Represents Projectile specific FigureType values
 */
public class ProjectileFigureType implements Comparable, Serializable, ProgrammingConstants, FigureType {

    /**
     * the name of the ServerCollection that holds the Projectile figure types
     */
    public static final String COLLECTION_NAME = "ProjectileFigureType";

    /**
     * Names the server collection that the public constructor fills; it is the same for every
     * instance.
     */
    public String getCollectionName() { return COLLECTION_NAME; }

    /**
     * Set once per instance; null only on the instance made by the public constructor, so getName
     * and toString return null for that one.
     */
    private final String name;


    // create the server collection of Projectile figure types
    public ProjectileFigureType( ServerCollectionManager scm ) {
        this.name = null; // don't add this to the collection

        // The collection is created on the given manager under COLLECTION_NAME and then receives
        // one Value per constant.
        SimpleServerCollection collection = new SimpleServerCollection( scm, COLLECTION_NAME );

        // getAll returns the static VALS list, so names are added in declaration order, ABSENCE
        // first and WORK_COST_INTERNAL last; DEFAULT, being null, is not among them.
        for ( Object o : getAll() ) {
            ( (ReloadableCollection) (Object) collection ).add( Value.create( ( (ProjectileFigureType) o ).getName() ) );
        }
    }

    // ordered unique list

    private static int nextOrdinal = 0;
    /**
     * Instance field initializers run for every constructor, so each object, constants and the
     * collection-building instance alike, draws the next number from the shared static counter.
     * The 97 constants are built during class initialization, before any outside code can reach a
     * constructor, so they take 0 to 96 in declaration order: ABSENCE 0, WORK_COST_INTERNAL 96.
     */
    private final int ordinal = nextOrdinal ++;

    /**
     * Private, so the constants below are the only named instances; a new constant must also go
     * into VALS at the index equal to its ordinal, or readResolve and the ordering no longer
     * agree.
     */
    private ProjectileFigureType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name, e.g. "CostCenter" for COST_CENTER, which is the same text forName accepts.
     */
    public String toString() {
        return getName();
    }

    /**
     * Orders by declaration position: ABSENCE (0) against ADVANCE (3) gives -3. Ordinals are
     * small, so the subtraction cannot overflow; an argument of another class fails the cast with
     * ClassCastException, and null fails on the field access with NullPointerException.
     */
    public int compareTo( Object object ) {
        return this.ordinal - ( (ProjectileFigureType) object ).ordinal;
    }


    // public static final fields
    // see getAll()

    public static final ProjectileFigureType ABSENCE = new ProjectileFigureType( "Absence" );
    /**
     * Declaration order fixes each constant's ordinal and so its place in compareTo and in VALS;
     * inserting a constant in the middle renumbers every later one, and a serialized instance,
     * which carries its ordinal, would then resolve to a different constant.
     */
    public static final ProjectileFigureType ACTUAL_SPONSOR_INCOME = new ProjectileFigureType( "ActualSponsorIncome" );
    public static final ProjectileFigureType ADDITIONAL_COSTS = new ProjectileFigureType( "AdditionalCosts" );
    public static final ProjectileFigureType ADVANCE = new ProjectileFigureType( "Advance" );
    public static final ProjectileFigureType ASSET_CHANGE = new ProjectileFigureType( "AssetChange" );
    public static final ProjectileFigureType BILLED_EFFORT = new ProjectileFigureType( "BilledEffort" );
    public static final ProjectileFigureType BUDGET_EXTERNAL = new ProjectileFigureType( "BudgetExternal" );
    public static final ProjectileFigureType BUDGET_INTERNAL = new ProjectileFigureType( "BudgetInternal" );
    public static final ProjectileFigureType BUDGET_MATERIAL = new ProjectileFigureType( "BudgetMaterial" );
    public static final ProjectileFigureType BUDGET_MIN = new ProjectileFigureType( "BudgetMin" );
    public static final ProjectileFigureType BUDGET_THIRD_PARTY = new ProjectileFigureType( "BudgetThirdParty" );
    public static final ProjectileFigureType BUDGET_TRAVEL = new ProjectileFigureType( "BudgetTravel" );
    public static final ProjectileFigureType BUDGET_VALUE = new ProjectileFigureType( "BudgetValue" );
    public static final ProjectileFigureType COMPLETION = new ProjectileFigureType( "Completion" );
    public static final ProjectileFigureType COMPLETION2 = new ProjectileFigureType( "Completion2" );
    public static final ProjectileFigureType CONTRACT = new ProjectileFigureType( "Contract" );
    public static final ProjectileFigureType COST = new ProjectileFigureType( "Cost" );
    public static final ProjectileFigureType COST_CENTER = new ProjectileFigureType( "CostCenter" );
    public static final ProjectileFigureType COST_EXTERNAL = new ProjectileFigureType( "CostExternal" );
    public static final ProjectileFigureType COST_INTERNAL = new ProjectileFigureType( "CostInternal" );
    public static final ProjectileFigureType COST_MATERIAL = new ProjectileFigureType( "CostMaterial" );
    public static final ProjectileFigureType COST_OTHER = new ProjectileFigureType( "CostOther" );
    public static final ProjectileFigureType COST_PERFORMANCE = new ProjectileFigureType( "CostPerformance" );
    public static final ProjectileFigureType COST_RECEIPT = new ProjectileFigureType( "CostReceipt" );
    public static final ProjectileFigureType COST_THIRD_PARTY = new ProjectileFigureType( "CostThirdParty" );
    public static final ProjectileFigureType COST_TRAVEL = new ProjectileFigureType( "CostTravel" );
    public static final ProjectileFigureType END = new ProjectileFigureType( "End" );
    public static final ProjectileFigureType EXTERNAL_COSTS_INVOICE = new ProjectileFigureType( "ExternalCostsInvoice" );
    public static final ProjectileFigureType EXTERNAL_PRICE = new ProjectileFigureType( "ExternalPrice" );
    public static final ProjectileFigureType EXTERNAL_PRICE2 = new ProjectileFigureType( "ExternalPrice2" );
    public static final ProjectileFigureType FEE = new ProjectileFigureType( "Fee" );
    public static final ProjectileFigureType FEE_CH_SURCHARGE = new ProjectileFigureType( "FeeChSurcharge" );
    public static final ProjectileFigureType FLEXTIME = new ProjectileFigureType( "Flextime" );
    public static final ProjectileFigureType FOREIGN_INVOICE_COST = new ProjectileFigureType( "ForeignInvoiceCost" );
    public static final ProjectileFigureType HOAI_TOTAL = new ProjectileFigureType( "HoaiTotal" );
    public static final ProjectileFigureType INCOMING_INVOICE = new ProjectileFigureType( "IncomingInvoice" );
    public static final ProjectileFigureType INCOMING_INVOICE_NET = new ProjectileFigureType( "IncomingInvoiceNet" );
    public static final ProjectileFigureType INCOMING_PAYMENT = new ProjectileFigureType( "IncomingPayment" );
    public static final ProjectileFigureType INTERNAL_PRICE = new ProjectileFigureType( "InternalPrice" );
    public static final ProjectileFigureType INTERNAL_PRICE2 = new ProjectileFigureType( "InternalPrice2" );
    public static final ProjectileFigureType INVOICING = new ProjectileFigureType( "Invoicing" );
    public static final ProjectileFigureType ITEM_SHEET = new ProjectileFigureType( "ItemSheet" );
    public static final ProjectileFigureType JOB_TURNOVER = new ProjectileFigureType( "JobTurnover" );
    public static final ProjectileFigureType JOB_TURNOVER2 = new ProjectileFigureType( "JobTurnover2" );
    public static final ProjectileFigureType MAINTENANCE = new ProjectileFigureType( "Maintenance" );
    public static final ProjectileFigureType MISC_COST = new ProjectileFigureType( "MiscCost" );
    public static final ProjectileFigureType MISC_TURNOVER = new ProjectileFigureType( "MiscTurnover" );
    public static final ProjectileFigureType NUMBER = new ProjectileFigureType( "Number" );
    public static final ProjectileFigureType NUMBER_EMPLOYEES = new ProjectileFigureType( "NumberEmployees" );
    public static final ProjectileFigureType NUMBER_VISITS = new ProjectileFigureType( "NumberVisits" );
    public static final ProjectileFigureType OFFER = new ProjectileFigureType( "Offer" );
    public static final ProjectileFigureType ORDERED_EFFORT = new ProjectileFigureType( "OrderedEffort" );
    public static final ProjectileFigureType ORDER_CONFIRMATION = new ProjectileFigureType( "OrderConfirmation" );
    public static final ProjectileFigureType ORDER_VALUE = new ProjectileFigureType( "OrderValue" );
    public static final ProjectileFigureType ORDER_VALUE_NET = new ProjectileFigureType( "OrderValueNet" );
    public static final ProjectileFigureType OUTGOING_PAYMENT = new ProjectileFigureType( "OutgoingPayment" );
    public static final ProjectileFigureType PASSED_WORKING_DAYS = new ProjectileFigureType( "PassedWorkingDays" );
    public static final ProjectileFigureType PAYMENT = new ProjectileFigureType( "Payment" );
    public static final ProjectileFigureType PLANNED_SPONSOR_INCOME = new ProjectileFigureType( "PlannedSponsorIncome" );
    public static final ProjectileFigureType PRESENCE = new ProjectileFigureType( "Presence" );
    public static final ProjectileFigureType PROFIT = new ProjectileFigureType( "Profit" );
    public static final ProjectileFigureType PROFITABILITY = new ProjectileFigureType( "Profitability" );
    public static final ProjectileFigureType PROFIT_PERCENT = new ProjectileFigureType( "ProfitPercent" );
    public static final ProjectileFigureType PROJECT_POSITION = new ProjectileFigureType( "ProjectPosition" );
    public static final ProjectileFigureType RECEIPT = new ProjectileFigureType( "Receipt" );
    public static final ProjectileFigureType REMAINING_COST = new ProjectileFigureType( "RemainingCost" );
    public static final ProjectileFigureType REMAINING_TIME = new ProjectileFigureType( "RemainingTime" );
    public static final ProjectileFigureType REMAINING_TIME2 = new ProjectileFigureType( "RemainingTime2" );
    public static final ProjectileFigureType REVENUE = new ProjectileFigureType( "Revenue" );
    public static final ProjectileFigureType SALES = new ProjectileFigureType( "Sales" );
    public static final ProjectileFigureType SPECIAL_BENEFIT = new ProjectileFigureType( "SpecialBenefit" );
    public static final ProjectileFigureType START = new ProjectileFigureType( "Start" );
    public static final ProjectileFigureType SUPPLIER_BUDGET = new ProjectileFigureType( "SupplierBudget" );
    public static final ProjectileFigureType SUPPLIER_TURNOVER = new ProjectileFigureType( "SupplierTurnover" );
    public static final ProjectileFigureType TENURE_MONTHS = new ProjectileFigureType( "TenureMonths" );
    public static final ProjectileFigureType TIME = new ProjectileFigureType( "Time" );
    public static final ProjectileFigureType TIME_ACQUISITION = new ProjectileFigureType( "TimeAcquisition" );
    public static final ProjectileFigureType TIME_CONTAINED = new ProjectileFigureType( "TimeContained" );
    public static final ProjectileFigureType TIME_PERFORMANCE = new ProjectileFigureType( "TimePerformance" );
    public static final ProjectileFigureType TRAVEL_COST = new ProjectileFigureType( "TravelCost" );
    public static final ProjectileFigureType TRAVEL_COST_GROS = new ProjectileFigureType( "TravelCostGros" );
    public static final ProjectileFigureType TRAVEL_COST_INVOICE = new ProjectileFigureType( "TravelCostInvoice" );
    public static final ProjectileFigureType TURNOVER = new ProjectileFigureType( "Turnover" );
    public static final ProjectileFigureType TURNOVER2 = new ProjectileFigureType( "Turnover2" );
    public static final ProjectileFigureType TURNOVER_CONTRACT = new ProjectileFigureType( "TurnoverContract" );
    public static final ProjectileFigureType TURNOVER_EMPLOYEES = new ProjectileFigureType( "TurnoverEmployees" );
    public static final ProjectileFigureType TURNOVER_EXTERNAL = new ProjectileFigureType( "TurnoverExternal" );
    public static final ProjectileFigureType TURNOVER_INVOICE = new ProjectileFigureType( "TurnoverInvoice" );
    public static final ProjectileFigureType TURNOVER_INVOICE_PRODOMO = new ProjectileFigureType( "TurnoverInvoiceProdomo" );
    public static final ProjectileFigureType TURNOVER_INVOICE_PROFORMA = new ProjectileFigureType( "TurnoverInvoiceProforma" );
    public static final ProjectileFigureType TURNOVER_INVOICE_VALUE = new ProjectileFigureType( "TurnoverInvoiceValue" );
    public static final ProjectileFigureType TURNOVER_PRELIMINARY = new ProjectileFigureType( "TurnoverPreliminary" );
    public static final ProjectileFigureType VACATION = new ProjectileFigureType( "Vacation" );
    public static final ProjectileFigureType WORKING_DAYS = new ProjectileFigureType( "WorkingDays" );
    public static final ProjectileFigureType WORK_COST = new ProjectileFigureType( "WorkCost" );
    public static final ProjectileFigureType WORK_COST_EXTERNAL = new ProjectileFigureType( "WorkCostExternal" );
    public static final ProjectileFigureType WORK_COST_INTERNAL = new ProjectileFigureType( "WorkCostInternal" );

    /**
     * No default type
     */
    public static final ProjectileFigureType DEFAULT = null;

    /**
     * Declared after all constants so every entry is already set when the array is built; placed
     * above them it would hold nulls. Its order must match declaration order, since readResolve
     * returns VALS[ordinal] and forName scans it from index 0.
     */
    private static final ProjectileFigureType[] VALS = {
        ABSENCE,
        ACTUAL_SPONSOR_INCOME,
        ADDITIONAL_COSTS,
        ADVANCE,
        ASSET_CHANGE,
        BILLED_EFFORT,
        BUDGET_EXTERNAL,
        BUDGET_INTERNAL,
        BUDGET_MATERIAL,
        BUDGET_MIN,
        BUDGET_THIRD_PARTY,
        BUDGET_TRAVEL,
        BUDGET_VALUE,
        COMPLETION,
        COMPLETION2,
        CONTRACT,
        COST,
        COST_CENTER,
        COST_EXTERNAL,
        COST_INTERNAL,
        COST_MATERIAL,
        COST_OTHER,
        COST_PERFORMANCE,
        COST_RECEIPT,
        COST_THIRD_PARTY,
        COST_TRAVEL,
        END,
        EXTERNAL_COSTS_INVOICE,
        EXTERNAL_PRICE,
        EXTERNAL_PRICE2,
        FEE,
        FEE_CH_SURCHARGE,
        FLEXTIME,
        FOREIGN_INVOICE_COST,
        HOAI_TOTAL,
        INCOMING_INVOICE,
        INCOMING_INVOICE_NET,
        INCOMING_PAYMENT,
        INTERNAL_PRICE,
        INTERNAL_PRICE2,
        INVOICING,
        ITEM_SHEET,
        JOB_TURNOVER,
        JOB_TURNOVER2,
        MAINTENANCE,
        MISC_COST,
        MISC_TURNOVER,
        NUMBER,
        NUMBER_EMPLOYEES,
        NUMBER_VISITS,
        OFFER,
        ORDERED_EFFORT,
        ORDER_CONFIRMATION,
        ORDER_VALUE,
        ORDER_VALUE_NET,
        OUTGOING_PAYMENT,
        PASSED_WORKING_DAYS,
        PAYMENT,
        PLANNED_SPONSOR_INCOME,
        PRESENCE,
        PROFIT,
        PROFITABILITY,
        PROFIT_PERCENT,
        PROJECT_POSITION,
        RECEIPT,
        REMAINING_COST,
        REMAINING_TIME,
        REMAINING_TIME2,
        REVENUE,
        SALES,
        SPECIAL_BENEFIT,
        START,
        SUPPLIER_BUDGET,
        SUPPLIER_TURNOVER,
        TENURE_MONTHS,
        TIME,
        TIME_ACQUISITION,
        TIME_CONTAINED,
        TIME_PERFORMANCE,
        TRAVEL_COST,
        TRAVEL_COST_GROS,
        TRAVEL_COST_INVOICE,
        TURNOVER,
        TURNOVER2,
        TURNOVER_CONTRACT,
        TURNOVER_EMPLOYEES,
        TURNOVER_EXTERNAL,
        TURNOVER_INVOICE,
        TURNOVER_INVOICE_PRODOMO,
        TURNOVER_INVOICE_PROFORMA,
        TURNOVER_INVOICE_VALUE,
        TURNOVER_PRELIMINARY,
        VACATION,
        WORKING_DAYS,
        WORK_COST,
        WORK_COST_EXTERNAL,
        WORK_COST_INTERNAL,
    };


    // serialization

    private Object readResolve()
        throws ObjectStreamException { return VALS[ordinal]; }

    /**
     * Scans VALS linearly and compares names exactly, case included: "Cost" yields COST, while
     * "cost" or an unknown name throws ClassNotFoundException. A null name also ends in the
     * exception, because String.equals(null) is false for every entry.
     */
    public static FigureType forName( String name )
        throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException( "Invalid ProjectileFigureType name: '" + name + "'" );
    }

    /**
     * Empty: the set of values is fixed when the class initializes, so there is nothing to reload.
     */
    public void reload() {

    }

    /**
     * An instance method over the static set, so every instance returns the same list.
     * Arrays.asList gives a fixed-size view backed by VALS itself, so calling set on it would
     * write into the array that forName and readResolve depend on; treat it as read-only.
     */
    public List getAll() {
        return Arrays.asList( VALS );
    }

    /**
     * Returns the VALS array itself, not a copy, so the same read-only rule applies.
     */
    public static ProjectileFigureType[] all() { return VALS; }

    /**
     * Always null, since DEFAULT is null; callers must handle a missing default.
     */
    public ProgrammingConstants getDefault() { return DEFAULT; }

}
