/*
 * Defines a fixed set of project activity states as singleton instances of a typesafe enumeration,
 * each stamped with a declaration-order ordinal that drives sorting and deserialization. A static
 * table maps each state to the set of states it may move to. isTransitionPossible consults that
 * table, with an extra rule that a started project can never go to PASSIVE. forName looks states
 * up by their stored name and falls back to UNKNOWN, while isClosed and isCancelled group states
 * into families. Instances are compared by identity throughout, which still holds after
 * serialization because readResolve returns the canonical constant.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Typesafe enumeration for project activities.
 * 
 */
public class ProjectActivity 
implements Comparable, Serializable {

    private final String name ;

    /**
     * Each constructor call takes the next value in declaration order, so ACTIVE gets 0, PASSIVE 1
     * and ARCHIVED 2; DEFAULT creates no instance and takes no ordinal.
     */
    private static int nextOrdinal = 0 ;
    private final int ordinal = nextOrdinal++ ;

    /**
     * Private constructor to enforce typesafety.
     *
     * @param name
     */
    private ProjectActivity( String name ) {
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
        // Looks up a localized caption in the Value.Activity group, keyed by the raw name such as
        // No Commission.
        return translator.getCaption( "Value.Activity", getName() ) ;
    }

    @Override
    public int compareTo( Object obj ) {
        // Subtracts ordinals: ACTIVE (0) against ARCHIVED (2) gives -2, so ACTIVE sorts first; an
        // argument of another class throws ClassCastException.
        return ordinal - ((ProjectActivity) obj).ordinal ;
    }
    
    // Actual enumeration values
    
    public static final ProjectActivity ACTIVE              = new ProjectActivity( "Active" ) ;
    public static final ProjectActivity PASSIVE             = new ProjectActivity( "Passive" ) ;
    public static final ProjectActivity ARCHIVED            = new ProjectActivity( "Archived" ) ;
    public static final ProjectActivity CLOSED_LIVE         = new ProjectActivity( "ClosedLive" ) ;
    public static final ProjectActivity CLOSED_CANCEL       = new ProjectActivity( "ClosedCancel" ) ;
    public static final ProjectActivity CLOSED_HOLD         = new ProjectActivity( "ClosedHold" ) ;
    public static final ProjectActivity OPEN                = new ProjectActivity( "Open" ) ;
    public static final ProjectActivity ADVANCE             = new ProjectActivity( "Advance" ) ;
    public static final ProjectActivity COMMISSIONED        = new ProjectActivity( "Commissioned" ) ;
    public static final ProjectActivity NO_COMMISSION       = new ProjectActivity( "No Commission" ) ;
    public static final ProjectActivity LOST                = new ProjectActivity( "Lost" ) ;
    
    /**
     * Returned by forName for any name that matches no constant; it has no entry in the transition
     * table, so isTransitionPossible is false for every target from it.
     */
    public static final ProjectActivity UNKNOWN             = new ProjectActivity( "Unknown" ) ;
    public static final ProjectActivity NO_OFFER            = new ProjectActivity( "No Offer" ) ;
    
    public static final ProjectActivity BEING_PLANNED       = new ProjectActivity( "BeingPlanned" ) ;
    public static final ProjectActivity RESOURCE_CLEARANCE  = new ProjectActivity( "ResourceClearance" ) ;
    public static final ProjectActivity OFFER_CALCULATION   = new ProjectActivity( "OfferCalculation" ) ;
	
    public static final ProjectActivity CLEARANCE_CALCULATION = new ProjectActivity( "ClearanceCalculation" ) ;

    public static final ProjectActivity OFFER_CREATION      = new ProjectActivity( "OfferCreation" ) ;
    /**
     * OFFER_CLEARING here, and ORDERING_AUDIT and CUSTOMER_CONSENT below, are never keys in the
     * transitions map, so no move out of them is possible; none of the sets lists them as a target
     * either.
     */
    public static final ProjectActivity OFFER_CLEARING      = new ProjectActivity( "OfferClearing" ) ;
    public static final ProjectActivity ORDERING_AUDIT      = new ProjectActivity( "OrderingAudit" ) ;
    public static final ProjectActivity CLOSED_FINISHED     = new ProjectActivity( "ClosedFinished" ) ;
    public static final ProjectActivity PREPARATION         = new ProjectActivity( "Preparation" ) ;
    public static final ProjectActivity CUSTOMER_CONSENT    = new ProjectActivity( "CustumerConsent" ) ;

    /**
     * Alias, not a new instance: DEFAULT == PASSIVE.
     */
    public static final ProjectActivity DEFAULT             = PASSIVE ;
    
    // Array of all Vals, indexed by ordinal
	private static final ProjectActivity[] VALS = {
        ACTIVE, PASSIVE, ARCHIVED, CLOSED_LIVE, CLOSED_CANCEL, CLOSED_HOLD,
        OPEN, ADVANCE, COMMISSIONED, NO_COMMISSION, LOST, UNKNOWN,
        NO_OFFER, BEING_PLANNED, RESOURCE_CLEARANCE, OFFER_CALCULATION, CLEARANCE_CALCULATION, OFFER_CREATION,
        OFFER_CLEARING, ORDERING_AUDIT, CLOSED_FINISHED, PREPARATION, CUSTOMER_CONSENT,
        DEFAULT
    } ;

    /**
     * Implementation of the Serializable interface.
     *
     * @return The canonical instance.
     * @throws ObjectStreamException
     */
    private Object readResolve() throws ObjectStreamException {
        // The ordinal is used as the index, so VALS must list the constants in their exact
        // declaration order; a deserialized ARCHIVED carries ordinal 2 and maps back to VALS[2],
        // the same ARCHIVED object, which keeps == checks and map lookups valid.
        return VALS[ ordinal ] ; // Canonicalize
    }
    
    /**
     * Linear, case-sensitive scan over VALS; a null or unmatched name returns UNKNOWN instead of
     * failing, and "Passive" matches PASSIVE at index 1 before the DEFAULT entry is reached.
     */
    public static ProjectActivity forName( String name ) {
    	for( int i=0; i < VALS.length; i++ ) {
    		if( VALS[ i ].name.equals( name ) ) {
    			return VALS[ i ];
    		}
    	}
    	return UNKNOWN;
    }
    
    /**
     * Four states count as closed; ARCHIVED, LOST, NO_COMMISSION and NO_OFFER do not.
     */
    public boolean isClosed() {
    	return this == CLOSED_CANCEL || this == CLOSED_HOLD || this == CLOSED_LIVE 
    	|| this == CLOSED_FINISHED;
    }
    
    /**
     * Cancelled is broader than closed: it adds LOST, NO_COMMISSION and NO_OFFER, so every closed
     * state is also cancelled.
     */
    public boolean isCancelled() {
    	return isClosed() || this == LOST || this == NO_COMMISSION || this == NO_OFFER;
    }

    /**
     * Raw map from a source state to the HashSet of its allowed targets; the class does not
     * override equals or hashCode, so lookups go by identity, which is why canonical instances
     * matter. It is declared after the constants and before the static block, so every instance
     * exists and the map is created before the block fills it.
     */
    private static final Map transitions = new HashMap();
    
    static {
    	
    	Set targets;
    	
    	{ // Passive and Preparation share one set
    		
    		targets = new HashSet();
    		
	    	transitions.put( PASSIVE, targets );
	
	    	targets.add( PREPARATION );
	    	targets.add( ADVANCE );
	    	targets.add( ACTIVE );
	    	targets.add( OPEN );
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	targets.add( ARCHIVED );
	    	targets.add( LOST );
	    	targets.add( BEING_PLANNED );
	    	targets.add( RESOURCE_CLEARANCE );
	    	targets.add( OFFER_CALCULATION );
	    	targets.add( OFFER_CREATION );	
	    	targets.add( CLEARANCE_CALCULATION );
	
    	}
    	
    	{ // Preparation
    		
    		// No new HashSet here: PREPARATION is mapped to the set created for PASSIVE, and the
    		// additions below go into that shared set, so both states end up with the union. That
    		// union holds PASSIVE and PREPARATION themselves, so each may move to the other and
    		// also to itself, e.g. PASSIVE to PASSIVE returns true while projectHasStarted is
    		// false.
    		transitions.put( PREPARATION, targets );
    		
    		targets.add( PASSIVE );
    		targets.add( ADVANCE );
    		targets.add( ACTIVE );
    		targets.add( OPEN );
    		targets.add( NO_COMMISSION );
    		targets.add( NO_OFFER );
    		targets.add( ARCHIVED );
    		targets.add( LOST );
    		targets.add( BEING_PLANNED );
    		targets.add( RESOURCE_CLEARANCE );
    		targets.add( OFFER_CALCULATION );
    		targets.add( OFFER_CREATION );	
    		targets.add( CLEARANCE_CALCULATION );   		
    		
    	}
    	
    	{ // BeingPlanned
    		
    		// From here on each block starts a fresh set, so its additions no longer reach the
    		// shared PASSIVE/PREPARATION entry.
    		targets = new HashSet();
    		
	    	transitions.put( BEING_PLANNED, targets );
	
	    	targets.add( RESOURCE_CLEARANCE );
	    	targets.add( ADVANCE );
	    	targets.add( ACTIVE );
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	targets.add( ARCHIVED );
	    	targets.add( PASSIVE );
	    	targets.add( LOST );
	    	targets.add( OFFER_CALCULATION );
	    	targets.add( OFFER_CREATION );
	    	targets.add( CLEARANCE_CALCULATION );
	    	
    	}
    	
    	{ // ResourceClearance
    		
    		targets = new HashSet();
    		
	    	transitions.put( RESOURCE_CLEARANCE, targets );
	
	    	targets.add( BEING_PLANNED );
	    	targets.add( ADVANCE );
	    	targets.add( ACTIVE );
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	targets.add( ARCHIVED );
	    	targets.add( PASSIVE );
	    	targets.add( LOST );
	    	
    	}
    	
    	{ // Open

    		targets = new HashSet();
    		
	    	transitions.put( OPEN, targets );
	    	
	    	targets.add( ADVANCE );
	    	targets.add( ACTIVE );
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	targets.add( ARCHIVED );
	    	targets.add( PASSIVE );
	    	targets.add( LOST );
	    	
    	}
    	
    	{ // Advance
    	
    		targets = new HashSet();
    		
	    	transitions.put( ADVANCE, targets );
	    	
	    	targets.add( ACTIVE );
	    	targets.add( OPEN);
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	// ADVANCE is one route to COMMISSIONED, alongside ACTIVE and the offer states;
	    	// COMMISSIONED itself can go only to ACTIVE or a closed state.
	    	targets.add( COMMISSIONED );
	    	targets.add( CLOSED_CANCEL );
	    	targets.add( CLOSED_LIVE );
	    	targets.add( CLOSED_FINISHED );
	    	targets.add( ARCHIVED );
	    	targets.add( PASSIVE );
	    	targets.add( PREPARATION );
	    	targets.add( LOST);
	    	
    	}
    	
    	{ // Commissioned
    	
    		targets = new HashSet();
    		
	    	transitions.put( COMMISSIONED, targets );
	    	
	    	targets.add( ACTIVE );
	    	targets.add( CLOSED_CANCEL );
	    	targets.add( CLOSED_LIVE );
	    	targets.add( CLOSED_HOLD );
	    	targets.add( CLOSED_FINISHED );
	    	      
    	}
    	
    	{ // OfferCalculation
    		
    		targets = new HashSet();
    	
	    	// One set serves three sources, so a target added here opens from OFFER_CALCULATION,
	    	// OFFER_CREATION and CLEARANCE_CALCULATION at once.
	    	transitions.put( OFFER_CALCULATION, targets );
	    	transitions.put( OFFER_CREATION,    targets );
	    	transitions.put( CLEARANCE_CALCULATION, targets );
	    	
	    	targets.add(COMMISSIONED);
	    	targets.add(ACTIVE);
	    	targets.add(PASSIVE);
	    	targets.add(PREPARATION);
	    	   	
    	}
    	
    	{ // Active
    	
    		targets = new HashSet();
    		
	    	transitions.put( ACTIVE, targets );
	    	
	    	targets.add( ADVANCE );
	    	targets.add( COMMISSIONED );
	    	targets.add( NO_COMMISSION );
	    	targets.add( NO_OFFER );
	    	targets.add( CLOSED_CANCEL );
	    	targets.add( CLOSED_LIVE );
	    	targets.add( CLOSED_HOLD );
	    	targets.add( CLOSED_FINISHED );
	    	targets.add( ARCHIVED );
	    	targets.add( PASSIVE );
	    	targets.add( PREPARATION );
	    	targets.add( LOST);
	    	
    	}
    	
    	{ // Closed*

    		targets = new HashSet();
    		
	    	// All four closed states share this set and can only return to ACTIVE or go to
	    	// ARCHIVED.
	    	transitions.put( CLOSED_CANCEL, targets );
	    	transitions.put( CLOSED_HOLD,   targets );
	    	transitions.put( CLOSED_LIVE,   targets );
	    	transitions.put( CLOSED_FINISHED,   targets );
	    	
	    	targets.add( ACTIVE );
	    	targets.add( ARCHIVED );
	    	
    	}
    	
    	{ // Archived, Lost, NoCommission, NoOffer

    		targets = new HashSet();
    		
	    	// These four end states share a set whose only exit is ACTIVE.
	    	transitions.put( ARCHIVED, targets );
	    	transitions.put( LOST, targets );
	    	transitions.put( NO_COMMISSION, targets );
	    	transitions.put( NO_OFFER, targets );
	    	
	    	targets.add( ACTIVE );
    	}

    }
    
    
    /**
     * Checks if a given transition is possible.
     *
     * @param target Target activity
     * @param projectHasStarted Whether the project has already started
     * @return True if the state change is possible
     */
    public boolean isTransitionPossible( ProjectActivity target, boolean projectHasStarted ) {
    	// Checked before the table, so it overrides every entry: ACTIVE to PASSIVE is listed, yet
    	// it returns false once the project has started.
    	if( target == PASSIVE && projectHasStarted ) {
    		return false;
    	}
    	Set targets = (Set) transitions.get( this );
    	// Reached only for the states that are never keys in the map, which makes them dead ends.
    	if( targets == null ) {
    		return false;
    	}
    	// A null target reaches contains and yields false, since no set holds null.
    	return targets.contains( target );
    }
    

    
}
