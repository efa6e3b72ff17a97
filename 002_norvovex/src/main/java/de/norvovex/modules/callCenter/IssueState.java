/*
 * Fixed set of issue states with a merge table that combines two states into one; it is used to
 * derive a call's state from its issues. Constants get running ordinals in declaration order,
 * which drive comparison and let readResolve map a deserialized value back to its constant.
 * forName turns a stored state name into its constant. add looks up the merged result for a pair
 * in stateTransitions, which the static block fills once the constants exist.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

//-----------------------------------------------------------------------------
// IssueState
//-----------------------------------------------------------------------------

public class IssueState
implements Comparable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	private final String name;
	
	
	private IssueState(String name) {
		this.name = name;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public String toString() {		
		return getName();		
	}
	
	
	public String toString(Translator translator) {		
		return translator.getCaption("Value.JobStatus", getName());
	}
	
	private static int nextOrdinal = 0;

	/**
	 * Ordinals run RECORDED 0 to CLOSED 5. DEFAULT is an alias of RECORDED and takes no ordinal of
	 * its own.
	 */
	private final int ordinal = nextOrdinal++;
	
	
	public int compareTo(Object object) {		
		return ordinal - ((IssueState)object).ordinal;		
	}

	
	public static final IssueState RECORDED
	    = new IssueState("Recorded");
	
	public static final IssueState TO_BE_APPROVED
	    = new IssueState("ToBeApproved");
	
	public static final IssueState TO_BE_PROCESSED
	    = new IssueState("ToBeProcessed");
	
	public static final IssueState PROCESSING
	    = new IssueState("Processing");

	public static final IssueState TO_BE_ANSWERED
	    = new IssueState("ToBeAnswered");
	
	public static final IssueState CLOSED
	    = new IssueState("Closed");
	
	public static final IssueState DEFAULT = RECORDED;

	/**
	 * Order must match the ordinals, because readResolve indexes this array. The trailing DEFAULT
	 * is the same object as RECORDED, so forName finds it at index 0 first.
	 */
	private static final IssueState[] VALS = {
			RECORDED,
			TO_BE_APPROVED,
			TO_BE_PROCESSED,
			PROCESSING,
			TO_BE_ANSWERED,
			CLOSED,
			DEFAULT
	};
	
	
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	
	public static IssueState forName(String name)
	throws ClassNotFoundException {
		
		// Null, empty or blank names give RECORDED. Other names must match exactly, including
		// case, or ClassNotFoundException is thrown.
		if( name == null || name.trim().length() == 0 ) {			
			return DEFAULT;			
		}
		
		for( int i=0; i<VALS.length; i++ ) {
			if( VALS[i].name.equals(name) ) {
				return VALS[i];
			}			
		}
		
		
		throw new ClassNotFoundException("Invalid job status: '" + name + "'");
		
	}
	
	
	/**
	 * Keys are SimpleCompoundKey pairs of two states. The constants are declared above, and static
	 * initialisers run in textual order, so they already exist when the block below fills the map.
	 */
	static Map stateTransitions = new HashMap();
	
	
	 static {
	    	// The table covers all 36 ordered pairs and is symmetric. It always returns the
	    	// higher-ranked state in the order ToBeApproved, ToBeProcessed, Processing, Recorded,
	    	// ToBeAnswered, Closed, so a call is Closed only when every issue is. Example: Closed
	    	// with ToBeAnswered gives ToBeAnswered, and that with Recorded gives Recorded.
	    	stateTransitions.put(new SimpleCompoundKey( RECORDED, RECORDED ), RECORDED );
	    	stateTransitions.put(new SimpleCompoundKey( RECORDED, TO_BE_APPROVED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( RECORDED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
	    	stateTransitions.put(new SimpleCompoundKey( RECORDED, PROCESSING ), PROCESSING );
            stateTransitions.put(new SimpleCompoundKey( RECORDED, TO_BE_ANSWERED ), RECORDED );
            stateTransitions.put(new SimpleCompoundKey( RECORDED, CLOSED ), RECORDED );
	    	
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, RECORDED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_APPROVED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_PROCESSED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, PROCESSING ), TO_BE_APPROVED );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, TO_BE_ANSWERED ), TO_BE_APPROVED );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_APPROVED, CLOSED ), TO_BE_APPROVED );
				
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, RECORDED ), TO_BE_PROCESSED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_APPROVED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, PROCESSING ), TO_BE_PROCESSED );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, TO_BE_ANSWERED ), TO_BE_PROCESSED );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_PROCESSED, CLOSED ), TO_BE_PROCESSED );

	    	stateTransitions.put(new SimpleCompoundKey( PROCESSING, RECORDED ), PROCESSING );
	    	stateTransitions.put(new SimpleCompoundKey( PROCESSING, TO_BE_APPROVED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( PROCESSING, TO_BE_PROCESSED ), TO_BE_PROCESSED );
	    	stateTransitions.put(new SimpleCompoundKey( PROCESSING, PROCESSING ), PROCESSING );
            stateTransitions.put(new SimpleCompoundKey( PROCESSING, TO_BE_ANSWERED ), PROCESSING );
            stateTransitions.put(new SimpleCompoundKey( PROCESSING, CLOSED ), PROCESSING );

            stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, RECORDED ), RECORDED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_APPROVED ), TO_BE_APPROVED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
	    	stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, PROCESSING ), PROCESSING );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, TO_BE_ANSWERED ), TO_BE_ANSWERED );
            stateTransitions.put(new SimpleCompoundKey( TO_BE_ANSWERED, CLOSED ), TO_BE_ANSWERED );
            
                        
            stateTransitions.put(new SimpleCompoundKey( CLOSED, RECORDED ), RECORDED );
            stateTransitions.put(new SimpleCompoundKey( CLOSED, TO_BE_APPROVED ), TO_BE_APPROVED );
            stateTransitions.put(new SimpleCompoundKey( CLOSED, TO_BE_PROCESSED ), TO_BE_PROCESSED );
            stateTransitions.put(new SimpleCompoundKey( CLOSED, PROCESSING ), PROCESSING );
            stateTransitions.put(new SimpleCompoundKey( CLOSED, TO_BE_ANSWERED ), TO_BE_ANSWERED );
            stateTransitions.put(new SimpleCompoundKey( CLOSED, CLOSED ), CLOSED );
	    }


	    /**
	     * Order of the arguments does not change the result, because the table is symmetric. Any
	     * pair outside its 36 entries yields null.
	     */
	    public static IssueState add( IssueState status1, IssueState status2 ) {
	    	return (IssueState)stateTransitions.get( new SimpleCompoundKey( status1, status2 ) );
	    }
	
	
}
