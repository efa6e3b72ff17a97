/*
 * Fixed set of delivery note states as shared instances, ordered by creation through an ordinal
 * counter, resolvable by name and kept unique across serialization.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The status of a delivery note
 */
public class DeliveryNoteStatus implements Comparable, Serializable {
	
	private final
	String
		name;

	/**
	 * Declared above the constants, so it is already zero when they are created.
	 */
	private
	static
	int
		nextOrdinal = 0;
		
	/**
	 * Taken from the counter as each constant is created, so declaration order defines compareTo
	 * order: BILLED is 0, NO_DELIVERYNOTE is 3.
	 */
	private final int ordinal = nextOrdinal++;
	
	private DeliveryNoteStatus (String name) {
		
		this.name = name;
		
	}
	
	public String getName () {
		return name;
	}
	
	public String toString () {
		return getName ();
	}
	
	public String toString (Translator translator) {
		return translator.getCaption ("Value.DeliveryNoteStatus", getName ());
	}
	
	/**
	 * Negative when this status was declared earlier; a non-status argument causes a
	 * ClassCastException.
	 */
	public int compareTo (Object o) {
		return ordinal - ((DeliveryNoteStatus) o).ordinal;
	}
	
	public static final DeliveryNoteStatus BILLED = new DeliveryNoteStatus ("Billed");
	public static final DeliveryNoteStatus SIGNED = new DeliveryNoteStatus ("Signed");
	public static final DeliveryNoteStatus CANCELLED = new DeliveryNoteStatus ("Cancelled");
	public static final DeliveryNoteStatus NO_DELIVERYNOTE = new DeliveryNoteStatus ("No Delivery Note");
	
	/**
	 * Replaces a deserialized copy with the shared constant of the same ordinal, so comparing by
	 * identity with the constants keeps working.
	 */
	private Object readResolve () throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	// indexed by ordinal, so the order must match the order of creation
	private static final DeliveryNoteStatus[] VALS = {
		BILLED,
		SIGNED,
		CANCELLED,
		NO_DELIVERYNOTE
	};
	
	/**
	 * Matches names exactly and case-sensitively; an unknown name raises ClassNotFoundException
	 * instead of returning null.
	 */
	public static DeliveryNoteStatus forName (String name) 
			throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			if (VALS[i].name.equals (name)) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException (
			"Invalid delivery note status status: '" + name + "'"
		);
	}
	
}
