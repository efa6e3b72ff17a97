/*
 * Defines two serializable consumption modes, GREEDY and COOPERATIVE, with GREEDY first by
 * declaration ordinal. There is no translated caption: toString returns the upper-case name, and
 * forName accepts that name back exactly.
 */
package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ConsumptionMode implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;


    private ConsumptionMode( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    public int compareTo( Object o ) {
        return ordinal - ( ( ConsumptionMode )o ).ordinal;
    }


    public final static ConsumptionMode GREEDY = new ConsumptionMode( "GREEDY" );
    public final static ConsumptionMode COOPERATIVE = new ConsumptionMode( "COOPERATIVE" );


    private final static ConsumptionMode[] VALS =
    { GREEDY, COOPERATIVE };


    /**
     * Returns the constant at the stored ordinal, so a deserialized mode is the identical GREEDY
     * or COOPERATIVE object.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    public static ConsumptionMode forName( String name )
    throws ClassNotFoundException {

        // The match is exact and case-sensitive, so "greedy" is rejected with
        // ClassNotFoundException.
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid entity type name: '" + name + "'" );
    }
}
