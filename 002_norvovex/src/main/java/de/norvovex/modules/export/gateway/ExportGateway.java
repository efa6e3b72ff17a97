package de.norvovex.modules.export.gateway;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;

import java.util.List;
import java.util.Map;

/**
 * Export interface that abstracts from the technology of the
 * export
 * 
 *
 */
public interface ExportGateway {
	/**
	 * Init the gateway
	 * 
	 */
	void init(ExportConfig exportConfig) throws ExportException;
	
	/**
	 * Export a list of documents
	 * 
	 * @return map of errors with document/message pairs
	 * @throws ExportException 
	 */
	Map<Document, List<LocalizeableObject>> export(
			List<Document> documents, ExportContext context, boolean export) throws ExportException;

	/**
	 * Do some cleaning up
	 * @throws ExportException
	 */
	void archive() throws ExportException;
	
	/**
	 * Get the export config document
	 * @return document
	 */
	ExportConfig getExportConfig();
}
