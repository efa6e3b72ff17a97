/*
 * Module configuration read from a document, with an optional customization string.
 * getCustomization returns null when the field is absent or null, and callers treat that as no
 * customization.
 */
package de.norvovex.modules.timetrackingExporter;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedTimeTrackingExporterConfig extends
		DefaultDocumentBasedModuleConfig {
	
	public DocumentBasedTimeTrackingExporterConfig(Document document) {
		super(document);
	}
	
	private String CUSTOMIZATION = "Customization";
	
	public String getCustomization() {
		String result = null;
		if (document.hasValue(CUSTOMIZATION) && !J.isNull(document.getValue(CUSTOMIZATION)))
			result = document.stringValue(CUSTOMIZATION);
		return result; 
	}

}
