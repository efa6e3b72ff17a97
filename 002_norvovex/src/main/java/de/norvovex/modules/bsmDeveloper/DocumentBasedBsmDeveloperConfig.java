/*
 * Module configuration read from a document; it adds nothing to the default document-based config
 * and only passes the document on.
 */
package de.norvovex.modules.bsmDeveloper;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedBsmDeveloperConfig
extends DefaultDocumentBasedModuleConfig {
    

    public DocumentBasedBsmDeveloperConfig(Document document) {
        super(document);
    }
    
}
