/*
 * Gives an export run the documents to export, the documents to cancel (storno) and the shared
 * export context.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.document.Document;

import de.norvovex.modules.export.ExportContext;

import java.util.List;

public interface BillexGuiSelection {
	public List<Document> getSelectedForExport();
	public List<Document> getSelectedForStorno();
	public ExportContext getContext();
}
