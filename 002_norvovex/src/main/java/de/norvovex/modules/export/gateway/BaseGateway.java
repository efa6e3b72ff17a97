/*
 * Shared base for gateways. init stores the config, takes the application from the config document
 * and builds the exporter list from the config's format flags. The addError variants append
 * localized messages per document to failureMap, and markExported stamps and saves a document.
 * Subclasses must assign failureMap before any errors are recorded.
 */
package de.norvovex.modules.export.gateway;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportConstants;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.exporter.CVSWriterExporter;
import de.norvovex.modules.export.exporter.DatastoreExporter;
import de.norvovex.modules.export.exporter.Exporter;
import de.norvovex.modules.export.exporter.XMLExporter;
import de.norvovex.modules.export.exporter.XlsWriterExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for export gateways
 *
 */
public abstract class BaseGateway implements ExportGateway, ExportConstants {

	/**
	 * Stays null until a subclass assigns it; while it is null, every addError call does nothing.
	 */
	protected Map<Document, List<LocalizeableObject>> failureMap;
	
	/**
	 * Filled in init in a fixed order (CSV, XLS, XML, then datastore), which is the order
	 * subclasses iterate it in; calling init twice adds the exporters again.
	 */
	List<Exporter> exporter;
	protected Application application;
	protected ExportConfig configDocument;

	public BaseGateway() {
		exporter = new ArrayList<Exporter>();
	}
		
	@Override
	public void init(ExportConfig exportConfig) throws ExportException {
		configDocument = exportConfig;
		application = exportConfig.getConfigDocument().getApplication();
		
		if (configDocument.isExportCSV()) {
			exporter.add(new CVSWriterExporter(configDocument));
		}
		if (configDocument.isExportXLS()) {
			exporter.add(new XlsWriterExporter(configDocument));
		}
		if (configDocument.isExportXML()) {
			exporter.add(new XMLExporter(configDocument));
		}
		if (configDocument.isExportDatastore()) {
			exporter.add(new DatastoreExporter(configDocument));
		}
	}
	
	@Override
	public ExportConfig getExportConfig() {
		return configDocument;
	}


    
	/**
	 * Add a system error for the passed document
	 * @param document
	 */
	protected void addError(Document document) {
		addError(document, getDefaultErrorMessage());
	}

	/**
	 * Get the message for a non specific error
	 * 
	 * @return localized string
	 */
	protected LocalizedString getDefaultErrorMessage() {
		return new LocalizedString(
                "Export",				// group name
				"An error has occurred. See log for more details.");
	}

	/**
	 * Add an error to a document
	 * @param document
	 * @param errors
	 */
	protected void addError(Document document, List<LocalizeableObject> errors) {
		// A null document or list is ignored; each message goes through the single-error variant,
		// so several messages for one document end up in one list.
		if (errors != null && document != null) {
			for(LocalizeableObject error : errors) {
				addError(document, error);
			}
		}
	}

	
	/**
	 * Add an error to a document
	 * @param document
	 * @param error
	 */
	protected void addError(Document document, LocalizeableObject error) {
		if (failureMap != null) {
			List<LocalizeableObject> failureList = failureMap.get(document);
			// A document's list is created on its first error, so the map only holds keys for
			// documents that have errors.
			if (failureList == null) {
				failureList = new ArrayList<LocalizeableObject>();
				failureMap.put(document, failureList);
			}
			failureList.add(error);
		}
	}
	
	protected void markExported(Document document, boolean export)	throws ApplicationException, DatastoreException {
		// A date field is stamped only when the document has a value for it, but the document is
		// saved in every case.
		if (export) {
			if (document.hasValue("BillexExportDate")) {
				document.setValue("BillexExportDate", new DateTime());
			}
		}
		else {
			if (document.hasValue("BillexCancelDate")) {
				document.setValue("BillexCancelDate", new DateTime());
			}
		}
		document.save(true);
	}

}
