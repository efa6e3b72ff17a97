/*
 * Fixed set of issue priorities named "1" to "5", built as a type-safe enumeration. Each constant
 * takes a running ordinal when created, and that ordinal drives both ordering and deserialization.
 * forName maps a stored priority string to its constant, and getTicketSeverity maps each constant
 * to a ticket severity string.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

//-----------------------------------------------------------------------------
// IssuePriority
//-----------------------------------------------------------------------------

public class IssuePriority
implements Comparable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String name;
	
	
	private IssuePriority(String name) {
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
	 * Ordinals follow declaration order, LOW 0 to IMMEDIATELY 4. readResolve indexes VALS with
	 * them, so VALS must list the constants in that same order.
	 */
	private final int ordinal = nextOrdinal++;
	
	
	/**
	 * Negative when this priority was declared earlier, e.g. LOW against URGENT gives 0 - 3 = -3.
	 */
	public int compareTo(Object object) {		
		return ordinal - ((IssuePriority)object).ordinal;		
	}

	
	public static final IssuePriority LOW
	    = new IssuePriority("1");
	
	public static final IssuePriority NORMAL
	    = new IssuePriority("2");
	
	public static final IssuePriority IMPORTANT
	    = new IssuePriority("3");
	
	public static final IssuePriority URGENT
	    = new IssuePriority("4");

	public static final IssuePriority IMMEDIATELY
	    = new IssuePriority("5");

	/**
	 * An alias for NORMAL, not a new instance, so it takes no ordinal.
	 */
	public static final IssuePriority DEFAULT = NORMAL;

	private static final IssuePriority[] VALS = {
			LOW,
			NORMAL,
			IMPORTANT,
			URGENT,
			IMMEDIATELY,
			DEFAULT
	};
	
	
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	
	public static IssuePriority forName(String name)
	throws ClassNotFoundException {
		
		// Null, empty or blank names yield NORMAL. Any other name must match exactly, untrimmed,
		// or ClassNotFoundException is thrown.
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
	
	


	
	public String getTicketSeverity() {
	    
	    if( this == LOW ) {
	        return "1";
	    }
	    else if( this == NORMAL ) {
	        return "2";
	    }
	    else if( this == IMPORTANT ) {
            return "3";
        }
	    else if( this == URGENT ) {
            return "4";
        }
	    else {
	        return "5";
	    }

	    
	}
	
    
    
}
