/*
 * Defines three order statuses as singleton instances whose names serve as stored values and
 * caption keys. Ordinals follow declaration order (INCLUDED 0, CANCELLED 1, OPEN 2); they drive
 * compareTo and let readResolve return the canonical instance after deserialization.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class OrderStatus implements Comparable, Serializable {
    private final String name;

    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private OrderStatus( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public String toString( Translator translator ) {
        return translator.getCaption( "Value.OrderStatus", getName() );
    }

    public int compareTo( Object object ) {
        return ordinal - ( (OrderStatus) object ).ordinal;
    }


    public static final OrderStatus INCLUDED = new OrderStatus( "Included" );
    public static final OrderStatus CANCELLED = new OrderStatus( "Cancelled" );
    public static final OrderStatus OPEN = new OrderStatus( "Open" );

    /**
     * Order must match the ordinals, since readResolve indexes this array with them.
     */
    private static final OrderStatus[] VALS = { INCLUDED,
            CANCELLED,
            OPEN };

    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Names differ from OfferStatus, e.g. "Included" here versus "Offer Included" there; an
     * unmatched name throws ClassNotFoundException.
     */
    public static OrderStatus forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ )
            if ( VALS[i].name.equals( name ) )
                return VALS[i];

        throw new ClassNotFoundException( "Invalid order status: '" + name + "'" );
    }

}
