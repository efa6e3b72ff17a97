/*
 * Defines a closed set of 45 entity kinds as singleton constants, each carrying a display name and
 * an ordinal fixed by construction order. Callers look a kind up by name through forName, get or
 * has, list the kinds through all or getAll, order them with compareTo, and map a kind to its
 * implementation class with getDefaultImplementation. The VALS array is the shared index behind
 * lookup, listing and deserialization. Identity comparison of constants relies on readResolve,
 * which swaps every deserialized copy back to its canonical instance.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import de.norvovex.pmkernel2.entities.impl.ActionImpl;
import de.norvovex.pmkernel2.entities.impl.AddressImpl;
import de.norvovex.pmkernel2.entities.impl.BankImpl;
import de.norvovex.pmkernel2.entities.impl.BudgetImpl;
import de.norvovex.pmkernel2.entities.impl.CalendarImpl;
import de.norvovex.pmkernel2.entities.impl.CallImpl;
import de.norvovex.pmkernel2.entities.impl.CampaignImpl;
import de.norvovex.pmkernel2.entities.impl.ContactImpl;
import de.norvovex.pmkernel2.entities.impl.CostCenterImpl;
import de.norvovex.pmkernel2.entities.impl.CostImpl;
import de.norvovex.pmkernel2.entities.impl.CurrencyImpl;
import de.norvovex.pmkernel2.entities.impl.CustomerImpl;
import de.norvovex.pmkernel2.entities.impl.DeadlineImpl;
import de.norvovex.pmkernel2.entities.impl.DirectCostImpl;
import de.norvovex.pmkernel2.entities.impl.EmployeeContractImpl;
import de.norvovex.pmkernel2.entities.impl.EmployeeImpl;
import de.norvovex.pmkernel2.entities.impl.HolydayImpl;
import de.norvovex.pmkernel2.entities.impl.InvoiceRecipientImpl;
import de.norvovex.pmkernel2.entities.impl.IssueImpl;
import de.norvovex.pmkernel2.entities.impl.ItemImpl;
import de.norvovex.pmkernel2.entities.impl.JobImpl;
import de.norvovex.pmkernel2.entities.impl.MeetingImpl;
import de.norvovex.pmkernel2.entities.impl.MessageImpl;
import de.norvovex.pmkernel2.entities.impl.MilestoneImpl;
import de.norvovex.pmkernel2.entities.impl.ModuleHeadImpl;
import de.norvovex.pmkernel2.entities.impl.ModuleVersionImpl;
import de.norvovex.pmkernel2.entities.impl.OccupationImpl;
import de.norvovex.pmkernel2.entities.impl.OpenDecisionImpl;
import de.norvovex.pmkernel2.entities.impl.ProcessImpl;
import de.norvovex.pmkernel2.entities.impl.ProductionUnitImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectPlanningImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectTimingImpl;
import de.norvovex.pmkernel2.entities.impl.ReleaseHeadImpl;
import de.norvovex.pmkernel2.entities.impl.ReleaseVersionImpl;
import de.norvovex.pmkernel2.entities.impl.RequirementsImpl;
import de.norvovex.pmkernel2.entities.impl.ResourceItemImpl;
import de.norvovex.pmkernel2.entities.impl.ResourceUsageImpl;
import de.norvovex.pmkernel2.entities.impl.StateImpl;
import de.norvovex.pmkernel2.entities.impl.TicketImpl;
import de.norvovex.pmkernel2.entities.impl.TimeEntryImpl;
import de.norvovex.pmkernel2.entities.impl.TodoImpl;
import de.norvovex.pmkernel2.entities.impl.UnitImpl;
import de.norvovex.pmkernel2.entities.impl.ValueAddedTaxImpl;
import de.norvovex.pmkernel2.entities.impl.WorkingTimeImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Comparable is used raw, so compareTo receives Object and casts it. Ordering follows declaration
 * order, not alphabetical order of names.
 */
public class PMKernelEntityRealmType implements EntityType, EntityTypes, Comparable, Serializable {


    /**
     * Name that forName and has match case-sensitively and that toString returns. Lookups return
     * the first VALS entry whose name matches, so names should stay distinct.
     */
    private final String name;
    /**
     * Shared counter that each instance's ordinal initializer reads and then advances. Static
     * initialization runs in text order, so the constants below receive 0 through 44 in the order
     * they are declared. Deserialization does not run this class's field initializers, so it never
     * advances the counter.
     */
    private static int nextOrdinal = 0;
    /**
     * Position of this constant in VALS. It is serialized with the object and is the only state
     * readResolve uses to find the canonical instance, so it must equal the constant's array
     * index.
     */
    private final int ordinal = nextOrdinal++;


