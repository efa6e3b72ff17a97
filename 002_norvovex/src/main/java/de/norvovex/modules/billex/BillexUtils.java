/*
 * Runs a document through one or more configured Billex exports and reports the documents that
 * failed, with their messages. Each single-type method builds a one-document selection, loads that
 * export type's config document, creates a new BillexModule from it and calls export. The
 * multi-type methods split a comma-separated list of types, call the single-type method for each
 * type and collect the messages into a log that is shown in the view. The variant without a test
 * flag also stamps a period string and a running ID on the document before exporting, and puts
 * back the previous values if the export fails.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.util.ExportUtils;
import de.norvovex.project.CreditNote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class BillexUtils {

  
    /**
     * Export document to Billex Gateway.
     */
    public static Map<Document, List<LocalizeableObject>> exportToBillex 
        (Document document, 
         boolean cancel, 
         String exportType) {
    	
    	// The cast selects the ExportContext overload; a bare null would be ambiguous with the
    	// overload that takes a View.
    	return exportToBillex(document, cancel, exportType, (ExportContext)null);
    }

	/**
	 * Export document to Billex Gateway.
	 */
	public static Map<Document, List<LocalizeableObject>> exportToBillex(Document document, boolean cancel,
			String exportType, ExportContext context) {
		// Returns the failed documents with their messages, or null when no export ran; a gateway
		// error counts the document as failed.
		Application application = document.getApplication();
		Map<Document, List<LocalizeableObject>> failedInvoices = null;
		// Copies of the prior values, taken only when the document has both fields, so that a
		// failed export can write them back.
		Value dfse_old = null;
		Value idfse_old = null;
		boolean exportFailed = false;

		if (document.hasValue("DateForSageExport") && document.hasValue("IDForSageExport")) {
			dfse_old = new Value(document.getValue("DateForSageExport"));
			idfse_old = new Value(document.getValue("IDForSageExport"));

			DateTime date = null;
			String dateString;
			Document invoice = document;
			String docType = document.getType();
			// For a credit note, the accounting period is read from the invoice that
			// CreditNote.getInvoice returns.
			if (docType.equals("CreditNote")) {
				invoice = CreditNote.getInvoice(document);
			}
			if (invoice.hasValue("FibuPeriod")) {
				date = invoice.dateValue("FibuPeriod");
			}
			// Without a FibuPeriod date nothing is assigned here, but the document is still saved
			// below.
			if (date != null) {
				dateString = new SimpleDateFormat("yyyyMM").format(date.getTime());
				document.setValue("DateForSageExport", new Value(dateString));
				// The next ID is one above the largest normal or cancel ID across invoice headers
				// and credit notes; for example, maxima of 12 and 15 give 16. A cancel export
				// writes IDForSageExportCancel and leaves IDForSageExport unchanged.
				int id1 = getMaxId("InvoiceHeader", dateString, application);
				int id2 = getMaxId("CreditNote", dateString, application);
				int id = (id1 > id2) ? id1 : id2;
				id++;
				if (!cancel) {
					document.setValue("IDForSageExport", new Value(id));
				} else {
					document.setValue("IDForSageExportCancel", new Value(id));
				}
			}
			// A failed save is only logged, and the export still runs.
			try {
				document.save(true, false);
			} catch (Exception e) {
				application.log(e);
			}
		}

		try {
			
                // When the caller passes no context, each call makes its own, so different export
                // types do not share one in that case.
                if (context == null) {
                    context = new ExportContext();
                }		

                
                BillexGuiSelection exp = new BillexGuiSelectionImpl(document,
					cancel, context);

			// With a null exportType no export runs and null is returned.
			if (exportType != null) {

                Document configDocument
                    = ExportUtils.getExportConfigDocument(
                        application, 
                        exportType,
                        "Billex");

                // A new module is made for each call and reads its gateway class from this export
                // type's config, so each type can use a different gateway.
                BillexModule module = new BillexModule(application, 
					new DocumentBasedBillexConfig(configDocument));
				try {
					module.export(exp);
				} catch (BillexException e) {
					application.log(e);
					exportFailed = true;
				}
				failedInvoices = module.getFailedDocuments();
				// If the gateway threw but reported no failures, the document is added with an
				// empty message list so callers still see a failure; the multi-type callers then
				// return false without logging any message.
				if (exportFailed && (failedInvoices == null || failedInvoices.isEmpty())) {
					failedInvoices = new HashMap<Document, List<LocalizeableObject>>();
					failedInvoices.put(document, new ArrayList<LocalizeableObject>());
				}
				
				/* Failed => reset ID */
				if (failedInvoices != null && failedInvoices.size() > 0 && 
				    document.hasValue("DateForSageExport") && 
				    document.hasValue("IDForSageExport")) {
					document.setValue("DateForSageExport", dfse_old);
					document.setValue("IDForSageExport", idfse_old);
					document.save(true, false);
				}
			}
		} catch (DatastoreException e) {
			application.log(e);
		} catch (ApplicationException e) {
			application.log(e);
		}

		return failedInvoices;
	}

    /**
     * Export document to Billex Gateways.
     */
    public static boolean exportToBillex 
        (Document document, 
         boolean                   cancel, 
         String                    exportTypes,
         View                      view) {
    	
    	// Passes a null context, so the single-type method creates a new context for each export
    	// type.
    	return exportToBillex(document, cancel, exportTypes, view, null);
    }
    
    
    /**
     * Export document to Billex Gateways.
     */
    public static boolean exportToBillex 
        (Document document, 
         boolean                   cancel, 
         String                    exportTypes,
         View                      view,
         ExportContext context) {
	    
        boolean ret = true;
        
        // Export to billex
        Application application = document.getApplication();
    		
    	// For example, "A, B" runs A and then B, each trimmed; a type that reports failures ends
    	// the loop, so later types are never tried.
    	StringTokenizer billexExports = new StringTokenizer(exportTypes, ",");
    	String exportType; 
    	
		MemoryLog log = new MemoryLog(application);
		
    	while (ret && billexExports.hasMoreTokens()) {
    		
    		exportType = billexExports.nextToken().trim();
    		
    		// A non-null context passed in is the same object for every type in the list.
    		Map<Document, List<LocalizeableObject>> failedInvoices
    			= BillexUtils.exportToBillex(document, cancel, exportType, context);
            if(failedInvoices != null && failedInvoices.size() > 0) {

                ret = false;

                // Every message of every failed document is logged at ERROR level in the memory
                // log.
                for(List<LocalizeableObject> docs : failedInvoices.values()) {
                    for(LocalizeableObject message : docs) {
                        log.log(LogLevel.ERROR, message);
                    }
                }
            }
    	}
    		
        // showLog is called whether or not anything was logged.
        if (view != null) {
            view.showLog(log, false);
        }
        
        return ret;

    }
    
    
    /**
     * Export document to Billex Gateways.
     * @param test if true, the export is marked as a test export
     */
    public static boolean exportToBillex (
        Document document, 
        boolean cancel, 
        String exportTypes,
        View view,
        ExportContext context,
        boolean test) {
	    
        // Same loop as the overload without a test flag, but each type runs through the
        // single-type method that sets Test_Export and assigns no Sage export date or ID.
        boolean ret = true;
        
        // Export to billex
        Application application = document.getApplication();
    		
    	StringTokenizer billexExports = new StringTokenizer(exportTypes, ",");
    	String exportType; 
    	
		MemoryLog log = new MemoryLog(application);
		
    	while (ret && billexExports.hasMoreTokens()) {
    		
    		exportType = billexExports.nextToken().trim();
    		
    		Map<Document, List<LocalizeableObject>> failedInvoices
    			= BillexUtils.exportToBillex(document, cancel, exportType, 
    			                             context, test);
            if(failedInvoices != null && failedInvoices.size() > 0) {

                ret = false;

                for(List<LocalizeableObject> docs : failedInvoices.values()) {
                    for(LocalizeableObject message : docs) {
                        log.log(LogLevel.ERROR, message);
                    }
                }
            }
    	}
    		
        if (view != null) {
            view.showLog(log, false);
        }
        
        return ret;

    }

	
	/**
     * Export document to Billex Gateway.
     */
	public static Map<Document, List<LocalizeableObject>> exportToBillex(
	    Document document, boolean cancel,
		  String exportType, ExportContext context, 
		  boolean test) {
	    
		Application application = document.getApplication();
		Map<Document, List<LocalizeableObject>> failedInvoices = null;
		boolean exportFailed = false;
		
		try {
			
			// The document is saved before the export and again after it, whether or not the
			// export failed.
			document.save(true, false);
			if (context == null) {
                context = new ExportContext();
            }
			BillexGuiSelection exp = new BillexGuiSelectionImpl(document,
					cancel, context);
			
			// The flag is set on the caller's context when one is given, so it remains on that
			// object after the call.
			exp.getContext().setProperty ("Test_Export", 
			    new Value(test));

			if (exportType != null) {

				Document configDocument = ExportUtils
						.getExportConfigDocument(application, exportType,
								"Billex");

				BillexModule module = new BillexModule(application,
						new DocumentBasedBillexConfig(configDocument));
				try {
					module.export(exp);
				} catch (BillexException e) {
					application.log(e);
					exportFailed = true;
				}
				failedInvoices = module.getFailedDocuments();
				// A gateway error with no reported failures still marks the document as failed,
				// with an empty message list.
				if (exportFailed && (failedInvoices == null || failedInvoices.isEmpty())) {
					failedInvoices = new HashMap<Document, List<LocalizeableObject>>();
					failedInvoices.put(document, new ArrayList<LocalizeableObject>());
				}
				document.save(true, false);
			}
		} catch (DatastoreException e) {
			application.log(e);
		} catch (ApplicationException e) {
			application.log(e);
		}

		return failedInvoices;
	}

	/**
	 * Queries docType sorted on fieldName with the result limited to one document, and returns
	 * that document's value, or 0 when there is no hit or the field is null.
	 */
	private static int getMaxIdForField(String docType, String dateString,
			Application application, String fieldName) {
		Query q = new Query();
		q.setType(docType);
		q.setSpecialProperty("MaxResultSize", new Value(1));

		Sorting sorting = new Sorting();
		sorting.sort(fieldName, false);
		q.setSorting(sorting);
		CollectionDocument result = application.perform(q);

		int id = 0;
		if (result.getDocumentCount() == 1) {
			Document tmpDoc = result.getDocument(0);
			if (!tmpDoc.getValue(fieldName).isNull())
				id = tmpDoc.intValue(fieldName);
		}
		return id;
	}

	/**
	 * Returns the larger of the normal and cancel ID, so the next number is counted above both
	 * series; for example, 7 and 9 give 9.
	 */
	private static int getMaxId(String docType, String dateString,
			Application application) {
		int id = getMaxIdForField(docType, dateString, application, "IDForSageExport");
		int idCancel = getMaxIdForField(docType, dateString, application, "IDForSageExportCancel");
		return (id > idCancel) ? id : idCancel;
	}
}
