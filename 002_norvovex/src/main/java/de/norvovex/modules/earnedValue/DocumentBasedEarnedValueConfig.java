/*
 * Document-backed module configuration that adds nothing of its own; the constructor hands the
 * document straight to its superclass.
 */
package de.norvovex.modules.earnedValue;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedEarnedValueConfig
		extends DefaultDocumentBasedModuleConfig {

	
	
	public DocumentBasedEarnedValueConfig( Document document ) {
		
		super( document );
		
	}
	
	
}