    /**
     * Private, so the constants declared in this class are the only instances built through a
     * constructor.
     */
    private PMKernelEntityRealmType( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    /**
     * Subtracts ordinals: ACTION (0) compared with BANK (2) gives -2, so ACTION sorts first, and a
     * constant compared with itself gives 0. Ordinals lie in 0..44, so the subtraction cannot
     * overflow. An argument that is not a PMKernelEntityRealmType makes the cast throw
     * ClassCastException, and null throws NullPointerException.
     */
    public int compareTo( Object object ) {
        return ordinal - ((PMKernelEntityRealmType) object).ordinal;
    }


    /**
     * Declaration order fixes the ordinals (ACTION 0, ADDRESS 1, ... CAMPAIGN 44). A new kind
     * needs three things: a constant appended here, the same constant appended to VALS at the
     * matching index, and a branch in getDefaultImplementation.
     */
    public final static PMKernelEntityRealmType ACTION = new PMKernelEntityRealmType( "Action" );
    public final static PMKernelEntityRealmType ADDRESS = new PMKernelEntityRealmType( "Address" );
    public final static PMKernelEntityRealmType BANK = new PMKernelEntityRealmType( "Bank" );
    public final static PMKernelEntityRealmType BUDGET = new PMKernelEntityRealmType( "Budget" );
    public final static PMKernelEntityRealmType CALENDAR = new PMKernelEntityRealmType( "Calendar" );
    public final static PMKernelEntityRealmType CALL = new PMKernelEntityRealmType( "Call" );
    public final static PMKernelEntityRealmType CONTACT = new PMKernelEntityRealmType( "Contact" );
    public final static PMKernelEntityRealmType COST_CENTER = new PMKernelEntityRealmType( "CostCenter" );
    public final static PMKernelEntityRealmType COST = new PMKernelEntityRealmType( "Cost" );
    public final static PMKernelEntityRealmType CURRENCY = new PMKernelEntityRealmType( "Currency" );
    public final static PMKernelEntityRealmType CUSTOMER = new PMKernelEntityRealmType( "Customer" );
    public final static PMKernelEntityRealmType DEADLINE = new PMKernelEntityRealmType( "Deadline" );
    public final static PMKernelEntityRealmType DIRECT_COST = new PMKernelEntityRealmType( "DirectCost" );
    public final static PMKernelEntityRealmType EMPLOYEE_CONTRACT = new PMKernelEntityRealmType( "EmployeeContract" );
    public final static PMKernelEntityRealmType EMPLOYEE = new PMKernelEntityRealmType( "Employee" );
    public final static PMKernelEntityRealmType HOLYDAY = new PMKernelEntityRealmType( "Holyday" );
    public final static PMKernelEntityRealmType INVOICE_RECIPIENT = new PMKernelEntityRealmType( "InvoiceRecipient" );
    public final static PMKernelEntityRealmType ISSUE = new PMKernelEntityRealmType( "Issue" );
    public final static PMKernelEntityRealmType ITEM = new PMKernelEntityRealmType( "Item" );
    public final static PMKernelEntityRealmType JOB = new PMKernelEntityRealmType( "Job" );
    public final static PMKernelEntityRealmType MEETING = new PMKernelEntityRealmType( "Meeting" );
    public final static PMKernelEntityRealmType MESSAGE = new PMKernelEntityRealmType( "Message" );
    public final static PMKernelEntityRealmType MILESTONE = new PMKernelEntityRealmType( "Milestone" );
    public final static PMKernelEntityRealmType MODULE_HEAD = new PMKernelEntityRealmType( "ModuleHead" );
    public final static PMKernelEntityRealmType MODULE_VERSION = new PMKernelEntityRealmType( "ModuleVersion" );
    public final static PMKernelEntityRealmType OCCUPATION = new PMKernelEntityRealmType( "Occupation" );
    public final static PMKernelEntityRealmType OPEN_DECISION = new PMKernelEntityRealmType( "OpenDecision" );
    public final static PMKernelEntityRealmType PROCESS = new PMKernelEntityRealmType( "Process" );
    public final static PMKernelEntityRealmType PROJECT_PLANNING = new PMKernelEntityRealmType( "ProjectPlanning" );
    public final static PMKernelEntityRealmType PROJECT = new PMKernelEntityRealmType( "Project" );
    public final static PMKernelEntityRealmType PROJECT_TIMING = new PMKernelEntityRealmType( "ProjectTiming" );
    public final static PMKernelEntityRealmType RELEASE_HEAD = new PMKernelEntityRealmType( "ReleaseHead" );
    public final static PMKernelEntityRealmType RELEASE_VERSION = new PMKernelEntityRealmType( "ReleaseVersion" );
    public final static PMKernelEntityRealmType RESOURCE_ITEM = new PMKernelEntityRealmType( "ResourceItem" );
    public final static PMKernelEntityRealmType RESOURCE_USAGE = new PMKernelEntityRealmType( "ResourceUsage" );
    public final static PMKernelEntityRealmType STATE = new PMKernelEntityRealmType( "State" );
    public final static PMKernelEntityRealmType TODO = new PMKernelEntityRealmType( "Todo" );
    public final static PMKernelEntityRealmType TICKET = new PMKernelEntityRealmType( "Ticket" );
    public final static PMKernelEntityRealmType TIME_ENTRY = new PMKernelEntityRealmType( "TimeEntry" );
    public final static PMKernelEntityRealmType UNIT = new PMKernelEntityRealmType( "Unit" );
    public final static PMKernelEntityRealmType VALUE_ADDED_TAX = new PMKernelEntityRealmType( "ValueAddedTax" );
    public final static PMKernelEntityRealmType WORKING_TIME = new PMKernelEntityRealmType( "WorkingTime" );
    public final static PMKernelEntityRealmType PRODUCTION_UNIT = new PMKernelEntityRealmType( "ProductionUnit" );
    public final static PMKernelEntityRealmType REQUIREMENTS = new PMKernelEntityRealmType( "Requirements" );
    public final static PMKernelEntityRealmType CAMPAIGN = new PMKernelEntityRealmType( "Campaign" );


    // Order must match declaration order, since readResolve indexes by ordinal
    private final static PMKernelEntityRealmType[] VALS = {
            ACTION,
            ADDRESS,
            BANK,
            BUDGET,
            CALENDAR,
            CALL,
            CONTACT,
            COST_CENTER,
            COST,
            CURRENCY,
            CUSTOMER,
            DEADLINE,
            DIRECT_COST,
            EMPLOYEE_CONTRACT,
            EMPLOYEE,
            HOLYDAY,
            INVOICE_RECIPIENT,
            ISSUE,
            ITEM,
            JOB,
            MEETING,
            MESSAGE,
            MILESTONE,
            MODULE_HEAD,
            MODULE_VERSION,
            OCCUPATION,
            OPEN_DECISION,
            PROCESS,
            PROJECT_PLANNING,
            PROJECT,
            PROJECT_TIMING,
            RELEASE_HEAD,
            RELEASE_VERSION,
            RESOURCE_ITEM,
            RESOURCE_USAGE,
            STATE,
            TODO,
            TICKET,
            TIME_ENTRY,
            UNIT,
            VALUE_ADDED_TAX,
            WORKING_TIME,
            PRODUCTION_UNIT,
            REQUIREMENTS,
            CAMPAIGN
    };


    // Keeps the constants unique after deserialization
    private Object readResolve() throws ObjectStreamException {
        // The ordinal read from the stream picks the canonical constant. A deserialized copy of
        // BANK carries ordinal 2 and resolves to VALS[2], which is BANK itself, so == checks such
        // as those in getDefaultImplementation keep working on deserialized values.
        return VALS[ordinal];
    }


    /**
     * Linear scan of VALS that compares names with String.equals, so matching is exact and
     * case-sensitive: "CostCenter" returns COST_CENTER, while "costCenter" falls through to the
     * exception. A null name matches nothing and also ends in the exception.
     */
    public static PMKernelEntityRealmType forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; ++i ) {
            if ( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }
        // An unknown name yields ClassNotFoundException rather than a null result, and the message
        // quotes the rejected name.
        throw new ClassNotFoundException( "Invalid PMKernelEntityRealmType name: '" + name + "'" );
    }


