/*
 * Defines five invoice status constants for foreign invoices, each with a name and a
 * creation-order ordinal. forName looks a constant up by exact name, and compareTo orders
 * constants by ordinal. readResolve maps a deserialized copy back to the shared constant with the
 * same ordinal. A public constructor taking a ServerCollectionManager creates a nameless instance
 * and fills a server collection named ForeignInvoiceStatus with the constants' names, in VALS
 * order. reload, start and stop do nothing.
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

public class ForeignInvoiceStatus implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "ForeignInvoiceStatus";

	private final String name;

	public ForeignInvoiceStatus( ServerCollectionManager appContext ) {

		// This instance only fills the collection. Its own name stays null, so toString on it
		// returns null.
		name = null;
		ReloadableCollection c = (ReloadableCollection)new SimpleServerCollection( appContext, COLLECTION_NAME );
		for( Iterator i = getAll().iterator(); i.hasNext(); ) {

			ForeignInvoiceStatus enumConst = (ForeignInvoiceStatus)i.next();
			c.add( Value.create( enumConst.getName() ) );

		}

	}

	public String getCollectionName() {

		return COLLECTION_NAME;

	}

	private static int nextOrdinal = 0;
	/**
	 * Ordinals follow declaration order: OPEN 0, INCLUDED 1, NO_INVOICE 2, BILLED 3, CANCELLED 4.
	 * The counter sits above the constants so that its initializer runs before they are built.
	 */
	private final int ordinal = nextOrdinal++;

	private ForeignInvoiceStatus( String name ) {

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
	 * Uses declaration order, not VALS order: NO_INVOICE (2) against BILLED (3) gives -1, so
	 * NO_INVOICE sorts first.
	 */
	public int compareTo( Object o ) {

		return ordinal - ((ForeignInvoiceStatus)o).ordinal;

	}

	public final static ForeignInvoiceStatus OPEN = new ForeignInvoiceStatus( "Open" );
	public final static ForeignInvoiceStatus INCLUDED = new ForeignInvoiceStatus( "Included" );
	public final static ForeignInvoiceStatus NO_INVOICE = new ForeignInvoiceStatus( "No Invoice" );
	public final static ForeignInvoiceStatus BILLED = new ForeignInvoiceStatus( "Billed" );
	public final static ForeignInvoiceStatus CANCELLED = new ForeignInvoiceStatus( "Cancelled" );

	public final static ForeignInvoiceStatus DEFAULT = OPEN;
	/**
	 * This array lists NO_INVOICE last, so array index and ordinal differ for BILLED, CANCELLED
	 * and NO_INVOICE. The collection, getAll and all() follow this order.
	 */
	private final static ForeignInvoiceStatus[] VALS = {
														OPEN,
														INCLUDED,
														BILLED,
														CANCELLED,
														NO_INVOICE};

	private Object readResolve() throws ObjectStreamException {

		// Searches by ordinal rather than indexing, because index and ordinal differ here. A
		// deserialized NO_INVOICE (ordinal 2) resolves to VALS[4], not to BILLED at VALS[2].
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].ordinal == ordinal ) {

				return VALS[i];

			}

		}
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
	public static ForeignInvoiceStatus forName( String name ) throws ClassNotFoundException {

		// The match is exact and case-sensitive, so "open" or null ends in the exception.
		for( int i = 0; i < VALS.length; i++ ) {

			if( VALS[i].name.equals( name ) ) {

				return VALS[i];

			}

		}
		throw new ClassNotFoundException( "Invalid TravelStatus name: '" + name + "'" );

	}

	@SuppressWarnings("unused")
	public ForeignInvoiceStatus create( String name ) throws ClassNotFoundException {

		return forName( name );

	}

	public void reload() {

	}

	/**
	 * The list is fixed-size and backed by VALS, so it has the same order as the array, with No
	 * Invoice last.
	 */
	public List getAll() {

		return Arrays.asList( VALS );

	}

	public static ForeignInvoiceStatus[] all() {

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
