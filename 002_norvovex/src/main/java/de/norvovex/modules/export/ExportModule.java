package de.norvovex.modules.export;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.export.gateway.ExportGateway;
import de.norvovex.modules.export.util.ExportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportModule
{
	
	private Map<Document, List<LocalizeableObject>> failedDocuments;
	
	private ExportConfig config;
	
	private ExportGateway gateway;
	
	/**
	 * Constructor
	 * 
	 * @param configDocument the config document
	 * @throws ExportException 
	 */
	public ExportModule (Document configDocument) throws ExportException
	{
		config = new ExportConfig (configDocument);
	
		// configDocument must be non-null here even though ExportConfig accepts null.
		Application application = configDocument.getApplication ();
		
		try
		{
			// Failures to load or instantiate the gateway are only logged, which leaves gateway
			// null.
			gateway = (ExportGateway) Class.forName (config.getGatewayClassName ()).newInstance ();
						
		}
		catch (Exception e)
		{
			application.log(e);
		}
		
		try
		{
			// A null gateway throws NullPointerException here, and that is not caught by the
			// ExportException handler.
			gateway.init (config);
		}
		catch (ExportException e)
		{
			application.log(e);
		}
		
		failedDocuments = new HashMap ();
	}
	
	/**
	 * Constructor
	 * 
	 * @param exportType the exportType
	 * @param moduleName the name of the module
	 * @param application the application
	 * @throws ExportException 
	 */
	public ExportModule (String exportType, String moduleName, Application application) 
			throws ExportException
	{
		this(ExportUtils.getExportConfigDocument (application, exportType, moduleName));
	}
	
	/**
	 * Export documents
	 * 
	 * @param documents a list of documents to be exported
	 * @param context the export context
	 * @throws ExportException
	 */
	public void export (List<Document> documents, ExportContext context, boolean cancel) throws ExportException
	{
		// Gateways always receive a context, even when the caller passes null.
		if (context == null)
			context = new ExportContext ();
		
		// Failures accumulate across calls; a document exported again replaces its earlier failure
		// entry.
		failedDocuments.putAll (gateway.export (documents, context, cancel));
	}
	
	public Map<Document, List<LocalizeableObject>> getFailedDocuments ()
	{
		return this.failedDocuments;
	}
	
}