    /**
     * Instance form of forName. The result never depends on which constant it is called on, so any
     * constant can serve as the lookup object, and failures propagate the same
     * ClassNotFoundException.
     */
    public EntityType get( String name ) throws ClassNotFoundException {
        return PMKernelEntityRealmType.forName( name );
    }


    /**
     * Chooses the implementation class by comparing identity against each constant in turn, so it
     * depends on readResolve having replaced deserialized copies. Each of the 45 declared
     * constants has a branch; PROCESS, for example, yields ProcessImpl.
     */
    public Class getDefaultImplementation() {
        if ( this == ACTION ) {
            return ActionImpl.class;
        }
        else if ( this == ADDRESS ) {
            return AddressImpl.class;
        }
        else if ( this == BANK ) {
            return BankImpl.class;
        }
        else if ( this == BUDGET ) {
            return BudgetImpl.class;
        }
        else if ( this == CALENDAR ) {
            return CalendarImpl.class;
        }
        else if ( this == CALL ) {
            return CallImpl.class;
        }
        else if ( this == CONTACT ) {
            return ContactImpl.class;
        }
        else if ( this == COST_CENTER ) {
            return CostCenterImpl.class;
        }
        else if ( this == COST ) {
            return CostImpl.class;
        }
        else if ( this == CURRENCY ) {
            return CurrencyImpl.class;
        }
        else if ( this == CUSTOMER ) {
            return CustomerImpl.class;
        }
        else if ( this == DEADLINE ) {
            return DeadlineImpl.class;
        }
        else if ( this == DIRECT_COST ) {
            return DirectCostImpl.class;
        }
        else if ( this == EMPLOYEE_CONTRACT ) {
            return EmployeeContractImpl.class;
        }
        else if ( this == EMPLOYEE ) {
            return EmployeeImpl.class;
        }
        else if ( this == HOLYDAY ) {
            return HolydayImpl.class;
        }
        else if ( this == INVOICE_RECIPIENT ) {
            return InvoiceRecipientImpl.class;
        }
        else if ( this == ISSUE ) {
            return IssueImpl.class;
        }
        else if ( this == ITEM ) {
            return ItemImpl.class;
        }
        else if ( this == JOB ) {
            return JobImpl.class;
        }
        else if ( this == MEETING ) {
            return MeetingImpl.class;
        }
        else if ( this == MESSAGE ) {
            return MessageImpl.class;
        }
        else if ( this == MILESTONE ) {
            return MilestoneImpl.class;
        }
        else if ( this == MODULE_HEAD ) {
            return ModuleHeadImpl.class;
        }
        else if ( this == MODULE_VERSION ) {
            return ModuleVersionImpl.class;
        }
        else if ( this == OCCUPATION ) {
            return OccupationImpl.class;
        }
        else if ( this == OPEN_DECISION ) {
            return OpenDecisionImpl.class;
        }
        else if ( this == PROCESS ) {
            return ProcessImpl.class;
        }
        else if ( this == PROJECT_PLANNING ) {
            return ProjectPlanningImpl.class;
        }
        else if ( this == PROJECT ) {
            return ProjectImpl.class;
        }
        else if ( this == PROJECT_TIMING ) {
            return ProjectTimingImpl.class;
        }
        else if ( this == RELEASE_HEAD ) {
            return ReleaseHeadImpl.class;
        }
        else if ( this == RELEASE_VERSION ) {
            return ReleaseVersionImpl.class;
        }
        else if ( this == RESOURCE_ITEM ) {
            return ResourceItemImpl.class;
        }
        else if ( this == RESOURCE_USAGE ) {
            return ResourceUsageImpl.class;
        }
        else if ( this == STATE ) {
            return StateImpl.class;
        }
        else if ( this == TODO ) {
            return TodoImpl.class;
        }
        else if ( this == TICKET ) {
            return TicketImpl.class;
        }
        else if ( this == TIME_ENTRY ) {
            return TimeEntryImpl.class;
        }
        else if ( this == UNIT ) {
            return UnitImpl.class;
        }
        else if ( this == VALUE_ADDED_TAX ) {
            return ValueAddedTaxImpl.class;
        }
        else if ( this == WORKING_TIME ) {
            return WorkingTimeImpl.class;
        }
        else if ( this == PRODUCTION_UNIT ) {
            return ProductionUnitImpl.class;
        }
        else if ( this == REQUIREMENTS ) {
            return RequirementsImpl.class;
        }
        else if ( this == CAMPAIGN ) {
            return CampaignImpl.class;
        }
        // Reached only by an instance that matches none of the branches, such as a constant added
        // without its own branch.
        return null;
    }


    /**
     * Wraps VALS with Arrays.asList, giving a fixed-size list in ordinal order that is backed by
     * the array. Calling add or remove on it throws UnsupportedOperationException.
     */
    public List getAll() {
        return Arrays.asList( VALS );
    }


    /**
     * Returns the VALS array itself, the same one that forName, has and readResolve read, so its
     * entries must stay in ordinal order.
     */
    public static PMKernelEntityRealmType[] all() {
        return VALS;
    }


    /**
     * Performs the same exact, case-sensitive scan as forName but returns a boolean instead of
     * throwing. A null typeName returns false.
     */
    public boolean has( String typeName ) {
        for ( int i = 0; i < VALS.length; ++i ) {
            if ( VALS[i].getName().equals( typeName ) ) {
                return true;
            }
        }
        return false;
    }


}
