/*
 * Applies the exported-document lock to Drive documents; any exception raised while reading the
 * status is caught and reported as no restriction.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class ExportedDrive extends ExportedDocument {

	public ExportedDrive() {
		this( "Drive" );
	}

	protected ExportedDrive( String documentType ) {
		super( documentType );
	}
	
	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc, context );
		}
		catch( Exception e ) {
			// never prevent access in case of an exception
			return false;
		}
	}

}
