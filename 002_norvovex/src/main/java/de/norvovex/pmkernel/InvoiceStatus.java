package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration of invoice states, with ordinals tied to declaration order and to VALS.
 */
public class InvoiceStatus implements Comparable, Serializable{

	

	// The name of this status. The name is used internally only.
	private final String name;
	
	
	// The ordinal will be initialize with zero and then has an eternal counter to reproduce
	// this ordinal after deserialization
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;
	
	
	/**
	 * Create an InvoiceStatus
	 */
	private InvoiceStatus( String name ) {

		this.name = name;
	}


	/**
	 * The name of this status.
	 */
	public String getName() {
		
		return name;
	}
	

	/**
	 * String representation of this type
	 */
	public String toString() {
		
		return getName();
	}
	
	public String toString(Translator translator)
	{
		return translator.getCaption("Value.InvoiceStatus", getName());
	}
	
	/**
	 * Comparison based on ordinal value.
	 */
	public int compareTo( Object object ) {
		
		return ordinal - ( (InvoiceStatus)object ).ordinal;
	}
	
	
	/*
	 * Static members
	 */
	
	

	public static final InvoiceStatus BILLED = new InvoiceStatus( "Billed" );

	public static final InvoiceStatus CANCELLED = new InvoiceStatus( "Cancelled" );

	public static final InvoiceStatus NO_INVOICE = new InvoiceStatus( "No Invoice" );
	
	public static final InvoiceStatus DELIVERY_NOTE = new InvoiceStatus( "DeliveryNote" );
	
	public static final InvoiceStatus BEING_EDITED = new InvoiceStatus( "Being edited" );
	
	public static final InvoiceStatus AWAITING_CLEARANCE = new InvoiceStatus( "Awaiting clearance" );
	
	public static final InvoiceStatus CLEARED = new InvoiceStatus( "Cleared" );
	
	public static final InvoiceStatus APPLIED_FOR = new InvoiceStatus( "Applied-for" );
	
	/**
	 * Must stay in declaration order so that readResolve returns the matching constant.
	 */
	private static final InvoiceStatus[] VALS = {
		BILLED,
		CANCELLED,
		NO_INVOICE,
		DELIVERY_NOTE,
		BEING_EDITED,
		AWAITING_CLEARANCE,
		CLEARED,
		APPLIED_FOR
		};
	
	
	
	/**
	 * This method is called by the deserialization
	 * process to resolve an deserialized instance with
	 * a real one.
	 */
	private Object readResolve() throws ObjectStreamException {
		
		return VALS[ ordinal ];
	}
	

	/**
	 * Instantiate an invoice status by name.
	 */
	public static InvoiceStatus forName( String name ) throws ClassNotFoundException {
		
		for( int i = 0; i < VALS.length; ++i ) {
			
			if( VALS[ i ].name.equals( name ) ){
				return VALS[ i ];
			}
		}
		
		throw new ClassNotFoundException( "Invalid invoice status: '" + name + "'" );
		
	}
	
	
	/**
	 * Compares against the display names. BILLED, CANCELLED and APPLIED_FOR are not includeable. A
	 * null status throws NullPointerException.
	 */
	public static boolean isIncludeable( String status){
		
		boolean includeable = false;
		
		// Matching is exact and case-sensitive, so "cleared" gives false.
		if ( status.equals( NO_INVOICE.toString() )
				|| status.equals( DELIVERY_NOTE.toString() ) || status.equals( BEING_EDITED.toString() )
				|| status.equals( AWAITING_CLEARANCE.toString() ) || status.equals( CLEARED.toString() ) ) {
			
			includeable = true;
			
		}
		
		return includeable;
	}

	
}
