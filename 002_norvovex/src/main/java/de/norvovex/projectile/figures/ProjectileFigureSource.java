package de.norvovex.projectile.figures;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureSource;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Represents Projectile specific FigureSource values
 */
public class ProjectileFigureSource implements Comparable, Serializable, ProgrammingConstants, FigureSource {

    /**
     * the name of the ServerCollection that holds the Projectile figure sources
     */
    public static final String COLLECTION_NAME = "ProjectileFigureSource";

    public String getCollectionName() { return COLLECTION_NAME; }

    private final String name;


    // create the server collection of Projectile figure sources
    public ProjectileFigureSource(ServerCollectionManager scm) {
        // This instance exists only to fill the server collection. Its name stays null and it is
        // never part of VALS.
        this.name = null; // don't add this to the collection

        SimpleServerCollection collection = new SimpleServerCollection(scm, COLLECTION_NAME);

        // Puts every named figure source into the collection as a Value built from its name, in
        // VALS order.
        for (Object o: getAll()) {
            ((ReloadableCollection) (Object) collection).add(Value.create(((ProjectileFigureSource) o).getName()));
        }
    }

    // ordered unique list

    private static int nextOrdinal = 0;
    /**
     * Ordinals are given out in the order the static fields are created. The constructor with the
     * manager also takes the next one, so it must only run after all constants exist, or the
     * numbering shifts.
     */
    private final int ordinal = nextOrdinal ++;

    private ProjectileFigureSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Sorts by declaration order, so in compareTo, PLANNED (ordinal 0) comes before PLANNED_ACTIVE
     * (1). It throws ClassCastException for objects of other types.
     */
    public int compareTo(Object object) {
        return this.ordinal - ((ProjectileFigureSource) object).ordinal;
    }


    // public static final fields
    // see getAll()

    /**
     * Figures based on planning data only
     */
    public static final ProjectileFigureSource PLANNED = new ProjectileFigureSource("Planned");
    /**
     * Figures based on planning data only, but filtered by status active
     */
    public static final ProjectileFigureSource PLANNED_ACTIVE = new ProjectileFigureSource("PlannedActive");
    /**
     * Figures based on planning data only, but excluding external projects
     */
    public static final ProjectileFigureSource PLANNED_EXT_PROJECTS = new ProjectileFigureSource("PlannedExtProjects");
    /**
     * Figures based on tracking data only
     */
    public static final ProjectileFigureSource TRACKED = new ProjectileFigureSource("Tracked");
    /**
     * Figures based on tracking data only
     */
    public static final ProjectileFigureSource TRACKED2 = new ProjectileFigureSource("Tracked2");
    /**
     * Sum of all time types
     */
    public static final ProjectileFigureSource INCLUDED = new ProjectileFigureSource("Included");
    /**
     * Values calculated by Projectile calculations
     * (e.g. estimations instead of source data)
     */
    public static final ProjectileFigureSource CALCULATED = new ProjectileFigureSource("Calculated");
    /**
     * Estimated values only.
     */
    public static final ProjectileFigureSource ESTIMATED = new ProjectileFigureSource("Estimated");
    /**
     * Estimated values defined by manager.
     */
    public static final ProjectileFigureSource MANAGER_ESTIMATED = new ProjectileFigureSource("ManagerEstimated");
    /**
     * Estimated values defined by employee.
     */
    public static final ProjectileFigureSource EMPLOYEE_ESTIMATED = new ProjectileFigureSource("EmployeeEstimated");
    /**
     * Linear forecast values only
     */
    public static final ProjectileFigureSource FORECAST = new ProjectileFigureSource("Forecast");
    /**
     * Estimated and forecast values (not differentiated)
     */
    public static final ProjectileFigureSource ESTIMATION_AND_FORECAST = new ProjectileFigureSource("EstimationAndForecast");
    /**
     * Performance index values
     */
    public static final ProjectileFigureSource PERFORMANCE_INDEX = new ProjectileFigureSource("PerformanceIndex");
    /**
     * Target values (by calculation)
     */
    public static final ProjectileFigureSource TARGET = new ProjectileFigureSource("Target");
    /**
     * Chargeable Time (calculated)
     */
    public static final ProjectileFigureSource CHARGEABLE = new ProjectileFigureSource("Chargeable");
    /**
     * Chargeable Time (contract information)
     */
    public static final ProjectileFigureSource CHARGEABLE_CONTRACT = new ProjectileFigureSource("ChargeableContract");
    /**
     * Chargeable Time (calculated, if marked as "capped" in contract)
     */
    public static final ProjectileFigureSource CHARGEABLE_CAPPED = new ProjectileFigureSource("ChargeableCapped");
    /**
     * Tracked values (checked by a manager)
     */
    public static final ProjectileFigureSource CHECKED = new ProjectileFigureSource("Checked");
    /**
     * Tracked values (billed by accounting)
     */
    public static final ProjectileFigureSource BILLED = new ProjectileFigureSource("Billed");
    /**
     * Amount of quantity invoiced
     */
    public static final ProjectileFigureSource BILLED_INVOICE = new ProjectileFigureSource("BilledInvoice");
    /**
     * Accrued values, e.g. for later substraction from liabilities
     */
    public static final ProjectileFigureSource ACCRUED = new ProjectileFigureSource("Accrued");
    /**
     * Booking and invoices have been normalized.
     * Normalized = booking or invoice removed leaves no remainder
     */
    public static final ProjectileFigureSource NORMALIZED = new ProjectileFigureSource("Normalized");
    /**
     * amount that was actually purchased for the given combination of project,
     * contract and resource (by accounting)
     */
    public static final ProjectileFigureSource PURCHASED = new ProjectileFigureSource("Purchased");
    /**
     * amount that is eligible for purchase (by the given contract for the specified project)
     */
    public static final ProjectileFigureSource ENTITLEMENT_BEGIN = new ProjectileFigureSource("EntitlementBegin");

