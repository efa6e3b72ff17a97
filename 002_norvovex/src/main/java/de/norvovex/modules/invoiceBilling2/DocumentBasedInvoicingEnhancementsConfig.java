/*
 * Module configuration read from a configuration document; the document-based superclass does all
 * the work, and this class only adds the InvoicingEnhancementsModuleConfig type.
 */
package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * @see InvoicingEnhancementsModuleConfig
 */
public class DocumentBasedInvoicingEnhancementsConfig
        extends DefaultDocumentBasedModuleConfig
        implements InvoicingEnhancementsModuleConfig {

    public DocumentBasedInvoicingEnhancementsConfig( Document configurationDocument ) {

        super( configurationDocument );
    }
}
