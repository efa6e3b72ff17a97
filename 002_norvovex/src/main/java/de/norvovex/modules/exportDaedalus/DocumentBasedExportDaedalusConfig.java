/*
 * Gives typed access to the export module's configuration document: the export directory comes
 * back as a string and the active company codes as a value list. Each is read by its key from the
 * document held by the base class.
 */
package de.norvovex.modules.exportDaedalus;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

/**
 * Class DocumentBasedExportDaedalusConfig
 */
public class DocumentBasedExportDaedalusConfig extends DefaultDocumentBasedModuleConfig {

	/**
	 * @see com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig#DefaultDocumentBasedModuleConfig(Document)
	 */
	public DocumentBasedExportDaedalusConfig( Document document ) {

		super( document );

	}

	/**
	 * Get export directory
	 *
	 * @return Export directory
	 */
	public String getExportDirectory() {

		return document.stringValue( "ExportDirectory" );

	}

	public ValueList getActiveCompanyCodes() {
		return document.collectionValue("ActiveCompanyCodes");
	}
}
