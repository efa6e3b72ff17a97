/*
 * Import processor that runs the inherited import steps in a fixed order: start, update-or-add,
 * stop. An ImportException from any step propagates and skips the steps after it, including
 * stopImport.
 */
package de.norvovex.modules.customerImport;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.importProcessor.ImportException;
import com.cyteto.v20.document.importProcessor.TMPBasedImportProcessor;

import org.apache.log4j.Logger;

public class CustomerImportProcessor extends TMPBasedImportProcessor 
{

	public CustomerImportProcessor(Datastore defaultDatastore, MappingEnabledDatastore importDatastore, Logger logger)
	{
		super(defaultDatastore, importDatastore, logger);
	}
	
	@Override
	public void execute() throws ImportException
	{
			
		startImport();
		updateOrAdd();
		stopImport();

	}

}
