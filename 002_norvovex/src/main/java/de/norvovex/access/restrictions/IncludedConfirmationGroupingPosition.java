/*
 * Decides for a confirmation grouping position by following its Confirmation link and applying the
 * header rule to that header document; any exception, such as a broken link, answers false so
 * access is not blocked.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.DocumentType;

public class IncludedConfirmationGroupingPosition extends IncludedConfirmationHeader {

	public IncludedConfirmationGroupingPosition() {
		this( DocumentType.CONFIRMATION_GROUPING_POSITION );
	}
	
	protected IncludedConfirmationGroupingPosition( String documentType ) {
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
