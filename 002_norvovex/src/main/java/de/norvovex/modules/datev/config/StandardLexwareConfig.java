/*
 * Answers LexwareConfig queries from a configuration document and returns null whenever the
 * requested field is absent. A prefix is looked up under a key built from "Prefix" plus the
 * document type, so the type Invoice reads the field PrefixInvoice.
 */
package de.norvovex.modules.datev.config;

import com.cyteto.v20.document.Document;

import de.norvovex.modules.datev.LexwareConfig;

public class StandardLexwareConfig implements LexwareConfig {
	
	private Document configDocument;
	
	public StandardLexwareConfig(Document configDocument) {
		this.configDocument = configDocument;
	}
	
	private Document getConfigDoc() {
		return configDocument;
	}
	@Override
	public String getPrefix(String documentType) {
		if ( getConfigDoc().has("Prefix" + documentType)) {
			return getConfigDoc().stringValue("Prefix" + documentType); 
		}
		return null;
	}
	@Override
	public String getPrivateVehicle() {
		if (getConfigDoc().has("Privatfahrzeug")) {
			return getConfigDoc().stringValue("Privatfahrzeug");
		}
		return null;
	}
}
