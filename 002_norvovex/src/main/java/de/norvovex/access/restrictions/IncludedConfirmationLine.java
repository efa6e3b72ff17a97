/*
 * Locks a confirmation line when its linked header is locked by the header rule or, outside
 * archiving, carries status NO_CONFIRMATION_BLOCKED.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.ConfirmationStatus;

public class IncludedConfirmationLine extends IncludedConfirmationHeader {
	
	public IncludedConfirmationLine() {
		this( "ConfirmationLine" );
	}
	
	protected IncludedConfirmationLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {

		try {
			Document headerDoc = doc.followLink( "Confirmation", false );
			// Start from the header rule, then also lock lines whose header is
			// NO_CONFIRMATION_BLOCKED; archiving sees them all the same.
			boolean status = super.applies( headerDoc, context );

			// A null header status falls back to the NO_CONFIRMATION string, so the equals call
			// below always has a non-null receiver.
			String statusStr = ConfirmationStatus.NO_CONFIRMATION.toString();
			if( headerDoc.getValue( "ConfirmationStatus" ).isNull() == false ) {
				statusStr = headerDoc.stringValue( "ConfirmationStatus" );
			}
			// Example: header NO_CONFIRMATION_BLOCKED in a normal context gives true whatever the
			// header rule said; during archiving both checks give false.
			if( statusStr.equals( ConfirmationStatus.NO_CONFIRMATION_BLOCKED.toString() ) && !AccessUtils.isArchiving( context ) ) {
				status = true;
			}
			
			return status;
		}
		catch( Exception e ) {
			return false;
		}

	}

}
