package de.norvovex.modules.hoai;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * The configuration of the HOAI (fee calculation) module, read from its config document.
 */
public class DocumentBasedHoaiConfig extends DefaultDocumentBasedModuleConfig {

	public DocumentBasedHoaiConfig( Document document ) {

		super( document );

	}

}
