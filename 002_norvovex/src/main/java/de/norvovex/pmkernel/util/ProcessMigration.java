/*
 * Copies every Process document from the data view into a newly created Process table, then
 * switches the data view service off globally. migrateProcesses runs only while that service is
 * globally active and only if the table does not yet exist. It calls migrate once for each client
 * in a multi-client setup, or once for the single application. The static field lists and
 * copyFromJobToProcess say which job fields a process does not take over: the summed times and a
 * few planning and identity fields.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.BackLink;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy data from Dataview to Process.
 */

public class ProcessMigration {

	/**
	 * Both lists are built on first request and then cached in these static fields.
	 */
	private static List<String> sumFields;
	private static List<String> timeFields;
	
	
	public static List<String> getSumFields() {
		if ( sumFields==null ) {
			sumFields = new ArrayList<String>();
			
			sumFields.add("ActualTime");
			sumFields.add("EstimatedTime");
			sumFields.add("TimeToCompletion");
			sumFields.add("TargetTime");
			sumFields.add("AssessableTime");
			sumFields.add("BilledTime");
			// BudgetTime counts as a sum field only if the global Default Job template has it.
			// Because the list is cached, a template change after the first call is not seen.
			if ( Templates.getGlobalTemplate("Default", "Job").hasValue("BudgetTime") ) {
				sumFields.add("BudgetTime");
			}
			
		}
		return sumFields;
	}
	
	public static List<String> getTimeFields() {
		if ( timeFields==null ) {
			timeFields = new ArrayList<String>();
			
			timeFields.add("BeginDatePlanning");
			timeFields.add("EndDatePlanning");
			timeFields.add("BeginTime");
			timeFields.add("EndTime");
			
		}
		return timeFields;
	}
	
	
	/**
	 * Returns false for five named fields and for every sum field, and true otherwise. For
	 * example, ActualTime is not copied, while BeginTime is copied even though it is listed as a
	 * time field.
	 */
	public static boolean copyFromJobToProcess( String field ) {
		
		// fields not copied from the job to the process
		if ( field.equals( "BeginDatePlanning" ) ||
		     field.equals( "EndDatePlanning" ) ||
		     field.equals( "Closed" ) ||
		     field.equals( "ProcessId" ) ||
		     field.equals( "ProcessNumber" ) ) {
			
			return false;
		}
		
		else if (getSumFields().contains(field) ) {
			
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Migrate the processes into their own table.
	 */
	public static void migrateProcesses( Application application ) {
		
		if ( DataViewServiceImpl.isGloballyActive() ) {
			application.log( "Process Migration" );
			SQLDatastore sourceDatastore = (SQLDatastore) application.getDefaultDatastore();
			// Reads go through the default datastore and writes through a new instance of it, so
			// migrate can remove the data view service from the target alone.
			SQLDatastore targetDatastore = (SQLDatastore) sourceDatastore.newInstance();
			// If the Process table already exists, nothing is migrated and only the log message
			// below is written.
			if ( !targetDatastore.tableExists( application.getTemplate( "Process" ) ) ) {
				DocumentTemplate processTemplate = application.getTemplate( "Process" );
				try {
					targetDatastore.createTable( processTemplate );
				} catch ( DatastoreException ex ) {
					application.log( "Cannot create table for processes" );
					throw new BsmRuntimeException( ex );
				}
				// MIGRATION is raised for the whole copy run and lowered once every client has
				// been handled.
				DataViewServiceImpl.MIGRATION = true;
				ClientManager clientManager = application.getComponentOfType( ClientManager.class );
				// With clients present, each one gets its own application and datastore pair;
				// otherwise the datastores created above are used.
				if ( clientManager.getMultiClientEnabled() && !clientManager.getClients().isEmpty() ) {
					for ( Client client : clientManager.getClients() ) {
						application.log( "migrate processes in client " + client.getId() );
						Application clientApplication = new ComponentApplication( client.getId() );
						sourceDatastore = (SQLDatastore) clientApplication.getDefaultDatastore();
						targetDatastore = (SQLDatastore) sourceDatastore.newInstance();
						migrate( clientApplication, sourceDatastore, targetDatastore);
					}
				} else {
					migrate( application, sourceDatastore, targetDatastore);
				}
				DataViewServiceImpl.MIGRATION = false;
				try {
					// The service is switched off only after the copy has finished. If switching
					// it off fails, the error is logged and rethrown.
					DataViewServiceImpl.deactivateGlobally( application );
					application.log( "Processes were successfully migrated. Please restart the server now." );
				} catch ( Exception ex ) {
					application.log( "Processes were successfully migrated, but flag bsm.datastore.DataViewService.active"
							+ " in file config/System_Default.xml was not"
							+ " set to 0 because of error\n\n" + ex.getMessage()
							+ "\n\nPlease set the flag manually and restart the server."
					);
					throw new BsmRuntimeException( ex );
				}
			} else {
				application.log( "Table for processes exists, please delete it first or skip process migration "
						+ "by setting flag bsm.datastore.DataViewService.active to 0 in file config/System_Default.xml" );
			}
		}
	}
	
	private static void migrate( Application application, SQLDatastore sourceDatastore, SQLDatastore targetDatastore) {
		
		// The source keeps its data view service for the query below, while the target has it
		// removed before any insert.
		targetDatastore.removeDataViewService();
		Query query = Query.create( false, "Process" );
		CollectionDocument documents = sourceDatastore.query( query );
		int count = documents.getDocumentCount();
		for ( int i = 0; i < count; i++ ) {
			// check for stop request
			ThreadUtils.checkForStopRequest();
			int current = i+1;
			// Progress is logged every 100 documents and for the last one. With count 250, that
			// logs at 100, 200 and 250.
			if ( current%100==0 || current==count ) {
				application.log( "Store process " + current + " / " + count );
			}
			Document processDocument = null;
			try {
				processDocument = application.load( documents.getDocumentLink( i ) );
				// Marking the loaded document NeedInsert prepares it for insertion through the
				// target datastore.
				processDocument.setChangeState( ChangeState.NeedInsert );
				targetDatastore.insert( processDocument );
				// Also create backlinks:
				for ( BackLink backLink: BackLink.getBackLinks( processDocument ) ) {
					// Backlinks are written through the target datastore as well.
					backLink.add( application, true, targetDatastore );
				}
			} catch ( Exception ex ) {
				// A failure on any one process stops the whole run. processDocument is still null
				// here if the load itself failed.
				application.log( "Error while saving process " + processDocument );
				throw new BsmRuntimeException( ex );
			}
		}
	}
	
}
