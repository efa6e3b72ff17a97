/*
 * Defines a fixed set of receipt-of-goods statuses as singleton constants, each numbered by a
 * static counter in declaration order. That number orders statuses in compareTo and maps a
 * deserialized copy back to its constant.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Beschreibt den Status einer Wareneingangsanforderung
 * 
 * 
 */
public class ReceiptOfGoodsStatus implements Comparable, Serializable
{
	private final String name;

	private static int nextOrdinal = 0;

	/**
	 * Declaration order gives INCLUDED 0, CANCELLED 1, OPEN 2, matching their positions in VALS.
	 */
	private final int ordinal = nextOrdinal++;

	private ReceiptOfGoodsStatus( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return getName();
	}

	public String toString( Translator translator )
	{
		return translator.getCaption( "Value.ReceiptOfGoodsStatus", getName() );
	}

	public int compareTo( Object object )
	{
		return ordinal - ( (ReceiptOfGoodsStatus) object ).ordinal;
	}

	public final static ReceiptOfGoodsStatus INCLUDED = new ReceiptOfGoodsStatus( "Included" );

	public final static ReceiptOfGoodsStatus CANCELLED = new ReceiptOfGoodsStatus( "Cancelled" );

	public final static ReceiptOfGoodsStatus OPEN = new ReceiptOfGoodsStatus( "Open" );

	// Note that VALS must be defined *after* the other statics in this class
	private final static ReceiptOfGoodsStatus[] VALS =
	{ INCLUDED, CANCELLED, OPEN };

	/**
	 * Replaces the deserialized object with the shared constant so == comparisons keep working.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return VALS[ordinal]; // Canonicalize
	}

	/**
	 * The match is exact and case-sensitive; an unknown name or null throws
	 * ClassNotFoundException.
	 */
	public static ReceiptOfGoodsStatus forName( String name ) throws ClassNotFoundException
	{
		for ( int i = 0; i < VALS.length; i++ )
		{
			if ( VALS[i].name.equals( name ) )
			{
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid receipt of goods status: '" + name + "'" );
	}
}
