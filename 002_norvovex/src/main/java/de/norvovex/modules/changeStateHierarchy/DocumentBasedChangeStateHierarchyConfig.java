/*
 * Wraps a document as the change-state hierarchy module's configuration, adding nothing to the
 * inherited document-based behaviour.
 */
package de.norvovex.modules.changeStateHierarchy;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedChangeStateHierarchyConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedChangeStateHierarchyConfig(Document document) {
        super(document);
    }

}
