/*
 * Defines three serializable contract status constants named by phrases such as "Contract
 * accepted", sorted by declaration order. Captions come from the translator under
 * "Value.ContractStatus", and forName and readResolve map names and serialized ordinals back to
 * the shared constants.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ContractStatus implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;


    private ContractStatus( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }
    
    
    public String toString( Translator translator ) {
        return translator.getCaption( "Value.ContractStatus", getName() );
    }


    /**
     * Sorts ACCEPTED before CLOSED and CLOSED before NO_CONTRACT, because their ordinals are 0, 1
     * and 2.
     */
    public int compareTo( Object o ) {
        return ordinal - ( ( ContractStatus )o ).ordinal;
    }


    public final static ContractStatus ACCEPTED = new ContractStatus( "Contract accepted" );
    public final static ContractStatus CLOSED = new ContractStatus( "Contract closed" );
    public final static ContractStatus NO_CONTRACT = new ContractStatus( "No contract" );


    // must follow declaration order, readResolve indexes by ordinal
    private final static ContractStatus[] VALS =
    { ACCEPTED, CLOSED, NO_CONTRACT };


    /**
     * A stream carrying ordinal 1 resolves to CLOSED. An ordinal outside 0..2 raises
     * ArrayIndexOutOfBoundsException.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    public static ContractStatus forName( String name )
    throws ClassNotFoundException {

        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid contract status: '" + name + "'" );
    }
}
