/*
 * Shared base for billing gateways. init reads the config document to build the exporters (CSV,
 * XLS, datastore), a FormatUtils, the list of exportable types, and the script action name for
 * each event. Subclasses use these fields during export and record per-document failures through
 * addError. Errors are only kept once a subclass has created failureMap.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.billex.BillexConstants;
import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.exporter.CVSWriterExporter;
import de.norvovex.modules.export.exporter.DatastoreExporter;
import de.norvovex.modules.export.exporter.Exporter;
import de.norvovex.modules.export.exporter.XlsWriterExporter;
import de.norvovex.modules.export.gateway.FormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Basic/parent class for different gateways.
 * 
 */
abstract class BaseBillexGateway implements BillexGateway, BillexConstants {

	private FormatUtils formatUtils;
	/**
	 *  documents that failed to export, with their errors
	 */
	protected Map<Document, List<LocalizeableObject>> failureMap;
	
	/**
	 * Filled from ExportedTypes; subclasses check each document's type against it before
	 * exporting.
	 */
	private ValueList validTypes;
	/**
	 * Filled in init in the order CSV, XLS, datastore, which is the order subclasses call the
	 * exporters.
	 */
	List<Exporter> exporter = new ArrayList<Exporter>();
	/**
	 * if the export type supports an archive functions, documents to archive are
	 * stored in that map (@see DatastoreBasedGateway).
	 */
	protected DatastoreBasedGateway.ListMap archiveMap;
	protected Application application;
	protected Document configDocument;
	protected String actionAfterLoad;
	protected String actionBeforeExport;
	protected String actionAfterExport;
	protected String actionBeforeSave;
	protected String actionAfterSave;
	protected String actionBeforeArchive;
	protected String actionAfterArchive;
	
	/**
	 *  create exporter based on the setup document
	 * {@inheritDoc}
	 */
	public void init( BillexModule billexModule, Document configDocument ) throws BillexException {
		// Set before the exporters are built, because the getters and subclasses depend on these
		// two fields.
		application = billexModule.getApplication();
		this.configDocument = configDocument;

		try {
			ExportConfig exportConfig = new ExportConfig( configDocument );

			if (configDocument.hasValue("ExportCsv") && configDocument.booleanValue("ExportCsv"))
				exporter.add(new CVSWriterExporter(exportConfig));

			if (configDocument.hasValue("ExportXls") && configDocument.booleanValue("ExportXls"))
				exporter.add(new XlsWriterExporter(exportConfig));

			if (configDocument.hasValue("ExportXml") && configDocument.booleanValue("ExportXml"))
				// no exporter is added for XML
				;
			if (configDocument.hasValue("ExportDatastore") && configDocument.booleanValue("ExportDatastore"))
				exporter.add(new DatastoreExporter(exportConfig));

			formatUtils = new FormatUtils(exportConfig);
		} catch (ExportException ex) {
			throw new BillexException( ex );
		}

		validTypes = new ValueListImpl(configDocument.collectionValue("ExportedTypes"));

		// A null action name means the event has no action; the subclass then treats the event's
		// result as 1.
		actionAfterLoad = getActionName("ActionAfterLoad", configDocument);
		actionBeforeExport = getActionName("ActionBeforeExport", configDocument);
		actionAfterExport = getActionName("ActionAfterExport", configDocument);
		actionBeforeSave = getActionName("ActionBeforeSave", configDocument);
		actionAfterSave = getActionName("ActionAfterSave", configDocument);

		actionBeforeArchive = getActionName("ActionBeforeArchive", configDocument);
		actionAfterArchive = getActionName("ActionAfterArchive", configDocument);
	}

	/**
	 * Returns null if the config is null, the field is absent, or its value is null.
	 */
	private String getActionName(String actionName, Document configDocument) {
		String ret = null;

		if (configDocument != null && configDocument.hasValue(actionName)
				&& !configDocument.getValue(actionName).isNull()) {
			ret = configDocument.stringValue(actionName);
		}

		return ret;
	}

	/**
	 * Stores the export or cancel date in the document and saves it.
	 */
	protected void markExported( Document document, boolean export ) throws ApplicationException, DatastoreException {
		// The export flag selects which date field gets the current time; save(true) then persists
		// the document.
		if ( export )
			document.setValue( "BillexExportDate", new DateTime() );
		else
			document.setValue( "BillexCancelDate", new DateTime() );
		
		document.save( true );
	}
	
	/**
	 *  {@inheritDoc}
	 */
	public Document getConfigDocument() {
		return configDocument;
	}

	public ValueList getValidTypes() {
		return validTypes;
	}

	public void setValidTypes(ValueList validTypes) {
		this.validTypes = validTypes;
	}

	/**
	 * @return the formatUtils
	 */
	public FormatUtils getFormatUtils() {
		return formatUtils;
	}

	/**
	 * @param formatUtils the formatUtils to set
	 */
	public void setFormatUtils(FormatUtils formatUtils) {
		this.formatUtils = formatUtils;
	}

	/**
	 * Records the default localized message, which points to the log.
	 */
	protected void addError(Document document) {
		addError(document, getDefaultErrorMessage());
	}

	protected LocalizedString getDefaultErrorMessage() {
		return new LocalizedString("Billex", "An error has occurred. See log for more details.");
	}
	
	/**
	 * Adds nothing for a null document, a null list or an empty list.
	 */
	protected void addError(Document document, List<LocalizeableObject> errors) {
		if (errors != null && document != null) {
			for (LocalizeableObject error : errors) {
				addError(document, error);
			}
		}
	}

	/**
	 * Does nothing while failureMap is null. The first error for a document creates its list, and
	 * later errors are appended, so one document can collect several messages.
	 */
	protected void addError(Document document, LocalizeableObject error) {
		if (failureMap != null) {
			List<LocalizeableObject> failureList = failureMap.get(document);

			if (failureList == null) {
				failureList = new ArrayList<LocalizeableObject>();
				failureMap.put(document, failureList);
			}

			failureList.add(error);
		}
	}
}
