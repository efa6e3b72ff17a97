/*
 * Defines ten travel status constants covering clearance, checking and finance review, with
 * unchecked as the default. Each constant has a readable name and an ordinal from a static counter
 * in creation order. compareTo orders by ordinal, forName resolves a name by exact match, and
 * readResolve returns the shared constant at the deserialized ordinal. A public constructor taking
 * a ServerCollectionManager builds a nameless instance that fills a server collection named
 * TravelStatus with all ten names. reload, start and stop are empty.
 */
package de.norvovex.pmkernel2.constants;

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

public class TravelStatus implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "TravelStatus";
	private final String name;

	/**
	 * The constants already exist when this runs, because class initialization finishes before any
	 * constructor. getAll therefore yields all ten for the loop.
	 */
	public TravelStatus( ServerCollectionManager appContext ) {

		name = null;
		ReloadableCollection c = (ReloadableCollection)new SimpleServerCollection( appContext, COLLECTION_NAME );
		for( Iterator i = getAll().iterator(); i.hasNext(); ) {

			TravelStatus enumConst = (TravelStatus)i.next();
			c.add( Value.create( enumConst.getName() ) );

		}

	}

	public String getCollectionName() {

		return COLLECTION_NAME;

	}

	/**
	 * The counter is declared above the constants so that its "= 0" initializer runs before they
	 * are numbered. UNCHECKED gets 0 and CHECKED_BY_FINANCE gets 9.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

	private TravelStatus( String name ) {

		this.name = name;

	}

	public String getName() {

		return name;

	}

	@Override
	public String toString() {

		return getName();

	}

	/**
	 * CHECKED_BY_FINANCE (9) against CLEARANCE_DENIED (4) gives 5, so finance stages sort after
	 * every clearance and checking stage.
	 */
	public int compareTo( Object o ) {

		return ordinal - ((TravelStatus)o).ordinal;

	}

	public final static TravelStatus UNCHECKED = new TravelStatus( "unchecked" );
	public final static TravelStatus NO_CLEARANCE = new TravelStatus( "no clearance" );
	public final static TravelStatus APPLIED_FOR_CLEARANCE = new TravelStatus( "applied for clearance" );
	public final static TravelStatus CLEARED = new TravelStatus( "cleared" );
	public final static TravelStatus CLEARANCE_DENIED = new TravelStatus( "clearance denied" );
	public final static TravelStatus CHECKING = new TravelStatus( "checking" );
	public final static TravelStatus CHECKED_AND_CONFIRMED = new TravelStatus( "checked and confirmed" );
	public final static TravelStatus CHECKED_BUT_REJECTED = new TravelStatus( "checked but rejected" );
	public final static TravelStatus BEING_CHECKED_BY_FINANCE = new TravelStatus( "being checked by finance" );
	public final static TravelStatus CHECKED_BY_FINANCE = new TravelStatus( "checked by finance" );

	public final static TravelStatus DEFAULT = UNCHECKED;
	/**
	 * Listed in declaration order, so each constant's ordinal equals its index here.
	 */
	private final static TravelStatus[] VALS = {
												UNCHECKED,
												NO_CLEARANCE,
												APPLIED_FOR_CLEARANCE,
												CLEARED,
												CLEARANCE_DENIED,
												CHECKING,
												CHECKED_AND_CONFIRMED,
												CHECKED_BUT_REJECTED,
												BEING_CHECKED_BY_FINANCE,
												CHECKED_BY_FINANCE
	};

	/**
	 * A deserialized CHECKING carries ordinal 5 and is replaced by VALS[5], the shared CHECKING.
	 */
	private Object readResolve() throws ObjectStreamException {

		return VALS[ordinal];

	}

	/**
	 * Returns the keyword with the given name.
	 *
	 * @param name
	 *            The name of the constant
	 *
	 * @return The keyword with the given name
	 *
	 * @throws java.lang.ClassNotFoundException
	 *             if the given name does not name a constant.
	 */
	public static TravelStatus forName( String name ) throws ClassNotFoundException {

		// Names contain spaces and lower case, such as "being checked by finance". A null or
		// differently written name reaches the throw.
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].name.equals( name ) ) {

				return VALS[i];

			}

		}
		throw new ClassNotFoundException( "Invalid TravelStatus name: '" + name + "'" );

	}

	/**
	 * Delegates to the static lookup, so the helper instance can resolve names too.
	 */
	@SuppressWarnings("unused")
	public TravelStatus create( String name ) throws ClassNotFoundException {

		return forName( name );

	}

	public void reload() {

	}

	/**
	 * A fixed-size list view over VALS, in the same order as the collection entries.
	 */
	public List getAll() {

		return Arrays.asList( VALS );

	}

	/**
	 * Hands out the shared array itself, the one forName and readResolve read.
	 */
	public static TravelStatus[] all() {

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
