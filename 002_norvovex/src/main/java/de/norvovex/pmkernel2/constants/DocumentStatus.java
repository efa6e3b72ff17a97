/*
 * Defines four document status constants as instances of a class with a private constructor, each
 * with a name and an ordinal taken from a static counter in creation order. forName finds a
 * constant by its exact name. compareTo orders constants by ordinal. readResolve swaps a
 * deserialized copy for the shared constant. A public constructor taking a ServerCollectionManager
 * builds a nameless instance that fills a server collection named DocumentStatus with the
 * constants' names. The component methods return fixed values or do nothing.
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

public class DocumentStatus implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "DocumentStatus";
	/**
	 * Null only in instances made by the collection constructor. Every constant has a non-null
	 * name, which forName needs because it calls equals on it.
	 */
	private final String name;

	public DocumentStatus( ServerCollectionManager appContext ) {

		name = null;
		// The collection is created from the context under COLLECTION_NAME and gets one string
		// Value per constant, in VALS order: unchecked, checking, checked and confirmed, checked
		// but rejected.
		ReloadableCollection c = (ReloadableCollection)new SimpleServerCollection( appContext, COLLECTION_NAME );
		for( Iterator i = getAll().iterator(); i.hasNext(); ) {

			DocumentStatus enumConst = (DocumentStatus)i.next();
			c.add( Value.create( enumConst.getName() ) );

		}

	}

	public String getCollectionName() {

		return COLLECTION_NAME;

	}

	/**
	 * The counter must stay declared above the constants. Static initializers run in textual
	 * order, so an "= 0" placed after the constants would reset the counter once they were
	 * numbered.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;

	private DocumentStatus( String name ) {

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
	 * Returns a negative, zero or positive value by creation order; CHECKING (1) against
	 * CHECKED_BUT_REJECTED (3) gives -2. A null argument throws NullPointerException and any other
	 * type throws ClassCastException.
	 */
	public int compareTo( Object o ) {

		return ordinal - ((DocumentStatus)o).ordinal;

	}

	public final static DocumentStatus UNCHECKED = new
										DocumentStatus( "unchecked" );
	public final static DocumentStatus CHECKING = new
										DocumentStatus( "checking" );
	public final static DocumentStatus CHECKED_AND_CONFIRMED = new
										DocumentStatus( "checked and confirmed" );
	public final static DocumentStatus CHECKED_BUT_REJECTED = new
										DocumentStatus( "checked but rejected" );

	public final static DocumentStatus DEFAULT = UNCHECKED;
	private final static DocumentStatus[] VALS = {
												UNCHECKED,
												CHECKING,
												CHECKED_AND_CONFIRMED,
	CHECKED_BUT_REJECTED,};

	/**
	 * Deserialization produces a fresh object, so returning the shared constant keeps checks such
	 * as == UNCHECKED true. VALS lists the constants in creation order, so a constant's ordinal is
	 * its index.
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
	public static DocumentStatus forName( String name ) throws ClassNotFoundException {

		// Matching is exact and case-sensitive, so "Unchecked" or a null name falls through to the
		// exception.
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].name.equals( name ) ) {

				return VALS[i];

			}

		}
		throw new ClassNotFoundException( "Invalid DocumentStatus name: '" + name + "'" );

	}

	@SuppressWarnings("unused")
	public DocumentStatus create( String name ) throws ClassNotFoundException {

		return forName( name );

	}

	public void reload() {

	}

	public List getAll() {

		return Arrays.asList( VALS );

	}

	/**
	 * Returns the very array that forName and readResolve read, not a copy.
	 */
	public static DocumentStatus[] all() {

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
