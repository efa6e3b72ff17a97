package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * A configuration of the enter travels module that is based on a {@link Document} object.
 */
public class DocumentBasedEnterTravelsConfig extends DefaultDocumentBasedModuleConfig {

	
	/*=====================================================================
	 * Methods
	 *=====================================================================*/

	/**
	 * Constructs an instance based on a given configuration document.
	 */
	public DocumentBasedEnterTravelsConfig (Document document) {
		// All configuration values are read from the given document by the base class; this class
		// adds no keys of its own.
		super (document);
	}
	
}
