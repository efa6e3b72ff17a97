package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

/**
 * For complex or flow-specific processing related to Offer documents. The project, employee,
 * customer, tax and date handling is that of every header (CreditNoteHeader); the lines are the
 * OfferLines.
 */
public class OfferHeader extends CreditNoteHeader {

    public OfferHeader( Document bobData ) {
        super( bobData );
    }

    /**
     * Lines that fail to load are logged and skipped; access control is off on each line link.
     */
    @Override
    public CollectionDocument getLines() {
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, false );
        ValueList allLines = bobData.collectionValue( "OfferLines" );
        for ( int i=0; i<allLines.size(); i++ ) {
            DocumentLink link = allLines.get(i).documentLinkValue();
            link.setAccessControl( false );
            try {
                lines.addDocument( application.getDocument( link ) );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return lines;
    }

}
