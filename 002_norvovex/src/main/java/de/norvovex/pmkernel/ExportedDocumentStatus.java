package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration with the same ordinal scheme as EntityType; declaration order and VALS
 * order must match.
 */
public class ExportedDocumentStatus implements Comparable, Serializable{

	

	// The name of this status. The name is used internally only.
	private final String name;
	
	
	// The ordinal will be initialize with zero and then has an eternal counter to reproduce
	// this ordinal after deserialization
	private static int nextOrdinal = 0;
	/**
	 * No serialVersionUID is declared, so the JVM computes one from the class shape, and
	 * structural changes break existing serialized data.
	 */
	private final int ordinal = nextOrdinal++;
	
	
	/**
	 * Create an ExportedDocumentStatus
	 */
	private ExportedDocumentStatus( String name ) {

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
		// Uses the caption group of InvoiceStatus, so translations are looked up there.
		return translator.getCaption("Value.InvoiceStatus", getName());
	}
	
	/**
	 * Comparison based on ordinal value.
	 */
	public int compareTo( Object object ) {
		
		return ordinal - ( (ExportedDocumentStatus)object ).ordinal;
	}
	
	
	/*
	 * Static members
	 */
	
	

	public static final ExportedDocumentStatus INCLUDED = new ExportedDocumentStatus( "Included" );

	public static final ExportedDocumentStatus CANCELLED = new ExportedDocumentStatus( "Cancelled" );

	public static final ExportedDocumentStatus NOT_INCLUDED = new ExportedDocumentStatus( "Not Included" );
	
	public static final ExportedDocumentStatus PARTIALLY_INCLUDED = new ExportedDocumentStatus( "Partially Included" );

	
	/**
	 * Must list the constants in declaration order so that VALS[ordinal] is the same instance.
	 */
	private static final ExportedDocumentStatus[] VALS = {
		INCLUDED,
		CANCELLED,
		NOT_INCLUDED,
		PARTIALLY_INCLUDED
		};
	
	
	
	/**
	 * This method is called by the deserialization
	 * process to resolve an deserialized instance with
	 * a real one.
	 */
	private Object readResolve() throws ObjectStreamException {
		
		// Keeps deserialized statuses identical to the constants.
		return VALS[ ordinal ];
	}
	

	/**
	 * Instantiate a status by name.
	 */
	public static ExportedDocumentStatus forName( String name ) throws ClassNotFoundException {
		
		// Names contain spaces and must match exactly, including case.
		for( int i = 0; i < VALS.length; ++i ) {
			if( VALS[ i ].name.equals( name ) )
				return VALS[ i ];
		}
		throw new ClassNotFoundException( "Invalid document export status: '" + name + "'" );
	}
	

	
}
