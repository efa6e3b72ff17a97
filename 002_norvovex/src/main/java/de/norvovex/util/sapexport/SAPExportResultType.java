/*
 * A fixed set of four export outcomes, ordered by severity, used like an enum and kept unique
 * across serialization.
 */
package de.norvovex.util.sapexport;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SAPExportResultType implements Comparable, Serializable {
	private final String name;

	private static int nextOrdinal = 0;

	/**
	 * Ordinals follow declaration order, 0 to 3, because nextOrdinal is initialised before the
	 * constants below. VALS must list the constants in that same order.
	 */
	private final int ordinal = nextOrdinal++;

	private SAPExportResultType( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * A positive result means this outcome is more severe than the argument.
	 */
	public int compareTo( Object object ) {
		return ordinal - ( (SAPExportResultType) object ).ordinal;
	}

	public static final SAPExportResultType SUCCESS = new SAPExportResultType( "Success" );
	public static final SAPExportResultType LOCK = new SAPExportResultType( "Lock" );
	public static final SAPExportResultType DUPLICATE = new SAPExportResultType( "Duplicate" );
	public static final SAPExportResultType FAILURE = new SAPExportResultType( "Failure" );
	
	private static final SAPExportResultType[] VALS = {
		SUCCESS,
		LOCK,
		DUPLICATE,
		FAILURE
	};

    private Object readResolve() throws ObjectStreamException {
        // Deserialization returns the shared constant, so identity comparisons still hold.
        return VALS[ordinal];  // Canonicalize
    }
    
 	/**
 	 * The name match is exact and case-sensitive; for example, "Lock" matches but "LOCK" does not.
 	 */
 	public static SAPExportResultType forName(String name) throws ClassNotFoundException {
		for (int i=0; i<VALS.length; i++) {
			if (VALS[i].name.equals(name))
				return VALS[i];
		}
		throw new ClassNotFoundException("Invalid option on how to use sap export result name: '" + name + "'");
	}

}
