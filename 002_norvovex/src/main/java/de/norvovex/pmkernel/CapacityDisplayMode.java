/*
 * Defines three serializable display modes for capacity values, named by the unit symbols "%", "h"
 * and "Pd". Ordinals follow declaration order and drive compareTo and readResolve, and forName
 * maps a symbol back to its constant.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CapacityDisplayMode implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    /**
     * PERCENT gets 0, HOURS gets 1 and PERSON_DAYS gets 2, which are also their indexes in VALS.
     */
    private final int ordinal = nextOrdinal++;


    private CapacityDisplayMode( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    public String toString( Translator translator ) {
        // The caption is requested under the group "Value.Unit" with the symbol as key, for
        // example "Pd" for PERSON_DAYS.
        return translator.getCaption( "Value.Unit", getName() );
    }


    public int compareTo( Object o ) {
        return ordinal - ( ( CapacityDisplayMode )o ).ordinal;
    }


    public final static CapacityDisplayMode PERCENT = new CapacityDisplayMode( "%" );
    public final static CapacityDisplayMode HOURS = new CapacityDisplayMode( "h" );
    public final static CapacityDisplayMode PERSON_DAYS = new CapacityDisplayMode( "Pd" );


    private final static CapacityDisplayMode[] VALS =
    { PERCENT, HOURS, PERSON_DAYS };


    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    public static CapacityDisplayMode forName( String name )
    throws ClassNotFoundException {

        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid capacity display mode: '" + name + "'" );
    }


    public static final String DISPLAY_CAPACITY = "DisplayCapacity";
}
