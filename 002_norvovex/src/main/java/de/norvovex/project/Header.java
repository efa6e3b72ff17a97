package de.norvovex.project;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

/**
 * A header document (invoice, offer, credit note ...) that holds lines.
 */
public interface Header {

    /**
     * The line documents belonging to this header.
     */
    public CollectionDocument getLines();

    public Project getProject();

    public Document getDocument();

    /** The header's document, as getDocument. */
    public Document getBobData();

}
