/*
 * Minimal gateway that passes every document straight to one XMLExporter built in init, so init
 * must run first. It ignores the context and export flag, runs no scripts and returns null instead
 * of an error map; exceptions from the exporter reach the caller.
 */
package de.norvovex.modules.export.gateway;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.exporter.XMLExporter;

import java.util.List;
import java.util.Map;

public class EGeckoGateway implements ExportGateway {
	private XMLExporter exporter;
	private ExportConfig exportConfig;

	@Override
	public void archive() throws ExportException {
	}

	@Override
	public Map<Document, List<LocalizeableObject>> export(List<Document> documents, ExportContext context,
			boolean export) throws ExportException {
		for (Document document : documents) {
			exporter.export(document);
		}
		return null;
	}

	@Override
	public ExportConfig getExportConfig() {
		return exportConfig;
	}

	@Override
	public void init(ExportConfig exportConfig) throws ExportException {
		this.exportConfig = exportConfig;
		exporter = new XMLExporter(exportConfig);
	}

}
