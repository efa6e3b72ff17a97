/*
 * Document-backed configuration for the ticket import module; it passes the document to
 * DefaultDocumentBasedModuleConfig and adds nothing.
 */
package de.norvovex.modules.ticketImport;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedTicketImportConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedTicketImportConfig( Document document ) {
        super( document );
    }

}
