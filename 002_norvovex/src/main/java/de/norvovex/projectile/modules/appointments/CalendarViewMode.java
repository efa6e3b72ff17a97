/*
 * A fixed set of named calendar view modes, each holding a name and an ordinal that follows the
 * order of declaration, offered through the ProgrammingConstants interface. The four static
 * constants are the modes; forName and create look one up by name. readResolve swaps a
 * deserialized object for the constant with the same ordinal, so comparing modes with == still
 * works after serialization. The public constructor builds an unnamed instance whose job is to add
 * every mode name to a server collection.
 */
package de.norvovex.projectile.modules.appointments;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CalendarViewMode implements Comparable, Serializable, ProgrammingConstants {
	
    @Override
    public String getCollectionName() {

        return COLLECTION_NAME;
    }    
     
    public static final String COLLECTION_NAME = "CalendarViewMode";

    
    /**
     * Registers the names of all view modes in a server collection.
     */
    public CalendarViewMode( ServerCollectionManager serverCollectionManager ) {
        // This instance stands for no mode, so its name is null.
        name = null;
        // Each mode name from getAll() is wrapped as a Value and added to a new collection named
        // "CalendarViewMode".
        SimpleServerCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
        for ( Iterator i = getAll().iterator(); i.hasNext();  ) {
            ( ( ReloadableCollection ) ( Object ) collection ).add( Value.create( ( ( CalendarViewMode ) i.next() ).getName() ) );
        }
    }


    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Static fields are set in the order they are written, so nextOrdinal is already 0 when the
     * constants are built: TEAM_FULL gets 0, TEAM_OVERVIEW 1, MONTH_VIEW 2 and WEEK_VIEW 3. Each
     * later instance built through the public constructor takes the next number.
     */
    private final int ordinal = nextOrdinal++;


    private CalendarViewMode( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }
    
    public int compareTo( Object object ) {
        // Orders modes by declaration; for example, TEAM_FULL against WEEK_VIEW gives 0 - 3 = -3,
        // so TEAM_FULL sorts first.
        return ordinal - ( ( CalendarViewMode ) object ).ordinal;
    }


    public static final CalendarViewMode TEAM_FULL = new CalendarViewMode( "TeamFull" );
    public static final CalendarViewMode TEAM_OVERVIEW = new CalendarViewMode( "TeamOverview" );
    public static final CalendarViewMode MONTH_VIEW = new CalendarViewMode( "MonthView" );
    public static final CalendarViewMode WEEK_VIEW = new CalendarViewMode( "WeekView" );

    public static final CalendarViewMode DEFAULT = null;
    
    private static final CalendarViewMode []
    VALS = {
        TEAM_FULL,
        TEAM_OVERVIEW,
        MONTH_VIEW,
        WEEK_VIEW
    };


    private Object readResolve() throws ObjectStreamException {
        // The ordinal is used as an index into VALS, which lists the constants in the same order
        // that their ordinals were assigned.
        return VALS[ ordinal ];
    }


    public static CalendarViewMode forName( String name ) throws ClassNotFoundException {
        for( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }
        // A name that matches no mode, including null, ends the loop without a match and throws.
        throw new ClassNotFoundException( "Invalid CalendarViewMode name: '" + name + "'" );
    }


    public CalendarViewMode create( String name ) throws ClassNotFoundException {
        return forName( name );
    }


    public void reload() {
        // NOOP
    }


    public List getAll() {
        return Arrays.asList( VALS );
    }

    public static CalendarViewMode[] all() {
        return VALS;
    }

    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }


    public void start() {
    }

    
    public void stop() {
    }


    public int getOrder() {
        return Integer.MIN_VALUE;
    }
    
}
