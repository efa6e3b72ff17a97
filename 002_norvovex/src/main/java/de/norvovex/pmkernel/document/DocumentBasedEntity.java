package de.norvovex.pmkernel.document;

import com.cyteto.v20.document.Document;

/**
 * An entity that wraps a Cyteto document; getDocument gives that document.
 */
public interface DocumentBasedEntity {

    public Document getDocument ();

}
