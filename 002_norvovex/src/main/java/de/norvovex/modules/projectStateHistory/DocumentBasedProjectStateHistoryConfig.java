/*
 * Wraps a configuration document as the project state history config, passing it to the
 * document-based base while also typing it as that module's config.
 */
package de.norvovex.modules.projectStateHistory;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedProjectStateHistoryConfig
        extends DefaultDocumentBasedModuleConfig
        implements ProjectStateHistoryModuleConfig {
    
    public DocumentBasedProjectStateHistoryConfig( Document config ) {
        super( config );
    }

}
