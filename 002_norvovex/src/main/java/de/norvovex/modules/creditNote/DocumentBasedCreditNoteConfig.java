/*
 * Wraps a document as the credit note module's configuration, with no settings beyond those
 * inherited.
 */
package de.norvovex.modules.creditNote;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedCreditNoteConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedCreditNoteConfig(final Document document) {
        super(document);
    }

}
