/*
 * Provides a hand-built type-safe enumeration of the entity types in the ticket import
 * configuration realm, using a private constructor and a static array instead of a Java enum. Its
 * single constant, MODULE, carries a name and an ordinal. Name lookup, ordering, deserialization
 * and the mapping to a default implementation class all go through the VALS array.
 */
package de.norvovex.projectile.modules.ticketImport;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import de.norvovex.projectile.modules.ticketImport.impl.ModuleImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TicketImportConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {

    // the constructor is private to avoid external instances
    private TicketImportConfigRealmType( String name ) {

        this.name = name;
    }


    public String getName() {

        return name;
    }


    @Override
    public String toString() {

        return getName();
    }


    private final String name;


    private static int nextOrdinal = 0;


    /**
     * Each instance takes the next nextOrdinal when constructed, so ordinals follow declaration
     * order and MODULE gets 0. nextOrdinal must stay declared above the constants, because static
     * initializers run in text order.
     */
    private final int ordinal = nextOrdinal++;


    @Override
    public int compareTo( Object object ) {

        // Orders by ordinal. An argument of any other class throws ClassCastException.
        return ordinal - ( (TicketImportConfigRealmType) object ).ordinal;
    }


    public static final TicketImportConfigRealmType MODULE = new TicketImportConfigRealmType( "Module" );


    /**
     * The array must list constants in ordinal order, because readResolve indexes it by ordinal.
     */
    private static final TicketImportConfigRealmType[] VALS = {
                    MODULE
    };


    /**
    * Serialization
    */
    private Object readResolve() throws ObjectStreamException {

        // Swaps a deserialized copy for the existing constant, so identity checks such as this ==
        // MODULE still hold after serialization.
        return VALS[ordinal]; // Canonicalize
    }


    public static TicketImportConfigRealmType forName( String name ) throws ClassNotFoundException {

        for( int i = 0; i < VALS.length; i++ ) {

            if( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }

        }

        throw new ClassNotFoundException( "Invalid TicketImportConfigRealmType name: '" + name + "'" );

    }


    public EntityType get( String name ) throws ClassNotFoundException {

        return forName( name );

    }


    public Class getDefaultImplementation() {

        if( this == MODULE )
            return ModuleImpl.class;
        return null;
    }


    public List getAll() {

        return Arrays.asList( VALS );
    }


    public static TicketImportConfigRealmType[] all() {

        return VALS;
    }


    public boolean has( String typeName ) {

        for( int i = 0; i < VALS.length; i++ ) {

            if( VALS[i].getName().equals( typeName ) )
                return true;

        }

        return false;
    }
}
