/*
 * Exports documents into a target datastore through the configured exporters, and lets configured
 * scripts veto or skip each step. For every document, export calls exportDocument. That method
 * fires event 3, builds one target per configured target type with createTarget and copyValues,
 * fires event 1 per target, then hands each kept target to every exporter and fires event 2. For
 * InvoiceHeader and CreditNote documents the linked line documents go through exportDocument too,
 * and the header is then marked and saved. Errors collect in the inherited failureMap, keyed by
 * source document, which export returns.
 */
package de.norvovex.modules.export.gateway;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.modules.export.exporter.Exporter;
import de.norvovex.modules.export.util.ExportUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDatastoreGateway extends BaseGateway {

	/**
	 * Set at the start of each export call and read by getContextFieldValue and performAction, so
	 * it only describes the call in progress.
	 */
	private ExportContext context;

	@Override
	public void init(ExportConfig configDocument) throws ExportException {
		// Runs first because it sets application and the exporter list that the lookup below and
		// every later export rely on.
		super.init(configDocument);
		Datastore ds = application.getDatastore(getExportConfig()
				.getTargetDatastore());
		if (ds == null) {
			throw new ExportException("can not find target datastore:"
					+ getExportConfig().getTargetDatastore());
		}
		if (ds.getConfig().getSupportCheckStructure()) {
			ds.checkStructure(true, true);
		}
	}

	
	@Override
	public synchronized void archive() throws ExportException {
	}

	@Override
	public synchronized Map<Document, List<LocalizeableObject>> export(
			List<Document> documents, ExportContext context, boolean export)
			throws ExportException {
		// A fresh map per call keeps errors of an earlier call out of this result; the method is
		// synchronized because failureMap and context are instance fields shared by all calls.
		failureMap = new HashMap<Document, List<LocalizeableObject>>();
		this.context = context;		
		// Starts every exporter and runs the event 4 script before any document is touched; a
		// failure there throws, and no document is exported.
		startExport();
		for (int i = 0; i < documents.size(); i++) {
			boolean continueExport = true;
			Document document = documents.get(i);

			if (!getExportConfig().getValidTypes().contains(
					new Value(document.getType()))) {
				addError(
						document,
						new LocalizedString("Export",
								"Document type $0 is not supported",
								application.getCaption("Document",
										document.getType())));
				application.log("Cannot export document of type '"
						+ document.getType() + ": ' " + document);
			}

			continueExport = exportDocument(document, export);
			if (continueExport
					&& document.getType().equals("InvoiceHeader")
					|| document.getType().equals("CreditNote")) {
				ValueList collection = null;
				if (document.getType().equals("InvoiceHeader")) {
					collection = document.collectionValue("InvoiceLines");
				} else {
					collection = document.collectionValue("CreditNoteLines");
				}
				// Stops at the first line that fails to load or export, so later lines are not
				// tried and the header is not marked.
				for (int j = 0; continueExport && j < collection.size(); j++) {
					DocumentLink link = collection.get(j).documentLinkValue();
					// Access control is switched off on the link before loading; access and
					// not-found errors are recorded against the header, not the line.
					link.setAccessControl(false);
					try {
						Document line = application.getDocument(link);
						continueExport = exportDocument(line, export);
					} catch (AccessException e) {
						addError(document);
						application.log(e.getMessage());
						continueExport = false;
					} catch (DataNotFoundException e) {
						addError(document);
						application.log(e.getMessage());
						continueExport = false;
					}
				}
				// Only a header whose lines all exported is stamped and saved; a save failure
				// records an error, and the loop carries on with the next document.
				if (continueExport) {
					try {
						markExported(document, export);
					} catch (ApplicationException e) {
						addError(document);
						application.log(e.getMessage());
					} catch (DatastoreException e) {
						addError(document);
						application.log(e.getMessage());
					}
				}
			}
		
		}
		// True tells each exporter that at least one document collected an error.
		finishExport((failureMap != null) && (failureMap.size() > 0));
		return failureMap;
	}

	/**
	 * 
	 * @param document document to export
	 * @param export true export false cancel
	 * @return true if export was ok otherwise false
	 */
	private boolean exportDocument(Document document, boolean export) {
		boolean exportOK = true;
		try {
			// Only result 1 from event 3 leads on to building targets; 2 fails the document, and
			// any other result skips it while still reporting success.
			byte action = performActionForDocument(
					(byte) 3, document, null, export);
			if (action == 1) {

				List<String> targetTypes = getExportConfig().getTargetTypes(
						document.getType());

				// A missing target type list counts as zero types, so nothing is built but the
				// document still counts as exported.
				int tartgetNumber = 0;
				if (targetTypes != null) {
					tartgetNumber = targetTypes.size();
				}

				List<Document> targets = new ArrayList<Document>();

				for (int typeIndex = 0; (typeIndex < tartgetNumber)
						&& exportOK; typeIndex++) {
					String targetType = targetTypes.get(typeIndex);
					if (targetType != null) {
						Document target = createTarget(targetType);
						copyValues(document, target);
						byte action1 = performActionForDocument(
								(byte) 1, document,
								target, export);
						// Result 2 from event 1 stops building further targets; result 3 drops
						// only this target, and any other result keeps it.
						exportOK = (action1 != 2);
						if (action1 != 3) {
							targets.add(target);
						}
					}
				}
				// Exporters form the outer loop, so one exporter receives every target before the
				// next one starts; event 2 must return exactly 1 after each hand-over, or all
				// remaining hand-overs are skipped.
				for (Exporter exp : exporter) {
					for (Document target : targets) {
						if (exportOK) {
							exp.export(target);
							exportOK = performActionForDocument(
									(byte) 2,
									document, target, export) == 1;
						}
					}
				}
			}
			else if (action == 2) {
				exportOK = false;
			}
		} catch (Exception ex) {
			addError(document);
			application.log(ex);
			exportOK = false;
		}
		return exportOK;
	}

	private Document createTarget(String targetType) {
		String targetName = null;
		String targetTemplateType = null;

		// Splits at the first colon: "Invoice:InvoiceTpl" gives name "Invoice" and template
		// "InvoiceTpl", and "a:b:c" gives "a" and "b:c"; without a colon both equal the whole
		// string.
		if (targetType.indexOf(":") != -1) {
			targetName = targetType.substring(0, targetType.indexOf(":"));
			targetTemplateType = targetType.substring(targetType.indexOf(":") + 1);
		}
		else {
			targetName = targetType;
			targetTemplateType = targetType;
		}
		Document target = application.create(
				getExportConfig().getTargetDatastore(), targetTemplateType);
		target.setProperty("TargetName", new Value(targetName));
		return target;
	}

	private void copyValues(Document document, Document target) {
		DateTime now = new DateTime();
		now.round(Calendar.SECOND, true);
		// For each target field a context property of the same name wins; only without one is the
		// field's Source property evaluated against the source document, and fields with neither
		// are left unchanged.
		for (int i = 0; i < target.size(); i++) {
			DocumentField field = target.getField(i);
			Value value = getContextFieldValue(field);
			if (value == null) {
				Value source = target.getProperty(i, "Source");
				if (source != null) {
					String sourceText = source.stringValue();
					value = ExportUtils.getSourceValue(sourceText, document, application);
				}
			}
			if (value != null) {
				target.setValue(i, value);
			}
		}
	}
	
	private Value getContextFieldValue(DocumentField field) {
		Value ret = null;
		if ((field != null) && (context != null) && context.getProperties().containsKey(field.getName())) {
			ret = new Value(context.getProperty(field.getName()));
		}
		return ret;
	}
	
	/**
	 * Start the export. Executes initializeExport script if one is configured
	 * and inits the exporter
	 * 
	 * @throws ExportException
	 */
	protected void startExport() throws ExportException {
		try {
			for (Exporter exp : exporter) {
				exp.startExport();
			}
			// The ExportException thrown for result 2 is itself caught below, logged and wrapped
			// in a further ExportException.
			if (2 == performAction(
					(byte) 4, null, null, true)) {
				throw new ExportException(getDefaultErrorMessage().toString());
			}
		} catch (Exception ex) {
			application.log(ex);
			throw new ExportException(ex);
		}
	}

	/**
	 * Mirrors startExport: exporters finish first, then the event 5 script runs, and result 2 or
	 * any exception surfaces as a wrapped ExportException.
	 */
	protected void finishExport(boolean errorsOccured) throws ExportException {
		try {
			for (Exporter exp : exporter) {
				exp.finishExport(errorsOccured);
			}
			if (2 == performAction(
					(byte) 5, null, null, true)) {
				throw new ExportException(getDefaultErrorMessage().toString());
			}
		} catch (Exception ex) {
			application.log(ex);
			throw new ExportException(ex);
		}
	}

	/**
	 * Turns any script exception into result 2 plus a recorded default error, so callers only need
	 * to compare result codes.
	 */
	private byte performActionForDocument(byte event, Document document,
			Document target, boolean export) {
		byte exportOK = 1;
		try {
			exportOK = performAction(event, document, target, export);
		} catch (Exception ex) {
			exportOK = 2;
			addError(document);
			application.log(ex);
		}
		return exportOK;
	}

	private byte performAction(byte event, Document document, Document target,
			boolean export) throws Exception {
		// Without a script for the event the result is 1, which every caller treats as go-ahead.
		String action = getExportConfig().getScriptNameForAction(event);

		if (action != null) {
			ExportInteraction interaction = new ExportInteraction(event,
					document, target, export, context);
			application.performAction(action, interaction);
			// Result 2 records the script's reasons when it gave any and the default message
			// otherwise; the raw result is returned either way so callers can tell 1, 2 and 3
			// apart.
			boolean exportOK = (interaction.getResult() != 2);
			if (!exportOK) {
				if ((interaction.getResultReasons() != null)
						&& (interaction.getResultReasons().size() > 0)) {
					addError(document, interaction.getResultReasons());
				} else {
					addError(document);
				}
			}
			return interaction.getResult();
		}
		return 1;
	}

}
