/*
 * Module configuration read from a document; it adds nothing to the inherited default
 * document-based configuration.
 */
package de.norvovex.modules.khk_access;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedKhkConfig 
  extends DefaultDocumentBasedModuleConfig {
    
    
    public DocumentBasedKhkConfig( Document doc ) {
      super( doc );
    }
    
    
}
