/*
 * Wires the contact import into the application as a module: the constructor resolves two
 * datastores once, and each executeImport call runs a fresh CustomerImportProcessor over them
 * between two log banners. The import datastore is chosen by name from the module's configuration
 * document, while the default datastore is the application's own.
 */
package de.norvovex.modules.customerImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.importProcessor.DocumentImportProcessor;
import com.cyteto.v20.document.importProcessor.ImportException;

import org.apache.log4j.Logger;

public class CustomerImport extends SimpleModule 
{
	private Datastore defaultDatastore;
	private MappingEnabledDatastore importDatastore;
	/**
	 * Public and static, so the processor and every instance write to one shared logger.
	 */
	public static Logger logger = Logger.getLogger("projectile.modules.customerimport");
	
	
	/**
	 * Standard constructor.
	 * @param application
	 * @param config
	 */
	public CustomerImport(Application application, DocumentBasedCustomerImportConfig config) 
	{
		super(application, config);
		
		Document configDoc = config.getDocument();
		
		// The datastore named under the configuration key CustomDatastore is cast to
		// MappingEnabledDatastore, so a datastore of any other kind fails here with a
		// ClassCastException.
		importDatastore = (MappingEnabledDatastore) application.getDatastore(configDoc.stringValue("CustomDatastore"));
		defaultDatastore = application.getDefaultDatastore();
	}

	
	/**
	 * Execute import
	 * @throws ImportException 
	 */
	public void executeImport() throws ImportException
	{
		logger.info("\n------------------------------------------------------"
				+ "\n\n*** Kontaktdaten-Import wird gestartet ***\n\n"
				+ "------------------------------------------------------\n\n");
		// A new processor is built on each call, so no import state carries over between runs; an
		// ImportException from execute propagates and skips the closing banner.
		DocumentImportProcessor dip = new CustomerImportProcessor(defaultDatastore, importDatastore, logger);
		dip.execute();
		logger.info("\n------------------------------------------------------"
				+ "\n\n*** Kontaktdaten-Import ist abgeschlossen ***\n\n"
				+ "------------------------------------------------------\n\n");
		
	}
	
	
	/**
	 * Access to the custom datastore.
	 * @return
	 */
	public Datastore getCustomDatastore()
	{
		return importDatastore;
	}
}
