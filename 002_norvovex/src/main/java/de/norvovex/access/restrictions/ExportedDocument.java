/*
 * Base restriction that locks a document once its Status resolves to INCLUDED or CANCELLED, unless
 * ResetWriteProtection is set. Subclasses pass their document type and wrap applies to absorb
 * exceptions.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.ExportedDocumentStatus;

/**
 * Basisklasse. Dokument gesperrt, wenn es exportiert/storniert ist.
 */
public class ExportedDocument extends AbstractAccessRestriction {

	protected ExportedDocument( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Exported document" )
		);
	}
	
	public boolean applies( Document doc,
							AccessContext context ) {
		if( doc.has( "Status" ) == false )
			return false;
		String statusStr = doc.stringValue( "Status" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		// Unter gewissen Voraussetzungen darf das Dokument veraendert werden
        
        if( doc.hasValue( "ResetWriteProtection" ) && doc.booleanValue( "ResetWriteProtection" ) ) {
            // A true ResetWriteProtection wins over the status check below, e.g. a CANCELLED
            // document with it set stays writable.
            return	false;
        }
        
		try {
			ExportedDocumentStatus status = ExportedDocumentStatus.forName( statusStr );
			// Any other resolved status yields false, and a status name that forName rejects with
			// ClassNotFoundException also yields false.
			return status == ExportedDocumentStatus.INCLUDED
			|| status == ExportedDocumentStatus.CANCELLED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}
	}

}
