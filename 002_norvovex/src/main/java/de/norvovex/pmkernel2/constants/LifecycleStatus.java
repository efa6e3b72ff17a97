/*
 * Defines twelve lifecycle stages as shared constants, from RECORDED through ACCEPTED and then
 * CANCELLED, each named by its own identifier. Each constant takes an ordinal from a static
 * counter in creation order, and that ordinal drives compareTo and the serialization lookup.
 * forName turns a stored name back into the constant. A second, public constructor taking a
 * ServerCollectionManager is used only to push all names into a server collection called
 * LifecycleStatus. The ProgrammingConstants methods report the collection name, the full list and
 * RECORDED as default, and otherwise do nothing.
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

public class LifecycleStatus implements Comparable,
										Serializable,
										ProgrammingConstants {

	public static final String COLLECTION_NAME = "LifecycleStatus";

	private final String name;

	/**
	 * The instance built here is not one of the constants. Its name is null, and it only writes
	 * the twelve constant names into the collection, in VALS order.
	 */
	public LifecycleStatus( ServerCollectionManager appContext ) {

		name = null;
		ReloadableCollection c = (ReloadableCollection)new SimpleServerCollection( appContext, COLLECTION_NAME );
		for( Iterator i = getAll().iterator(); i.hasNext(); ) {

			LifecycleStatus enumConst = (LifecycleStatus)i.next();
			c.add( Value.create( enumConst.getName() ) );

		}

	}

	public String getCollectionName() {

		return COLLECTION_NAME;

	}

	private static int nextOrdinal = 0;
	/**
	 * Runs before each constructor body. The constants are the first instances created, so they
	 * get 0 to 11. A later collection-constructor instance takes the next number.
	 */
	private final int ordinal = nextOrdinal++;

	private LifecycleStatus( String name ) {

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
	 * Subtracting ordinals cannot overflow at these small values. TEST (7) against ACCEPTED (10)
	 * gives -3, and CANCELLED (11) sorts after every other stage.
	 */
	public int compareTo( Object o ) {

		return ordinal - ((LifecycleStatus)o).ordinal;

	}

	public static final LifecycleStatus RECORDED = new LifecycleStatus( "RECORDED" );
	public static final LifecycleStatus GO = new LifecycleStatus( "GO" );

	public final static LifecycleStatus REQUIREMENTS_ANALYSIS = new LifecycleStatus( "REQUIREMENTS_ANALYSIS" );
	public final static LifecycleStatus REQUIREMENTS_OK = new LifecycleStatus( "REQUIREMENTS_OK" );
	public final static LifecycleStatus SPECIFICATION = new LifecycleStatus( "SPECIFICATION" );
	public final static LifecycleStatus SPECIFICATION_OK = new LifecycleStatus( "SPECIFICATION_OK" );
	public final static LifecycleStatus IMPLEMENTATION = new LifecycleStatus( "IMPLEMENTATION" );

	public final static LifecycleStatus TEST = new LifecycleStatus( "TEST" );
	public final static LifecycleStatus WAIT_FOR_DEPLOYMENT = new LifecycleStatus( "WAIT_FOR_DEPLOYMENT" );
	public final static LifecycleStatus WAIT_FOR_ACCEPTANCE = new LifecycleStatus( "WAIT_FOR_ACCEPTANCE" );
	public final static LifecycleStatus ACCEPTED = new LifecycleStatus( "ACCEPTED" );

	public final static LifecycleStatus CANCELLED = new LifecycleStatus( "CANCELLED" );

	/**
	 * This is the same object as RECORDED, so an identity check against either one succeeds.
	 */
	public final static LifecycleStatus DEFAULT = RECORDED;
	/**
	 * The array order matches declaration order. readResolve depends on this because it indexes
	 * the array directly by ordinal.
	 */
	private final static LifecycleStatus[] VALS = {
												RECORDED,
												GO,
												REQUIREMENTS_ANALYSIS,
												REQUIREMENTS_OK,
												SPECIFICATION,
												SPECIFICATION_OK,
												IMPLEMENTATION,

												TEST,
												WAIT_FOR_DEPLOYMENT,
												WAIT_FOR_ACCEPTANCE,
												ACCEPTED,

												CANCELLED
	};

	/**
	 * Restores identity after deserialization: a stream copy of SPECIFICATION (ordinal 4) becomes
	 * VALS[4], the shared SPECIFICATION.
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
	public static LifecycleStatus forName( String name ) throws ClassNotFoundException {

		// Stored names equal the constant identifiers, so "GO" resolves but "go", a null name or
		// any other string throws ClassNotFoundException.
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].name.equals( name ) ) {

				return VALS[i];

			}

		}
		throw new ClassNotFoundException( "Invalid LifecycleStatus name: '" + name + "'" );

	}

	/**
	 * Instance-level access to forName, so a caller that holds only the collection instance can
	 * resolve names.
	 */
	@SuppressWarnings("unused")
	public LifecycleStatus create( String name ) throws ClassNotFoundException {

		return forName( name );

	}

	/**
	 * Nothing to reload: the set is fixed when the class is initialized.
	 */
	public void reload() {

	}

	public List getAll() {

		return Arrays.asList( VALS );

	}

	/**
	 * Returns the shared array itself, the same one forName and readResolve search.
	 */
	public static LifecycleStatus[] all() {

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
