package de.norvovex.modules.export.exporter;

import com.cyteto.v20.document.Document;

import de.norvovex.modules.export.ExportException;

/**
 * Callers are expected to call startExport, then export per document, then finishExport.
 */
public interface Exporter {

	/**
	 * exports a document to a target destination
	 * @param target
	 * @throws ExportException 
	 */
	public void export(Document target) throws ExportException;
	/**
	 * is called befor the export of documents is startet
	 * @throws ExportException 
	 */
	public void startExport() throws ExportException;
	/**
	 * Is called when all objects are exported
	 * @throws ExportException
	 */
	public void finishExport(boolean errorsOccured) throws ExportException;
}
