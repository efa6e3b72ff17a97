/*
 * Defines five serializable confirmation status constants whose names are readable phrases such as
 * "No Confirmation". Ordinals follow declaration order for sorting and deserialization, forName
 * maps an exact name back to its constant, and isIncludeable tests a raw status string, not an
 * instance.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ConfirmationStatus implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;


    private ConfirmationStatus( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    public String toString( Translator translator ) {
        return translator.getCaption( "Value.ConfirmationStatus", getName() );
    }


    public int compareTo( Object o ) {
        return ordinal - ( ( ConfirmationStatus )o ).ordinal;
    }


    public final static ConfirmationStatus BILLED = new ConfirmationStatus( "Billed" );
    public final static ConfirmationStatus CANCELLED = new ConfirmationStatus( "Cancelled" );
    public final static ConfirmationStatus NO_CONFIRMATION = new ConfirmationStatus( "No Confirmation" );
    public final static ConfirmationStatus NO_CONFIRMATION_BLOCKED = new ConfirmationStatus( "No Confirmation, Write Protected" );
    public final static ConfirmationStatus SIGNED = new ConfirmationStatus( "Signed" );


    /**
     * readResolve indexes this array by ordinal, so its entries must stay in the declaration order
     * above.
     */
    private final static ConfirmationStatus[] VALS =
    { BILLED, CANCELLED, NO_CONFIRMATION, NO_CONFIRMATION_BLOCKED, SIGNED };


    private Object readResolve() throws ObjectStreamException {
        return VALS[ ordinal ];
    }


    /**
     * A name that matches no constant throws ClassNotFoundException, with the name quoted in the
     * message.
     */
    public static ConfirmationStatus forName( String name )
    throws ClassNotFoundException {

        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[ i ].name.equals( name ) )
                return VALS[ i ];

        throw new ClassNotFoundException( "Invalid confirmation status: '" + name + "'" );
    }


    /**
     * True only for the exact, case-sensitive string "No Confirmation". "No Confirmation, Write
     * Protected" and every other status give false, and a null argument throws
     * NullPointerException.
     */
    public static boolean isIncludeable( String cs ) {
        return cs.equals( NO_CONFIRMATION.toString() );
    }
}
