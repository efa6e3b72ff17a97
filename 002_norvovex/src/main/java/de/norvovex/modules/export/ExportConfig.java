/*
 * Reads an export configuration document once, in the constructor, into fields that the export
 * module and its gateway query through getters. Flags default to false, Append to 2
 * (ExportConstants.APPEND_YES), the separator to a comma and the encoding to the JVM's
 * file.encoding; keys present in the document override these. The Target list becomes a map from a
 * document type to its target types, and event codes from ExportConstants are turned into script
 * names looked up in the same document on each call.
 */
package de.norvovex.modules.export;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportConfig
{
	/**
	 * Kept after construction because getScriptNameForAction reads action names from it on every
	 * call rather than caching them.
	 */
	Document config;
	
	
	private String gatewayClassName;
	private boolean exportCSV;
	private boolean exportXML;
	private boolean exportXLS;
	private boolean exportDatastore;
	private boolean collectTragetsForExport;

	/**
	 * Filled by initTargetMap; each source type maps to its targets in Target order, with
	 * duplicates kept.
	 */
	private Map<String, List<String>> typeTargetMap;
	
	/**
	 * Stays null when ExportedTypes is absent.
	 */
	private ValueList validTypes;
	
	private String exportDir;
	private boolean writeHeader;
	private int append;
	private String itemSeparator;
	
	/**
	 * Replaced only by a non-null Encoding value; setEncoding can still change it later.
	 */
	private String encoding = System.getProperty ("file.encoding");
	
	private String targetDatastore;
	
	/**
	 * Constructor
	 * 
	 * @param document the config document
	 * @throws ExportException if the config document is not valid
	 */
	public ExportConfig (Document document) throws ExportException
	{
		exportCSV = false;
		exportXML = false;
		exportXLS = false;
		exportDatastore = false;
		
		collectTragetsForExport = false;
		
		gatewayClassName = null;
		exportDir = null;
		writeHeader = false;
		append = 2;
		this.itemSeparator = ",";
		
		this.config = document;
		
		// With a null document only the defaults above apply, and every action name later resolves
		// to null.
		if (config != null)
		{
			this.gatewayClassName = config.stringValue ("ExportGatewayClass");
			// A name without a dot is taken as a simple class name in the built-in gateway
			// package, e.g. "CsvGateway" becomes de.norvovex.modules.export.gateway.CsvGateway.
			if (gatewayClassName.indexOf (".") == -1)
			{
				gatewayClassName = "de.norvovex.modules.export.gateway." + 
					gatewayClassName;	
			}
			
			
			
			// Each flag needs both the key and a true value, so a missing key leaves false without
			// asking booleanValue for an absent entry.
			if (config.hasValue("ExportCsv") && config.booleanValue ("ExportCsv"))
				exportCSV = true;
			
			if (config.hasValue ("ExportXls") && config.booleanValue ("ExportXls"))
				exportXLS = true;
			
			if (config.hasValue ("ExportXml") && config.booleanValue ("ExportXml"))
				exportXML = true;
			
			// An invalid Target entry throws ExportException here and aborts construction.
			initTargetMap (document);
			
			if (config.hasValue("ExportDatastore") && config.booleanValue ("ExportDatastore"))
				exportDatastore = true;
			
			if (config.hasValue("CollectTargetsForExport") && config.booleanValue ("CollectTargetsForExport"))
				collectTragetsForExport = true;
			
			if (config.hasValue("ExportedTypes"))
				validTypes = new ValueListImpl (config.collectionValue ("ExportedTypes"));
			
			if (config.hasValue("ExportDir"))
			{
				// With ExportDir "/data/out", ExportDirClientSep true and client id 7, the result
				// is "/data/out/cl_7".
				exportDir = config.stringValue ("ExportDir");
				// optionally use a separate sub directory per client
				if (config.hasValue ("ExportDirClientSep") && config.booleanValue ("ExportDirClientSep"))
					exportDir = exportDir + "/cl_" + config.getApplication ().getClientId ();
			}
			
			if (config.hasValue ("WriteHeader"))
				writeHeader = config.booleanValue ("WriteHeader");
			
			if (config.hasValue ("Append"))
				append = config.intValue ("Append");
			
			if (config.hasValue ("ItemSeparator"))
				itemSeparator = config.stringValue ("ItemSeparator");
			
			// A present but null Encoding keeps the platform default.
			if (config.hasValue ("Encoding") && !config.getValue ("Encoding").isNull ())
				encoding = config.stringValue ("Encoding");
			
			if (config.hasValue ("TargetDatastore"))
				targetDatastore = config.stringValue ("TargetDatastore");
		}
	}
	
	public String getGatewayClassName ()
	{
		return this.gatewayClassName;
	}
	
	public String getScriptNameForAction (byte action)
	{
		String ret = null;
		// Only the seven EVENT_ codes match; any other byte returns null.
		switch (action)
		{
			case ExportConstants.EVENT_BEFORE_SAVE:
				ret = getActionName ("ActionBeforeSave", config);
				break;
			case ExportConstants.EVENT_AFTER_SAVE:
				ret = getActionName ("ActionAfterSave", config);
				break;
			case ExportConstants.EVENT_AFTER_LOAD:
				ret = getActionName ("ActionAfterLoad", config);
				break;
			case ExportConstants.EVENT_BEFORE_EXPORT:
				ret = getActionName ("ActionBeforeExport", config);
				break;
			case ExportConstants.EVENT_AFTER_EXPORT:
				ret = getActionName ("ActionAfterExport", config);
				break;
			case ExportConstants.EVENT_BEFORE_ARCHIVE:
				ret = getActionName ("ActionBeforeArchive", config);
				break;
			case ExportConstants.EVENT_AFTER_ARCHIVE:
				ret = getActionName ("ActionAfterArchive", config);
				break;
		}
		return ret;
	}
	
	private String getActionName (String actionName, Document configDocument)
	{
		String ret = null;
		// Null when the document is null, the key is missing or its value is null.
		if (configDocument != null && configDocument.hasValue (actionName) && 
				!configDocument.getValue (actionName).isNull ())
			ret = configDocument.stringValue (actionName);
		return ret;
	}
	
	private void initTargetMap (Document configDocument) throws ExportException
	{
		typeTargetMap = new HashMap ();
		
		if (configDocument.hasValue ("Target"))
		{
			ValueList collection = configDocument.collectionValue ("Target");
			// A null collection ends the loop at once, leaving the map empty.
			for (int i=0; collection!=null && i<collection.size (); i++)
			{
				String mapping = collection.get (i).stringValue ();
				try
				{
					// Splits at the first '=', so "Invoice=Archive" gives "Invoice" to "Archive"
					// and "a=b=c" gives "a" to "b=c"; with no '=', indexOf is -1 and substring
					// throws, which becomes an ExportException.
					String from = mapping.substring (0, mapping.indexOf('='));
					String to = mapping.substring (mapping.indexOf('=')+1);
					if (!typeTargetMap.containsKey (from))
					{
						List list = new ArrayList ();
						list.add (to);
						typeTargetMap.put (from, list);
					}
					else
					{
						((ArrayList) typeTargetMap.get (from)).add (to);
					}
				}
				catch (IndexOutOfBoundsException ex)
				{
					throw new ExportException ("Invalid mapping '" + mapping + "'. int field Target. " +
							"Correct syntax is: 'DocumentType=TargetDocumentType'.");
				}
			}
		}
	}
	
	public boolean isExportCSV ()
	{
		return this.exportCSV;
	}
	
	public boolean isExportXML ()
	{
		return this.exportXML;
	}
	
	public boolean isExportXLS ()
	{
		return this.exportXLS;
	}
	
	public boolean isExportDatastore ()
	{
		return this.exportDatastore;
	}
	
	public ValueList getValidTypes ()
	{
		return this.validTypes;
	}
	
	/**
	 * Returns null for a type that has no Target entry.
	 */
	public List<String> getTargetTypes (String documentType)
	{
		return this.typeTargetMap.get (documentType);
	}
	
	public String getExportDir ()
	{
		return this.exportDir;
	}
	
	public boolean getWriteHeader ()
	{
		return this.writeHeader;
	}
	
	public int getAppend ()
	{
		return this.append;
	}
	
	public String getItemSeparator ()
	{
		return this.itemSeparator;
	}
	
	public void setItemSeparator (String itemSeparator)
	{
		this.itemSeparator = itemSeparator;
	}

	public String getEncoding ()
	{
		return encoding;
	}

	public void setEncoding (String encoding)
	{
		this.encoding = encoding;
	}

	public Document getConfigDocument ()
	{
		return this.config;
	}

	public String getTargetDatastore ()
	{
		return targetDatastore;
	}

	public boolean isCollectTragetsForExport ()
	{
		return collectTragetsForExport;
	}

	public void setCollectTragetsForExport (boolean collectTragetsForExport)
	{
		this.collectTragetsForExport = collectTragetsForExport;
	}
}
