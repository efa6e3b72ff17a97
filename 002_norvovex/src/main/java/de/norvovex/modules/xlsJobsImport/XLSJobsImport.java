/*
 * Entry point that gathers the import components from the project's application and opens the job
 * import view for that project.
 */
package de.norvovex.modules.xlsJobsImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;

import java.io.IOException;

/**
 * Entry point for importing jobs from a spreadsheet into a project
 *
 */
public class XLSJobsImport {
	
	/**
	 * Create the import and launch it
	 * 
	 * @throws IOException
	 */
	public static void importJobs(
			Document project ) throws IOException {
		
		// The application is taken from the project, so the import runs in the context the project
		// belongs to.
		Application application = project.getApplication();
		
		ImportConfigContainer importConfigs = application.getComponentOfType( ImportConfigContainer.class );
		Importer importer = application.getComponentOfType( Importer.class );
		ProviderContainer providerContainer = application.getComponentOfType( ProviderContainer.class );
		
		ImportView importView
			= new ImportView(
					application,
					importConfigs,
					importer,
					providerContainer,
					project );
		
		// Shows the view after construction; the constructor also calls show itself.
		application.show( importView );
		
	}

}
