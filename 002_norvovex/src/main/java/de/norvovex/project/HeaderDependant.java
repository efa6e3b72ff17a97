package de.norvovex.project;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

/**
 * A line document that belongs to a header and takes over its access rights.
 */
public interface HeaderDependant {

    public Header getHeader();

    public Project getProject();

    public Document getDocument();

    /**
     * Copies the header's access rights onto the line; save decides whether a changed line is
     * stored.
     */
    public void adoptHeaderRights( boolean save ) throws DatastoreException, ApplicationException;

}
