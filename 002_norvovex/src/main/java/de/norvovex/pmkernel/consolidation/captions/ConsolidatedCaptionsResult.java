/*
 * Result that stores each given document's display name as its caption in a shared document pool,
 * keyed by the document's client id, the fixed language and the document's own link. It keeps no
 * other state, so finish has nothing to do.
 */
package de.norvovex.pmkernel.consolidation.captions;

import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.document.Document;

public class ConsolidatedCaptionsResult extends AbstractResult {

    protected DocumentPool documentPool;
    protected String language;


    public ConsolidatedCaptionsResult( DocumentPool documentPool,
                                       String language ) {
        this.documentPool = documentPool;
        this.language = language;
    }


    public boolean iterate( Document document,
                            boolean useAccessControl ) {

        documentPool.putCaption( document.getClientId(),
                                 language,
                                 document.createDocumentLink(),
                                 document.getDisplayName( false ) );

        return true;

    }


    public void finish() {
    }

}
