/*
 * Locks credit notes whose CreditNoteStatus resolves to INCLUDED or CANCELLED, except while
 * archiving; IncludedCreditNoteLine reuses the check on a line's parent note.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.CreditNoteStatus;

public class IncludedCreditNote extends AbstractAccessRestriction {
	
	public IncludedCreditNote() {
		this( "CreditNote" );
	}
	
	protected IncludedCreditNote( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Included credit note" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {

		// Archiving bypasses the status check, so archived credit notes and their lines are never
		// restricted.
		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "CreditNoteStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		try {
			// A status name that forName rejects with ClassNotFoundException is treated as
			// unlocked, and any other resolved status also gives false.
			CreditNoteStatus status = CreditNoteStatus.forName( statusStr );
			
			return status == CreditNoteStatus.INCLUDED
					 || status == CreditNoteStatus.CANCELLED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}

	}

}
