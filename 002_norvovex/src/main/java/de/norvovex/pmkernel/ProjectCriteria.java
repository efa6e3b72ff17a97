/*
 * Defines a fixed set of criteria that each name a project property, as singleton instances of a
 * typesafe enumeration numbered in declaration order. Each criterion carries its stored name, a
 * translated caption, the name of the project property it reads through getProjectField, and
 * whether its values are numeric. Unlike ProjectActivity, forName rejects an unknown name with an
 * exception instead of returning a fallback. readResolve keeps deserialized instances identical to
 * the constants.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Typesafe enumeration for project criteria.
 * 
 */
public class ProjectCriteria 
implements Comparable, Serializable {
    
    private final String name ;
    
    private static int nextOrdinal = 0 ;
    /**
     * Each construction takes the next value, so PRIORITY gets 0 and BILLED_VALUE gets 15;
     * compareTo and readResolve both rest on this numbering.
     */
    private final int ordinal = nextOrdinal++ ;
    
    /**
     * Private constructor to enforce typesafety.
     *
     * @param name
     */
    private ProjectCriteria( String name ) {
        this.name = name ;
    }
    
    /**
     * Get name.<br/>
     *
     * @return Name
     */
    public String getName() {
        return this.name ;
    }
    
    @Override
    public String toString() {
        return getName() ;
    }
    
    public String toString( Translator translator ) {
        // Captions come from the Document group, keyed by the raw name such as PlannedTurnover.
        return translator.getCaption( "Document", getName() ) ;
    }
    
    @Override
    public int compareTo( Object obj ) {
        // Ordinal difference: PRIORITY (0) against PROBABILITY (7) gives -7.
        return ordinal - ((ProjectCriteria) obj).ordinal ;
    }
    
    // Actual enumeration values
    
    public static final ProjectCriteria PRIORITY = new ProjectCriteria( "Priority" ) ;
    public static final ProjectCriteria ACTIVITY = new ProjectCriteria( "Activity" ) ;
    public static final ProjectCriteria CATEGORY = new ProjectCriteria( "Category" ) ;
    public static final ProjectCriteria CATEGORY2 = new ProjectCriteria( "Category2" ) ;
    public static final ProjectCriteria CATEGORY3 = new ProjectCriteria( "Category3" ) ;
    public static final ProjectCriteria CATEGORY4 = new ProjectCriteria( "Category4" ) ;
    public static final ProjectCriteria CATEGORY5 = new ProjectCriteria( "Category5" ) ;
    public static final ProjectCriteria PROBABILITY = new ProjectCriteria( "Probability" ) ;
    
    public static final ProjectCriteria COMPLETION = new ProjectCriteria( "Completion" ) ;
    
    public static final ProjectCriteria PLANNED_TIME = new ProjectCriteria( "PlannedTime" ) ;
    public static final ProjectCriteria ACTUAL_TIME = new ProjectCriteria( "ActualTime" ) ;
    public static final ProjectCriteria PLANNED_COST = new ProjectCriteria( "PlannedCost" ) ;
    public static final ProjectCriteria ACTUAL_COST = new ProjectCriteria( "ActualCost" ) ;
    public static final ProjectCriteria PLANNED_TURNOVER = new ProjectCriteria( "PlannedTurnover" ) ;
    public static final ProjectCriteria OFFERED_VALUE = new ProjectCriteria( "OfferedValue" ) ;
    public static final ProjectCriteria BILLED_VALUE = new ProjectCriteria( "BilledValue" ) ;
    
    // Array of all Vals
    private static final ProjectCriteria[] VALS = {
        PRIORITY, ACTIVITY, CATEGORY, CATEGORY2, CATEGORY3, CATEGORY4, CATEGORY5,
        PROBABILITY,
        COMPLETION,
        PLANNED_TIME, ACTUAL_TIME, PLANNED_COST, ACTUAL_COST, PLANNED_TURNOVER,
        OFFERED_VALUE, BILLED_VALUE
    } ;
    
    /**
     * Implementation of the Serializable interface.
     *
     * @return The canonical instance.
     * @throws ObjectStreamException
     */
    private Object readResolve() throws ObjectStreamException {
        // The ordinal is used as the index, so VALS must stay in declaration order; a constant
        // placed anywhere else would resolve a deserialized value to the wrong criterion.
        return VALS[ ordinal ] ; // Canonicalize
    }
    
    /**
     * Exact, case-sensitive match; an unknown or null name raises the checked
     * ClassNotFoundException with the name quoted in the message, so callers must handle it.
     */
    public static ProjectCriteria forName( String name ) throws ClassNotFoundException {
        for( int i=0; i < VALS.length; i++ ) {
            if( VALS[ i ].name.equals( name ) ) {
                return VALS[ i ];
            }
        }
        throw new ClassNotFoundException( "Invalid project criteria: '" + name + "'" );
    }

    /**
     * Returns project property names, several of which differ from the criterion name: ACTIVITY
     * reads Active and PLANNED_TURNOVER reads ProjectBudget.
     */
    public String getProjectField() {
    	if( this == ACTIVITY ) {
    		return "Active";
    	} else if( this == ACTUAL_TIME ) {
    		return "ActualTime";
    	} else if( this == BILLED_VALUE ) {
    		return "CurrentInvoiceAmountNetto";
    	} else if( this == CATEGORY ) {
    		return "Category";
    	} else if( this == CATEGORY2 ) {
    		return "Category2";
    	} else if( this == CATEGORY3 ) {
    		return "Category3";
    	} else if( this == CATEGORY4 ) {
    		return "Category4";
    	} else if( this == CATEGORY5 ) {
    		return "Category5";
    	} else if( this == OFFERED_VALUE ) {
    		return "CurrentOfferAmountNetto";
    	} else if( this == PLANNED_COST ) {
    		return "ProjectCostPlanning";
    	} else if( this == PLANNED_TIME ) {
    		return "ProjectTimePlanning";
    	} else if( this == PLANNED_TURNOVER ) {
    		return "ProjectBudget";
    	} else if( this == PRIORITY ) {
    		return "Priority";
    	} else if( this == PROBABILITY ) {
    		return "Probability";
    	}
    	// COMPLETION and ACTUAL_COST have no branch above and are the only criteria that reach
    	// this null, so callers must handle a missing field name for them.
    	return null;
    }
    
    public boolean isNumeric() {
    	// Exactly seven text-valued criteria count as non-numeric: priority, activity and the five
    	// categories. The other nine, including PROBABILITY and COMPLETION, are numeric.
    	return this != PRIORITY && this != ACTIVITY
    	&& this != CATEGORY && this != CATEGORY2 && this != CATEGORY3 
    	&& this != CATEGORY4 && this != CATEGORY5;
    }
    
}
