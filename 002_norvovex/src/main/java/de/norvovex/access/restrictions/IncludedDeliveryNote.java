/*
 * Locks delivery notes that are BILLED, CANCELLED or SIGNED, except while archiving;
 * IncludedDeliveryNoteLine applies the same rule to a line's parent note.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.DeliveryNoteStatus;

public class IncludedDeliveryNote extends AbstractAccessRestriction {
	
	public IncludedDeliveryNote() {
		this( "DeliveryNote" );
	}
	
	protected IncludedDeliveryNote( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Billed delivery note" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {

		// Archiving is checked first, so the status is not read at all in that case.
		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "DeliveryNoteStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		try {
			// These three resolved states lock the note; every other resolved status gives false,
			// and a name that forName rejects with ClassNotFoundException also gives false.
			DeliveryNoteStatus status = DeliveryNoteStatus.forName( statusStr );
			return status == DeliveryNoteStatus.BILLED 
				   || status == DeliveryNoteStatus.CANCELLED
				   || status == DeliveryNoteStatus.SIGNED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}

	}

}
