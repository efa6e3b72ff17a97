/*
 * Module configuration for ILV whose settings come from a document; all of its behaviour is
 * inherited from the default document-based config.
 */
package de.norvovex.modules.ilv;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedILVConfig extends DefaultDocumentBasedModuleConfig implements ILVModuleConfig{

    /**
     * @param document
     */
    public DocumentBasedILVConfig(Document document) {
        super(document);
    }

    
} // DocumentBasedILVConfig