    public static final ProjectileFigureSource ENTITLEMENT_END = new ProjectileFigureSource("EntitlementEnd");
    /**
     * Paid-off values, e.g. for later movement to accrued values
     */
    public static final ProjectileFigureSource PAID_OFF = new ProjectileFigureSource("PaidOff");
    /**
     * Distributed values, e.g. cost shares from central cost objects to certain
     * real work orders based on estimation values
     */
    public static final ProjectileFigureSource DISTRIBUTED = new ProjectileFigureSource("Distributed");
    /**
     * Full Value, such as the amount of works orders initially blocked for
     * certain time-difference calculations
     */
    public static final ProjectileFigureSource FULL = new ProjectileFigureSource("Full");

    public static final ProjectileFigureSource FIGURE = new ProjectileFigureSource("figure");

    public static final ProjectileFigureSource OTHERS = new ProjectileFigureSource("Others");
    /**
     * Validated sum for accounting
     */
    public static final ProjectileFigureSource VALID = new ProjectileFigureSource("Valid");
    /**
     * Validated sum for accounting, project management
     */
    public static final ProjectileFigureSource VALID2 = new ProjectileFigureSource("Valid2");
    /**
     * Offered sum from accounting
     */
    public static final ProjectileFigureSource OFFERED = new ProjectileFigureSource("Offered");

    public static final ProjectileFigureSource COMMISSIONED = new ProjectileFigureSource("Commissioned");

    public static final ProjectileFigureSource TARGET2 = new ProjectileFigureSource("Target2");

    public static final ProjectileFigureSource PLANNED2 = new ProjectileFigureSource("Planned2");

    public static final ProjectileFigureSource TRACKED_TIME = new ProjectileFigureSource("TrackedTime");

    public static final ProjectileFigureSource PROJECT_TURNOVER = new ProjectileFigureSource("ProjectTurnover");

