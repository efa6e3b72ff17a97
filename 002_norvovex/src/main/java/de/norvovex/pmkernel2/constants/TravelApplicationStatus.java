/*
 * Defines six status constants for travel applications, in creation order from unchecked to
 * checked but rejected, with unchecked as the default. Each constant gets an ordinal from a static
 * counter. compareTo uses the ordinal, and readResolve uses it to return the shared constant after
 * deserialization. forName resolves a stored name by exact match. A public constructor taking a
 * ServerCollectionManager creates a nameless helper instance that loads every constant name into a
 * server collection named TravelApplicationStatus.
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

public class TravelApplicationStatus implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "TravelApplicationStatus";
	private final String name;

	/**
	 * Its name stays null and the loop only adds names, so the helper itself never appears in the
	 * collection.
	 */
	public TravelApplicationStatus( ServerCollectionManager appContext ) {

		name = null;
		ReloadableCollection c = (ReloadableCollection)new SimpleServerCollection( appContext, COLLECTION_NAME );
		for( Iterator i = getAll().iterator(); i.hasNext(); ) {

			TravelApplicationStatus enumConst = (TravelApplicationStatus)i.next();
			c.add( Value.create( enumConst.getName() ) );

		}

	}

	public String getCollectionName() {

		return COLLECTION_NAME;

	}

	private static int nextOrdinal = 0;
	/**
	 * Instance initializers run before the constructor body. Creation order gives UNCHECKED 0,
	 * APPLIED_FOR_CLEARANCE 1, CHECKING 2, CLEARED 3, CHECKED_AND_CONFIRMED 4 and
	 * CHECKED_BUT_REJECTED 5.
	 */
	private final int ordinal = nextOrdinal++;

	private TravelApplicationStatus( String name ) {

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
	 * Sorts by creation order. CLEARED (3) against CHECKING (2) gives 1, so CLEARED comes after
	 * CHECKING even though clearance is applied for earlier.
	 */
	public int compareTo( Object o ) {

		return ordinal - ((TravelApplicationStatus)o).ordinal;

	}

	public final static TravelApplicationStatus UNCHECKED = new
										TravelApplicationStatus( "unchecked" );
	public final static TravelApplicationStatus APPLIED_FOR_CLEARANCE = new TravelApplicationStatus( "applied for clearance" );
	public final static TravelApplicationStatus CHECKING = new
										TravelApplicationStatus( "checking" );
	public final static TravelApplicationStatus CLEARED = new
										TravelApplicationStatus( "cleared" );
	public final static TravelApplicationStatus CHECKED_AND_CONFIRMED = new
										TravelApplicationStatus( "checked and confirmed" );
	public final static TravelApplicationStatus CHECKED_BUT_REJECTED = new
										TravelApplicationStatus( "checked but rejected" );

	public final static TravelApplicationStatus DEFAULT = UNCHECKED;
	/**
	 * Must keep declaration order, since readResolve uses the ordinal as the index into this
	 * array.
	 */
	private final static TravelApplicationStatus[] VALS = {
												UNCHECKED,
												APPLIED_FOR_CLEARANCE,
												CHECKING,
												CLEARED,
												CHECKED_AND_CONFIRMED,
	CHECKED_BUT_REJECTED,};

	/**
	 * Without this, a deserialized status would be a separate object, and == comparisons with the
	 * constants would fail.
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
	public static TravelApplicationStatus forName( String name ) throws ClassNotFoundException {

		// The names are lower case with spaces, such as "applied for clearance". A different case
		// or spacing, or null, does not match and throws.
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].name.equals( name ) ) {

				return VALS[i];

			}

		}
		throw new ClassNotFoundException( "Invalid TravelApplicationStatus name: '" + name + "'" );

	}

	@SuppressWarnings("unused")
	public TravelApplicationStatus create( String name ) throws ClassNotFoundException {

		return forName( name );

	}

	public void reload() {

	}

	/**
	 * The list is backed by VALS and fixed in size, with the same six entries in the same order.
	 */
	public List getAll() {

		return Arrays.asList( VALS );

	}

	public static TravelApplicationStatus[] all() {

		return VALS;

	}

	/**
	 * Returns UNCHECKED itself, typed as the ProgrammingConstants interface.
	 */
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
