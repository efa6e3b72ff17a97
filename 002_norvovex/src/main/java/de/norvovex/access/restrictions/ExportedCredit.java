/*
 * Applies the exported-document lock to Credit documents, turning any exception from the Status
 * check into false so a failure never blocks access.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

/**
 * Gutschriften geliefert?
 */
public class ExportedCredit extends ExportedDocument {

	public ExportedCredit() {
		this( "Credit" );
	}

	protected ExportedCredit( String documentType ) {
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
