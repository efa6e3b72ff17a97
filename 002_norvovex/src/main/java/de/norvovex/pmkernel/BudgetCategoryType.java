/*
 * Provides a fixed, serializable set of sixteen budget category constants, each with a name and an
 * ordinal that sets its sort order. Callers get instances only through the constants, through
 * forName, or through fromLegacy, which maps older names onto current ones before it delegates to
 * forName. Deserialization goes through readResolve, so each decoded value is the same object as
 * its constant and identity comparison keeps working.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class BudgetCategoryType implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Taken from the shared counter as each constant is built, so the sixteen constants get 0
     * through 15 in declaration order: PROJECT gets 0 and TIME_PERIOD gets 15.
     */
    private final int ordinal = nextOrdinal++;


    private BudgetCategoryType( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    /**
     * Passes the fixed group "Document" and the raw name to getCaption, and returns whatever the
     * translator gives for that pair.
     */
    public String toString( Translator translator ) {
        return translator.getCaption( "Document", getName() );
    }


    /**
     * Orders by declaration position. The difference of two ordinals in 0..15 cannot overflow, and
     * an argument that is not a BudgetCategoryType fails with ClassCastException.
     */
    public int compareTo( Object o ) {
        return ordinal - ( ( BudgetCategoryType )o ).ordinal;
    }


    public final static BudgetCategoryType PROJECT = new BudgetCategoryType( "Project" );
    public final static BudgetCategoryType PROJECT_CATEGORY = new BudgetCategoryType( "ProjectCategory" );
    public final static BudgetCategoryType PROJECT_CATEGORY3 = new BudgetCategoryType( "ProjectCategory3" );
    public final static BudgetCategoryType PROJECT_CATEGORY4 = new BudgetCategoryType( "ProjectCategory4" );
    public final static BudgetCategoryType PORTFOLIO = new BudgetCategoryType( "Portfolio" );
    public final static BudgetCategoryType COST = new BudgetCategoryType( "Cost" );
    public final static BudgetCategoryType COSTCENTER_EMPLOYEE = new BudgetCategoryType( "CostCenterEmployee" );
    public final static BudgetCategoryType COSTCENTER_PROJECT = new BudgetCategoryType( "CostCenterProject" );
    public final static BudgetCategoryType EMPLOYEE = new BudgetCategoryType( "Employee" );
    public final static BudgetCategoryType COSTUNIT = new BudgetCategoryType( "CostUnit" );
    public final static BudgetCategoryType OCCUPATION_JOB = new BudgetCategoryType( "OccupationJob" );
    public final static BudgetCategoryType OCCUPATION_TT = new BudgetCategoryType( "OccupationTT" );
    public final static BudgetCategoryType UNIT_EMPLOYEE = new BudgetCategoryType( "UnitEmployee" );
    public final static BudgetCategoryType UNIT_PROJECT = new BudgetCategoryType( "UnitProject" );
    public final static BudgetCategoryType MILESTONE = new BudgetCategoryType( "Milestone" );
    public final static BudgetCategoryType TIME_PERIOD = new BudgetCategoryType( "TimePeriod" );


    // must follow declaration order, readResolve indexes by ordinal
    private final static BudgetCategoryType[] VALS = { PROJECT, PROJECT_CATEGORY, PROJECT_CATEGORY3,
        PROJECT_CATEGORY4, PORTFOLIO, COST, COSTCENTER_EMPLOYEE, COSTCENTER_PROJECT, EMPLOYEE, COSTUNIT,
        OCCUPATION_JOB, OCCUPATION_TT, UNIT_EMPLOYEE, UNIT_PROJECT, MILESTONE, TIME_PERIOD, };


    /**
     * Deserialization does not run this class's field initializers, so the stored ordinal picks
     * the matching constant. For example, an ordinal of 5 resolves to COST.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    public static BudgetCategoryType forName( String name )
    throws ClassNotFoundException {

        // Case-sensitive linear scan. A null name matches nothing and ends in the exception below.
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid budget category: '" + name + "'" );
    }


    public static BudgetCategoryType fromLegacy( String oldType )
		throws ClassNotFoundException {

        // Only these eight old spellings are translated, for example "Projecttype" to
        // PROJECT_CATEGORY. A null argument throws NullPointerException here.
        if ( oldType.equals( "Occupation" ) )
            return OCCUPATION_JOB;
        else if ( oldType.equals( "Projecttype" ) )
            return PROJECT_CATEGORY;
        else if ( oldType.equals( "Productcategory" ) )
            return PROJECT_CATEGORY3;
        else if ( oldType.equals( "Products" ) )
            return PROJECT_CATEGORY4;
        else if ( oldType.equals( "Projects" ) )
            return PROJECT;
        else if ( oldType.equals( "Unit" ) )
            return UNIT_EMPLOYEE;
        else if ( oldType.equals( "CostCenter" ) )
            return COSTCENTER_EMPLOYEE;
        else if ( oldType.equals( "Timeline" ) )
            return TIME_PERIOD;

        // Any other string, including current names such as "Cost", falls through to the
        // exact-name lookup and can still throw ClassNotFoundException.
        return forName( oldType );
    }
}
