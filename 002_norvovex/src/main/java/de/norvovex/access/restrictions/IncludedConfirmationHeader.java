/*
 * Locks confirmation headers whose ConfirmationStatus counts as billed per ConfirmationUtils or is
 * CANCELLED, outside archiving. The block, grouping position and line restrictions reuse this
 * check on their linked header.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.util.ConfirmationUtils;

public class IncludedConfirmationHeader extends AbstractAccessRestriction {
	
	public IncludedConfirmationHeader() {
		this( "ConfirmationHeader" );
	}
	
	protected IncludedConfirmationHeader( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Included confirmation header" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {


		// Archiving is never restricted, and this also covers every subclass that delegates here.
		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "ConfirmationStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		/**
		 * Billed states are defined by ConfirmationUtils.
		 */
		try {
			// forName runs first, so a status string it cannot resolve throws
			// ClassNotFoundException and yields false before the billed check is consulted.
			ConfirmationStatus status = ConfirmationStatus.forName( statusStr );
			
			return ConfirmationUtils.isBilledState( statusStr ) ||
				   status == ConfirmationStatus.CANCELLED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}

	}

}
