/*
 * Defines ten priority modes as singleton instances, declared in pairs whose names describe
 * opposite orderings, each with its name and a declaration-order ordinal. compareTo orders by that
 * ordinal, and forName turns a stored name back into its instance. readResolve keeps deserialized
 * values identical to the constants. Unlike the status classes, it offers no translated toString.
 */
package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Priority mode - used by jobs and projects
 */
public class PriorityMode implements Comparable, Serializable {
    private final String name;

    private static int nextOrdinal = 0;
    /**
     * Ordinals run 0 to 9 in declaration order, so the first mode of each pair is even, e.g.
     * OLDER_FIRST 0 and NEWER_FIRST 1.
     */
    private final int ordinal = nextOrdinal++;

    private PriorityMode( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Difference of ordinals, e.g. SMALLER_FIRST (7) against OLDER_FIRST (0) gives 7; a
     * non-PriorityMode argument fails the cast.
     */
    public int compareTo( Object object ) {
        return ordinal - ( (PriorityMode) object ).ordinal;
    }


    public static final PriorityMode OLDER_FIRST = new PriorityMode( "OLDER_FIRST" );
    public static final PriorityMode NEWER_FIRST = new PriorityMode( "NEWER_FIRST" );
    public static final PriorityMode LONGER_FIRST = new PriorityMode( "LONGER_FIRST" );
    public static final PriorityMode SHORTER_FIRST = new PriorityMode( "SHORTER_FIRST" );
    public static final PriorityMode MORE_ADVANCED_FIRST = new PriorityMode( "MORE_ADVANCED_FIRST" );
    public static final PriorityMode LESS_ADVANCED_FIRST = new PriorityMode( "LESS_ADVANCED_FIRST" );
    public static final PriorityMode BIGGER_FIRST = new PriorityMode( "BIGGER_FIRST" );
    public static final PriorityMode SMALLER_FIRST = new PriorityMode( "SMALLER_FIRST" );
    public static final PriorityMode HIGH_MILESTONE_DEPENDENCY_FIRST = new PriorityMode("HIGH_MILESTONE_DEPENDENCY_FIRST");
    public static final PriorityMode LOW_MILESTONE_DEPENDENCY_FIRST = new PriorityMode("LOW_MILESTONE_DEPENDENCY_FIRST");

    /**
     * Must stay in ordinal order and follow the constants, because readResolve indexes it by
     * ordinal.
     */
    private static final PriorityMode[] VALS = {OLDER_FIRST,
            NEWER_FIRST,
            LONGER_FIRST,
            SHORTER_FIRST,
            MORE_ADVANCED_FIRST,
            LESS_ADVANCED_FIRST,
            BIGGER_FIRST,
            SMALLER_FIRST,
            HIGH_MILESTONE_DEPENDENCY_FIRST,
            LOW_MILESTONE_DEPENDENCY_FIRST};

    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Exact, case-sensitive match against the declared names; an unmatched or null name throws
     * ClassNotFoundException.
     */
    public static PriorityMode forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[i].name.equals( name ) )
                return VALS[i];

        throw new ClassNotFoundException( "Invalid entity type name: '" + name + "'" );
    }

}
