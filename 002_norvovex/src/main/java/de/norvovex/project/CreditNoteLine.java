/*
 * Binds a credit-note line document and resolves what lies above it. The header is reached through
 * the CreditNote link and wrapped as CreditNote, and the project through the chain
 * CreditNote.Invoice.Project. Header rights are copied by the shared HeaderUtils routine, with
 * save passed through.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to CreditNoteLine documents. 
 */
public class CreditNoteLine extends ProjectDependantImpl implements HeaderDependant {

    public CreditNoteLine( Document bobData ) {
        super( bobData );
    }	

    /**
     * A CreditNote link that resolves to null returns null; datastore errors are logged and access
     * errors are ignored.
     */
    @Override
    public Header getHeader() {
        Document headerDoc = null;
        try {
            headerDoc = bobData.followLink( "CreditNote", false );
            if ( headerDoc == null ) {
                return null;
            }
        } catch ( AccessException ex ) {
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        return new CreditNote( headerDoc );
    }

    /**
     * Returns null when access along the chain is denied, but a link to a missing document raises
     * a RuntimeException naming the document and the path.
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "CreditNote.Invoice.Project", false,
                    false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData +
            "' via" + " CreditNote.Invoice.Project" );
        }
        return null;
    }

    @Override
    public Document getDocument() {
        return bobData;
    }

    @Override
    public void adoptHeaderRights( boolean save ) throws
    DatastoreException,
    ApplicationException {
        HeaderUtils.adoptHeaderRights( this, save );
    }

}
