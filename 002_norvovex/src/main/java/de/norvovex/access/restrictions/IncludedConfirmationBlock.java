/*
 * Locks a confirmation block whenever the confirmation header it links to through Confirmation is
 * locked by IncludedConfirmationHeader; a failed link lookup or any other exception gives false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.DocumentType;

public class IncludedConfirmationBlock extends IncludedConfirmationHeader {

	public IncludedConfirmationBlock() {
		this( DocumentType.CONFIRMATION_BLOCK );
	}
	
	protected IncludedConfirmationBlock( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc, AccessContext context ) {
		try {
			Document headerDoc = doc.followLink( "Confirmation", false );
			return super.applies( headerDoc, context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
