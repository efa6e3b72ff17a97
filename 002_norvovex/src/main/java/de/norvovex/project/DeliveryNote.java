/*
 * Binds a delivery-note document that carries its own Project link. It loads the documents listed
 * in DeliveryNoteLines and resolves the project through that link.
 */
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
 * For complex or flow-specific processing related to DeliveryNote documents. 
 */
public class DeliveryNote extends DirectProjectDependant {

    public DeliveryNote( Document bobData ) {
        super( bobData );
    }

    /**
     * Collects the DeliveryNoteLines documents in list order. Unlike the credit-note lines, each
     * link is loaded with its access control unchanged, and load failures are logged.
     */
    public CollectionDocument getLines(){		 
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, false );
        ValueList allLines = bobData.collectionValue( "DeliveryNoteLines" );
        for ( int i=0; i<allLines.size(); i++ ){  
            DocumentLink link = allLines.get(i).documentLinkValue();
            Document temp = null;
            try {
                temp = application.getDocument( link );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
            lines.addDocument( temp );
        }
        return lines;
    }

    /**
     * Access denial gives null, and a missing project document raises a RuntimeException naming
     * the path.
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "Project", false,
                    false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData +
            "' via" + " Project" );
        }
        return null;
    }

}