    public static final ProjectileFigureSource INVOICE_AMOUNT_NET = new ProjectileFigureSource("InvoiceAmountNet");

    public static final ProjectileFigureSource EMPLOYEE_ESTIMATED2 = new ProjectileFigureSource("EmployeeEstimated2");

    public static final ProjectileFigureSource FORECAST2 = new ProjectileFigureSource("Forecast2");

    public static final ProjectileFigureSource TRACKED3 = new ProjectileFigureSource("Tracked3");

    public static final ProjectileFigureSource BILLED2 = new ProjectileFigureSource("Billed2");

    public static final ProjectileFigureSource BOOKED = new ProjectileFigureSource("Booked");

    public static final ProjectileFigureSource BUDGET = new ProjectileFigureSource("Budget");

    /**
     * No default source
     */
    public static final ProjectileFigureSource DEFAULT = null;

    /**
     * VALS must list the constants in exactly their declaration order. readResolve looks up VALS
     * by ordinal, so reordering or leaving one out maps deserialized values to the wrong constant.
     */
    private static final ProjectileFigureSource[] VALS = {
        PLANNED,
        PLANNED_ACTIVE,
        PLANNED_EXT_PROJECTS ,
        TRACKED,
        TRACKED2 ,
        INCLUDED,
        CALCULATED,
        ESTIMATED,
        MANAGER_ESTIMATED,
        EMPLOYEE_ESTIMATED ,
        FORECAST ,
        ESTIMATION_AND_FORECAST,
        PERFORMANCE_INDEX,
        TARGET,
        CHARGEABLE,
        CHARGEABLE_CONTRACT,
        CHARGEABLE_CAPPED,
        CHECKED,
        BILLED ,
        BILLED_INVOICE ,
        ACCRUED,
        NORMALIZED,
        PURCHASED,
        ENTITLEMENT_BEGIN,
        ENTITLEMENT_END,
        PAID_OFF,
        DISTRIBUTED,
        FULL,
        FIGURE,
        OTHERS ,
        VALID,
        VALID2,
        OFFERED,
        COMMISSIONED,
        TARGET2,
        PLANNED2,
        TRACKED_TIME,
        PROJECT_TURNOVER,
        INVOICE_AMOUNT_NET,
        EMPLOYEE_ESTIMATED2,
        FORECAST2,
        TRACKED3,
        BILLED2,
        BOOKED,
        BUDGET,
    };


    // serialization

    private Object readResolve()
        throws ObjectStreamException { return VALS[ordinal]; }

    /**
     * Matching is exact and case-sensitive, for example "figure" matches FIGURE, but "Figure" does
     * not. A null name matches nothing and ends in the exception.
     */
    public static FigureSource forName( String name )
        throws ClassNotFoundException {
        for ( int i = 0; i<VALS.length; i++) {
            if ( VALS[i].name.equals(name) ) {
                return VALS[i];
            }
        }
        // An unknown name is reported as ClassNotFoundException, which is the exception type the
        // FigureSource create contract declares.
        throw new ClassNotFoundException("Invalid ProjectileFigureSource name: '" + name + "'");
    }

    public FigureSource   create (String name) throws ClassNotFoundException {
        return forName(name);
    }

    public void reload() {

    }

    /**
     * The list is backed by VALS: callers cannot add to it, and writing into it changes VALS
     * itself.
     */
    public List getAll() {
        return Arrays.asList(VALS);
    }

    /**
     * Returns the internal array itself, not a copy, so any writes into it change the lookup
     * table.
     */
    public static ProjectileFigureSource[] all() { return VALS; }

    /**
     * DEFAULT is null, so callers must allow for having no default source.
     */
    public ProgrammingConstants getDefault() { return DEFAULT; }

    public void start() {}
    public void stop() {}

    public int getOrder() {
        // The lowest possible order value, so this source sorts ahead of any other item ordered by
        // getOrder.
        return Integer.MIN_VALUE;
    }

}
