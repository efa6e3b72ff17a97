/*
 * Shared export helpers: they locate export configuration documents, evaluate type-specific source
 * expressions, build output file names, run export types for an invoice header, and show or record
 * results. getSourceValue picks the expression for a document's type through getSourceTextForType,
 * then parses and evaluates it. makeFilename relies on getSourceValue whenever a target sets its
 * name, directory or extension by source. export runs one ExportModule per comma-separated type
 * and merges their failed-document maps, which showFailedExported can display as an error log.
 */
package de.norvovex.modules.export.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.parser.report.ParseException;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.ExportModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ExportUtils {

	 /**
	  * returns the Projectile or Billex export config object defined by name and type.
	  * @param application the Projectile application.
	  * @param exportType the export type consisting of type name and config name,
	  * syntax is exportTypeName[:exportConfigName]. e.g. "Sage_PRO_Import_Item:Default".
	  * @param moduleName name of module: "Projectile" or "Billex".
	  * @return the export config object or null if no export config document found for the
	  * correct module name, export type and export configuration name.
	  */
	 public static Document getExportConfigDocument(Application application, String exportType, String moduleName) {
		 // Splits "type:config". For example, "Items:Default" gives type Items and name Default,
		 // "Items:" gives type Items and a null name, and text without a colon is all type. A null
		 // exportType leaves both null, and the overload below then returns null.
		 String exportTypeName = null;
		 String name = null;
		 if (exportType != null) {
			 int colon = exportType.indexOf(":");
			 if (colon != -1) {
				 exportTypeName = exportType.substring(0, colon);
				 if (colon != exportType.length() - 1) {
					 name = exportType.substring(colon + 1);
				 }
			 } else {
				 exportTypeName = exportType;
			 }
		 }
		 return getExportConfigDocument(application, exportTypeName, name, moduleName);
	 }

	/**
     * This method returns the export config object defined by name and type.
     * @param application The Projectile application.
     * @param exportTypeName The name of the export type, e.g. the name of the "Documenttypes".
     * @param name The ExportConfigName, e.g. the name of the "Exportconfig". Default, if null.
     * @param moduleName Name of module: "Projectile" or "Billex". Billex, if null.
     * @return The export config document or null, if no export config document found for this module, exportTypeName and name.
     */
	public static Document getExportConfigDocument(Application application, String exportTypeName, String name,  String moduleName) {
		Document ret = null;
		String configName = name;
		if (moduleName == null)
			moduleName = "Billex";
		if (exportTypeName != null) {
			ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);

	        // A null or blank name falls back to Default; any other name is trimmed.
	        if (name == null || name.trim().length() < 1) {
	            configName = "Default";
	        } else {
	        	configName = name.trim();
	        }
			// For the Default export type the config document type is the module name alone.
			// Otherwise it is the module name, an underscore and the type; for example, module M
			// with type Items gives M_Items.
			String documentType = ("Default".equals(exportTypeName) ? moduleName : moduleName + "_" + exportTypeName);
			// The client-specific configuration is tried first. The general ConfigDatastore is
			// asked only when that yields null.
			ret = clientsDatastore.getConfigDocument(application.getClientId(), documentType, configName, false);
			if (ret == null) {
				ConfigDatastore configDatastore = application.getComponentOfType(ConfigDatastore.class);
				ret = configDatastore.getConfigDocument(documentType, configName);
			}
		}
		// Also logged when exportTypeName was null; configName then still holds the raw name
		// argument.
		if (ret == null) {
			application.log("No config for " + moduleName + " module type='" + exportTypeName + "' name='" + configName + "'" );
		}
		return ret;
	}

	public static Value getSourceValue(String sourceText, Document document, Application application) {
		Value ret = null;
	    // The expression is chosen for this document's type. Parse and access errors are logged
	    // and give null, as does a null evaluation result.
	    String text = getSourceTextForType(sourceText, document.getType());

	    DatedValue targetValue = null;
        try {
            Expression expression = Expression.parse(text);
            targetValue = expression.eval(
                    null,
                    BasicParam.total(document, false),
                    false,
                    null,
                    application.getApplicationValues());
            if (targetValue != null) ret=targetValue.getValue();
        } catch (ParseException ex) {
            application.log(ex);
        } catch (AccessException ex) {
            application.log(ex);
        }
        return ret;
	}

	public static String getSourceTextForType(String sourceText, String documentType) {
		// Text with neither a comma nor a colon is used unchanged for every document type.
		if ((sourceText.indexOf(',') == -1) && (sourceText.indexOf(':') == -1)) {
			return sourceText;
		}
	    // Entries are scanned in order, and the first one with no type prefix or with a prefix
	    // equal to documentType wins. For example, with "A:x, y, B:z" type B gets y, because the
	    // untyped entry comes first. Null is returned when nothing matches.
	    StringTokenizer fields = new StringTokenizer(sourceText, ",");
	    while (fields.hasMoreTokens()) {
	        String field = fields.nextToken().trim();
	        if (field.indexOf(':') == -1) {
	        	return field;
	        }
	        String currentDocumentType = field.substring(0, field.indexOf(':'));
	        if (currentDocumentType.equals(documentType))
	            return field.substring(field.indexOf(':') + 1);
	    }
	    return null;
	}

    public static String makeFilename(byte format, Document target, Document document, Application application) {
    	String result = null;
    	String dirs = "";
		// The name comes from a fixed Filename property, else from FilenameSource evaluated on the
		// document, else from the target's type. The directory follows the same fixed-then-source
		// order, and an empty one is allowed.
		if (target.getProperty("Filename") != null) {
			result = target.getProperty("Filename").stringValue();
		} else if (target.getProperty("FilenameSource") != null) {
        	String sourceText = target.getProperty("FilenameSource").stringValue();
        	Value fileNameValue = getSourceValue(sourceText, document, application);
        	if (fileNameValue != null) {
        		result = fileNameValue.stringValue();
        	}
		} else {
			result = target.getType();
		}
		if (target.getProperty("Directory") != null) {
			dirs = target.getProperty("Directory").stringValue();
		} else if (target.getProperty("DirectorySource") != null) {
        	String sourceText = target.getProperty("DirectorySource").stringValue();
        	Value fileNameValue = getSourceValue(sourceText, document, application);
        	if (fileNameValue != null) {
        		dirs = fileNameValue.stringValue();
        	}
		}
		// Without a usable name, null is returned and no extension or directory is applied.
		if ((result == null) || (result.trim().equals(""))) {
			application.log("can not determine file name for " + target.getType() + ": " + document.getType());
			return null;
		}
		String ext = null;
		if (target.getProperty("FilenameExtension") != null) {
        	ext = target.getProperty("FilenameExtension").stringValue();
		} else if (target.getProperty("FilenameExtensionSource") != null) {
        	String sourceText = target.getProperty("FilenameExtensionSource").stringValue();
        	Value fileNameValue = getSourceValue(sourceText, document, application);
        	if (fileNameValue != null) {
        		ext = fileNameValue.stringValue();
        	}
		} else if (format == 1) {
        	ext = "csv";
        } else if (format == 2) {
        	ext = "xls";
        } else if (format == 3) {
        	ext = "xml";
        }
        // For example, directory out, name inv and format 1 give out/inv.csv.
        if ((dirs != null) && (dirs.trim().length() > 0)) {
        	result = dirs + '/' + result;
        }
        if ((ext != null) && (ext.trim().length() > 0)) {
        	result = result + '.' + ext;
        }
        return result;
    }


    /**
     * Each comma-separated export type gets its own ExportModule over this single invoice header,
     * with the negation of cancel as the third export argument. An ExportException is logged and
     * rethrown unchecked, which ends the loop, so later types are not run. Failure maps are
     * merged, and a later type replaces an earlier entry for the same document.
     */
    public static Map<Document, List<LocalizeableObject>> export(Document invoiceHeader, boolean cancel,  String exportTypes) {
        final boolean ret = true;
        final Application application = invoiceHeader.getApplication();
        StringTokenizer billexExports = new StringTokenizer(exportTypes, ",");
        Map<Document,List<LocalizeableObject>> failedInvoices = new HashMap<Document, List<LocalizeableObject>>();
        while (ret && billexExports.hasMoreTokens()) {
            String exportType = billexExports.nextToken().trim();
            try {
                ExportModule em = new ExportModule(exportType, "Export", application);
                List<Document> docs = Collections.singletonList(invoiceHeader);
                em.export(docs, null, !cancel);
                failedInvoices.putAll(em.getFailedDocuments());
            } catch (ExportException e) {
                application.log(e);
                throw new RuntimeException(e);
            }
        }
        return failedInvoices;
    }

    public static void showFailedExported(final View view, final Map<Document, List<LocalizeableObject>> failedDocuments) {
        // Every message of every failed document goes at error level into an in-memory log. That
        // log is shown even when the map is null or empty.
        final MemoryLog log = new MemoryLog(view.getApplication());
        if (failedDocuments != null && failedDocuments.size() > 0) {
            for (List<LocalizeableObject> docs : failedDocuments.values()) {
                for (LocalizeableObject message : docs) {
                    log.log(LogLevel.ERROR, message);
                }
            }
        }
        view.showLog(log, false);
    }

    public static void setExportValue(Document document, String field, String source, ExportContext context, boolean export)
			throws DataNotFoundException, AccessException {
		// store document value
    	if ((document != null) && (field != null)) {
	    	// Only fields the document has are handled. With export set, the source path is
	    	// resolved and its value is put into the context properties and also written to the
	    	// document. Without it, only the document's current value goes into the context.
	    	if (document.hasValue(field)) {
	    		if (export) {
		    		Value value=null;
		    		// A null linked result leaves value null, so a new Value built from null is
		    		// stored in both places.
		    		DatedValue dv = document.getLinkedValue(null, source, false, false, null, null, false);
		    		if (dv != null) {
		    			value = dv.getValue();
		    		}
		    		context.getProperties().put(field, new Value(value));
		    		document.setValue(field, new Value(value));
	    		} else {
	    			context.getProperties().put(field, document.getValue(field));
	    		}
	    	}
    	}
	}
}
