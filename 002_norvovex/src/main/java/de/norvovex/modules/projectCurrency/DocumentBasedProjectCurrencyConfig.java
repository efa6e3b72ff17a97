/*
 * Wraps a configuration document as the project currency module's config, handing it unchanged to
 * the default document-based config base.
 */
package de.norvovex.modules.projectCurrency;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedProjectCurrencyConfig
        extends DefaultDocumentBasedModuleConfig {
    
    public DocumentBasedProjectCurrencyConfig( Document config ) {
        super( config );
    }
    
}
