/*
 * Configuration type for the ProgressTracker module that adds nothing of its own and passes the
 * given config Document straight to DefaultDocumentBasedModuleConfig.
 */
package de.norvovex.modules.progressTracker;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedProgressTrackerConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedProgressTrackerConfig( Document configDocumentProxy ) {
        super( configDocumentProxy );
    }


}
