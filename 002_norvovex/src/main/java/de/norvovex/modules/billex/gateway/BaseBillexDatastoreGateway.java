/*
 * Exports selected billing documents by turning each one into target documents in a configured
 * datastore and handing those to every configured exporter. init reads "Source=Target" entries
 * from the Target config field into typeTargetMap. export runs one pass for documents selected for
 * export and one for cancellation; both passes share failureMap and context. Each pass is
 * bracketed by startExport and finishExport, which drive the exporters and the script actions for
 * events 4 and 5, while exportDocument fires events 3, 1 and 2 per document. For invoice headers,
 * the linked line documents are exported too, and the header is stamped and saved only if every
 * line succeeded.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportInteraction;
import de.norvovex.modules.export.exporter.Exporter;
import de.norvovex.modules.export.util.ExportUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseBillexDatastoreGateway extends BaseBillexGateway {

	/**
	 * Holds the target entries for each source document type, in config order; one source type can
	 * have several entries, and an entry may be "Name:TemplateType" (see createTarget).
	 */
	private Map<String,List<String>> typeTargetMap;
	// stores the parameters to an instance variable
	private ExportContext context;
	
	/*
	 * (non-Javadoc)
	 * @see de.norvovex.modules.billex.gateway.BaseBillexGateway#init(de.norvovex.modules.billex.BillexModule, com.cyteto.v20.document.Document)
	 */
	public void init( BillexModule billexModule, Document configDocument ) throws BillexException {
		// Runs first because it sets application and configDocument, which are used below, and
		// also builds the exporters and reads the action names.
		super.init( billexModule, configDocument );

		// upgrade datastore if necessary
		application.getDatastore(
			configDocument.stringValue( "TargetDatastore" )).checkStructure( true, true );

		// map all target document types
		typeTargetMap = new HashMap<String,List<String>>();
		// Each entry is split at its first '=', so "InvoiceHeader=ExpInvoice" maps InvoiceHeader
		// to ExpInvoice, and a repeated source type appends another target. An entry without '='
		// makes indexOf return -1, substring throws, and the entry is only logged. A missing
		// collection skips the loop.
		ValueList collection = configDocument.collectionValue( "Target" );
		for (int i = 0; collection != null && i < collection.size(); i++) {
			String mapping = collection.get( i ).stringValue();
			try {
				String from = mapping.substring( 0, mapping.indexOf( '=' ) );
				String to = mapping.substring( mapping.indexOf( '=' ) + 1 );
				if ( !typeTargetMap.containsKey( from )) {
					List<String> list = new ArrayList<String>();
					list.add( to );
					typeTargetMap.put( from, list );
				} else
					((ArrayList<String>)typeTargetMap.get( from )).add( to );
				
			} catch (StringIndexOutOfBoundsException ex) {
				application.log( "Error in configuration for module 'Billex'. Invalid mapping '" + mapping + 
					"'. int field Target. Correct syntax is:" +
					" 'DocumentType=TargetDocumentType'." );
			}
		}
	}
	
	public synchronized void archive() throws BillexException {}
	
	/**
	 * Resets failureMap and stores the selection's context, both instance fields read by the
	 * helpers; synchronized so concurrent runs cannot mix them. The export pass (true) runs before
	 * the cancellation pass (false), and the returned map holds failures from both.
	 */
	public synchronized Map<Document,List<LocalizeableObject>> export( BillexGuiSelection billexGuiSelection ) throws BillexException {
		failureMap = new HashMap<Document,List<LocalizeableObject>>();
		context = billexGuiSelection.getContext();
		export( billexGuiSelection.getSelectedForExport(), true );
		export( billexGuiSelection.getSelectedForStorno(), false );
		return failureMap;
	}

	/**
	 * @param documents
	 * @param export 
	 * @throws BillexException 
	 */
	private void export(List<Document> documents, boolean export) throws BillexException {
				
		// Throws BillexException if an exporter fails to start or the before-export action returns
		// 2; this ends the pass, and from the public export it also skips the cancellation pass.
		startExport();
		for (int i = 0; i < documents.size(); i++) {
			boolean continueExport = true;
			Document document = documents.get(i);

			if (!getValidTypes().contains(new Value(document.getType()))) {
				addError(document, new LocalizedString("Billex",
						"Document type $0 is not supported", application
								.getCaption("Document", document.getType())));
				application.log("Cannot export document of type '" + document.getType() + ": ' " + document);
			}	
			
			// False means an action stopped the document or an exception occurred; the flag then
			// stops line processing and prevents markExported.
			continueExport = exportDocument( document, export );

			if (continueExport && document.getType().equals("InvoiceHeader")
				|| document.getType().equals("CreditNote")) {
				ValueList collection = null;

				// Invoice headers take their lines from InvoiceLines; the other type takes them
				// from CreditNoteLines.
				if ( document.getType().equals("InvoiceHeader") )
					collection = document.collectionValue("InvoiceLines");
				else
					collection = document.collectionValue("CreditNoteLines");
				
				// Stops at the first line whose export fails, so the remaining lines are not
				// processed.
				for (int j = 0; continueExport && j < collection.size(); j++) {
					DocumentLink link = collection.get(j)
							.documentLinkValue();
					link.setAccessControl(false);
					// A line that cannot be read records the failure against the header, not the
					// line, and stops further lines.
					try {
						Document line = application.getDocument(link);
						continueExport = exportDocument( line, export );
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
				// Writes BillexExportDate or BillexCancelDate and saves; a save failure only
				// records an error and does not stop the pass.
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
		// failureMap is shared by both passes, so in the cancellation pass this flag also reflects
		// failures from the export pass.
		finishExport(failureMap != null && failureMap.size() > 0);
	}

	
	/**
	 * Returns whether export may continue. Event 3 result 1 exports the document, 2 returns false,
	 * and any other result skips the document but returns true. All target documents are built
	 * first and only then handed to the exporters.
	 */
	private boolean exportDocument( Document document, boolean export ) {
		boolean exportOK = true;
		try {
			// event 3: after load
			byte action = 
				performActionForDocument( actionAfterLoad, (byte) 3, document, null, export );

			if ( action == 1 ) { // was not stopped
				// -- export main document --
				List<String> l = typeTargetMap.get( document.getType() );
				// A type with no mapping yields 0 targets, so nothing is exported and true is
				// returned.
				int tartgetNumber = 0;
				if ( l != null )
					tartgetNumber = l.size();
				List<Document> targets = new ArrayList<Document>();
					
				// first create all export documents
				for (int typeIndex =0; typeIndex < tartgetNumber && exportOK; typeIndex++) {
					String targetType = l.get(typeIndex);
					if ( targetType != null ) {
						Document target = createTarget(targetType);

						copyValues(document,target);

						// event 1: before save
						byte action1 = 
							performActionForDocument( actionBeforeSave, (byte) 1, document, target, export );
	
						// result 2 stops the export
						exportOK = (action1 != 2);

						// add document to list unless the action asked to skip it (result 3)
						if ( action1 != 3 )
							targets.add(target);
					}
				}
				// export all documents
				for ( Exporter exp: exporter ) {
					// Exporters form the outer loop, so each exporter receives every target before
					// the next one starts. After-save runs per exporter and target, and any result
					// other than 1 blocks all remaining exports of this document.
					for ( Document target: targets) {
						if ( exportOK ) {
							exp.export( target );
							// no AfterSave if export fails; event 2: after save
							exportOK = (performActionForDocument( actionAfterSave, (byte) 2, document, target, export ) == 1);
		
						}
					}
				}
			} else if ( action == 2 ) // was stopped
				exportOK = false;
			
		} catch (Exception ex) {
			// Any exception records a generic error against the source document and returns false.
			addError(document);
			application.log( ex );
			exportOK = false;
		}
		
		return exportOK;
	}
	
	/**
	 * Splits at the first colon: "Sales:ExpInvoice" creates a document from template ExpInvoice in
	 * TargetDatastore with property TargetName = Sales. Without a colon, the whole entry serves as
	 * both name and template.
	 */
	private Document createTarget(String targetType) {
		String targetName = null;
		String targetTemplateType = null;

		// check for names with :
		if (targetType.indexOf(":") != -1) {
			targetName = targetType.substring(0, targetType.indexOf(':'));
			targetTemplateType = targetType
					.substring(targetType.indexOf(':') + 1);
		} else {
			targetName = targetType;
			targetTemplateType = targetType;
		}

		Document target = application.create(configDocument
				.stringValue("TargetDatastore"), targetTemplateType);
		target.setProperty("TargetName", new Value(targetName));
		return target;
	}

	/**
	 * The target's fields act as definitions. A context property with the field's name wins;
	 * otherwise the field's "Source" property is resolved against the source document through
	 * ExportUtils. Fields with neither keep their current value.
	 */
	private void copyValues( Document document, Document target ) {
		DateTime now = new DateTime();
		now.round(Calendar.SECOND, true);

		// read fields of target document as definitions for the exporter
		for ( int i = 0; i < target.size(); i++ ) {
			DocumentField field = target.getField( i );
			// context has priority over values from the document
			Value value = getContextFieldValue( field );
			if ( value == null ) {
				Value source = target.getProperty( i, "Source" );
				if ( source != null ) {
					String sourceText = source.stringValue();
					value = ExportUtils.getSourceValue( sourceText, document, application );
				}
			}
			if ( value != null )
				target.setValue(i, value);
		}
	}

	
	/**
	 * Returns null when there is no field, no context, or no context property with the field's
	 * name.
	 */
	private Value getContextFieldValue( DocumentField field ) {
		Value ret = null;
		if ( field != null && 
				context != null && context.getProperty( field.getName() ) != null ) {
			ret = new Value( context.getProperty( field.getName() ));
		}
		return ret;
	}

	/**
	 * @throws BillexException 
	 */
	protected void startExport() throws BillexException {
		// Exporters start before the event 4 action runs. Any exception, including the one raised
		// for result 2, is logged and rethrown wrapped in a new BillexException.
		try {
			for (Exporter exp : exporter) {
				exp.startExport();
			}
			// event 4: before export; result 2 stops the export
			if (2 == performAction(actionBeforeExport, (byte) 4, null, null, true))
				throw new BillexException(getDefaultErrorMessage().toString());
		} catch (Exception ex) {
			application.log(ex);
			throw new BillexException( ex );
		}
	}

	/**
	 * @throws BillexException 
	 */
	protected void finishExport(boolean errorsOccured) throws BillexException {
		// Exporters finish before the event 5 action runs; errors are handled the same way as in
		// startExport.
		try {
			for (Exporter exp : exporter) {
				exp.finishExport(errorsOccured);
			}
			// event 5: after export; result 2 stops the export
			if (2 == performAction(actionAfterExport, (byte) 5, null, null, true))
				throw new BillexException(getDefaultErrorMessage().toString());
		} catch (Exception ex) {
			application.log(ex);
			throw new BillexException( ex );
		}
	}
	
	/**
	 * An exception from the action becomes result 2 plus a generic error for the main document, so
	 * callers treat it as a stop.
	 */
	private byte performActionForDocument( String action, byte event, Document main,
			Document target, boolean export ) {
		byte exportOK = 1;
		try {
			exportOK = performAction(action, event, main, target, export);
		} catch (Exception ex) {
			exportOK = 2;
			addError(main);
			application.log(ex);
		}
		return exportOK;
	}

	/**
	 * @param fct
	 * @param event
	 * @param target
	 * @param source
	 * @return
	 * @throws Exception
	 */
	private byte performAction(String fct, byte event, Document source, Document target, boolean export ) throws Exception {
		// With no action configured for the event, the result is 1 (continue). Otherwise the
		// action receives an ExportInteraction carrying the event, documents, export flag and
		// context, and sets the result on it. On result 2, the reasons it gave, or the default
		// message, are recorded against the source.
		if (fct != null) {
			ExportInteraction interaction = new ExportInteraction( event, source, target, export, context );
			application.performAction(fct, interaction);
			boolean exportOK = (interaction.getResult() != 2);
			
			if ( ! exportOK ) {
				if ( interaction.getResultReasons() != null && interaction.getResultReasons().size() > 0)
					addError(source, interaction.getResultReasons());
				else
					addError(source);
			}
			
			// Returns the raw result, so callers can tell 3 (skip) apart from 1.
			return interaction.getResult();
		}
		return 1;
	}
}
