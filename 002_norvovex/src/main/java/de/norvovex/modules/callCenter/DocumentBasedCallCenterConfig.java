/*
 * Configuration of the call center module, backed by a document; it adds nothing to the default
 * document-based module config and simply hands the document to its constructor.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

//-----------------------------------------------------------------------------
// DocumentBasedCallCenterConfig
//-----------------------------------------------------------------------------

public class DocumentBasedCallCenterConfig extends DefaultDocumentBasedModuleConfig {
	
	

    public DocumentBasedCallCenterConfig(Document document) {
    	super(document);
    }
	
}
