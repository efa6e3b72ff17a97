/*
 * Defines three serializable credit note statuses, INCLUDED, CANCELLED and NOT_INCLUDED, with
 * captions looked up under "Value.CreditNoteStatus". Declaration order fixes their ordinals as 0
 * to 2, which drive sorting and deserialization, and forName maps an exact name back to its
 * constant.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CreditNoteStatus implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;


    private CreditNoteStatus( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    public String toString( Translator translator ) {
        return translator.getCaption( "Value.CreditNoteStatus", getName() );
    }


    public int compareTo( Object o ) {
        return ordinal - ( ( CreditNoteStatus )o ).ordinal;
    }


    public final static CreditNoteStatus INCLUDED = new CreditNoteStatus( "Included" );
    public final static CreditNoteStatus CANCELLED = new CreditNoteStatus( "Cancelled" );
    public final static CreditNoteStatus NOT_INCLUDED = new CreditNoteStatus( "Not Included" );


    /**
     * readResolve indexes this array by ordinal, so its entries must stay in declaration order.
     */
    private final static CreditNoteStatus[] VALS =
    { INCLUDED, CANCELLED, NOT_INCLUDED };


    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    /**
     * Names are compared case-sensitively, so "Not Included" succeeds while "not included" throws
     * ClassNotFoundException.
     */
    public static CreditNoteStatus forName( String name )
    throws ClassNotFoundException {

        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid credit note status: '" + name + "'" );
    }
}
