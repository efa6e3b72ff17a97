/*
 * Removes stale data in a fixed sequence of numbered steps: chart result documents whose chart or
 * directory is gone or that are too old, empty or orphaned chart directories, old per-user chart
 * files, past planned presences, old workflow events, unused POP3 caches, broken order line links,
 * preferences of unknown users, file manager directories, invalid workflow data and orphaned
 * likes. executeImpl hands the running job to the static cleanUp, which also accepts a null job.
 * Every step shares one application and the Cleanup config document loaded first. Steps 1 to 5, 11
 * and 12 catch and log their own errors so later steps still run. The job's interrupt flag is
 * polled between items, and a stop request returns at once.
 */
package de.norvovex.projectile;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.mail.Pop3Account;
import com.cyteto.v20.mail.pop3.MessagesRead;
import com.cyteto.v20.mail.pop3.SimplePop3Account;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.admin.DebugListenerCount;
import com.cyteto.v20.workflow.eventlog.EventLog;

import de.norvovex.pmkernel.util.WorkingTimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that cleans up some data which is no longer needed, too old, etc.
 */
public class CleanupDaemon extends AbstractCronJob {

	private static Logger logger = Logger.getLogger( "cleanup" );

/**
 * Called by the cron framework; passing this lets cleanUp poll the job's interrupt flag.
 */
protected void executeImpl( JobExecutionContext context )
	throws JobExecutionException {

cleanUp( this );
}

/**
 * Every interrupt check tests cronJob for null first, so a null job runs all steps without ever
 * stopping early.
 */
public static void cleanUp( AbstractCronJob cronJob ) {

logger.info( "starting cleanup" );
// This single application instance is used for every query, load, delete and transaction in all
// steps.
final Application application = new ComponentApplication ( "0" );

Document configDoc = null;

try {

    // The config is loaded before any step runs; without it, steps 2, 5, 7 and 12 would have no
    // settings to read.
    configDoc = application.load(
        new DocumentLink( "Config", "Daemon", new Value( "Cleanup" ) ) );

}
catch( DataNotFoundException ex ) {

    // A missing config aborts the whole run before any data is touched.
    throw new RuntimeException( "File Daemon_Cleanup.xml not found", ex );
}

// This transaction covers steps 1 to 3 and is closed after step 3.
application.startTransaction( "Cleanup Daemon" );

logger.info( "application=" + application );

    /*
     * 1. Delete every chart result whose chart document or file directory
     *    is missing.
     * 2. Read settings for old chart results (maximum age), remove those.
     * 3. Find empty directories in the charts root, delete them.
     * 4. Find directories which no longer have any chart etc. related to them.
     * 5. Find old files in /charts/<user> (older than max-age),
     *    delete them.
     */
try {

    // ----- step 1 -----

    logger.info( "step 1, delete chart results without chart or files" );

    // Step 1 only considers chart results that have a Chart value set.
    Query q = Query.create( false, "ChartResult" );
    q.setClientAccess( AllClients.ALL_CLIENTS );
    q.setSpecialProperty( "SQL_FieldRequired",
        Value.create( "Chart" ) );

    // Skip chart results younger than one day.
    DateTime yesterday = new DateTime();
    // Example: a run at 10:00 only picks chart results created before 10:00 the previous day, so
    // results still being built are left alone.
    yesterday.add( Calendar.DAY_OF_MONTH, -1 );
    q.add( "Created", "<", Value.create( yesterday ) );

    // Keys are chart result Id strings and values are ChartInfo snapshots; a repeated Id
    // overwrites the earlier entry.
    Map links = new HashMap();
    ChartLinkCollector linkCollector = new ChartLinkCollector( application,
        links, cronJob );
    application.getDatastore( "Default" ).query( q, linkCollector );

    // The collector stops adding entries once interrupted, so the partly filled map is discarded
    // here instead of processed.
    if( cronJob != null && cronJob.isInterrupted() ) {
        return;
    }

    // Check whether each collected chart result still has its chart
    // document, otherwise remove it!

    for( Iterator iter = links.entrySet().iterator();
         iter.hasNext(); ) {

        if( cronJob != null && cronJob.isInterrupted() ) {
            return;
        }

        Map.Entry entry = (Map.Entry) iter.next();

        ChartInfo chartId = (ChartInfo) entry.getValue();

        // Does this chart exist? Otherwise delete associated chart result!

        try {

            // Only the outcome matters: a DataNotFoundException means the chart is gone, and the
            // loaded document itself is not used.
            application.load( chartId.clientId, chartId.chartLink );

            logger.debug( "Checked, OK: " + entry.getKey () + " \t " + chartId.chartLink );

            // Also check, if there is a directory relating to the chart
            // result.

            File dir = new File( chartId.fileDir );

            // A chart result whose chart still exists is deleted anyway if its FileDirectory path
            // does not exist on disk.
            if( ! dir.exists() ) {

                deleteChartResult( application, chartId.clientId,
                    (String) entry.getKey() );
            }
        }
        catch( DataNotFoundException ex ) {

            // The chart is gone, delete the chart result.

            deleteChartResult( application, chartId.clientId,
                (String) entry.getKey() );
        }
    }
}
catch( Exception ex ) {

    logger.error( "Error in cleanup, step 1", ex );
}

// free memory, just to be sure

logger.info( "done step 1, now freeing memory" );
freemem ();

try {

    // ----- step 2 -----

    logger.info( "step 2, delete old chart results" );

// Step 2 is skipped when ChartResultMaxAge is missing, 0 or negative.
if (configDoc.has ("ChartResultMaxAge") && configDoc.intValue ("ChartResultMaxAge") > 0) {

    int age = configDoc.intValue( "ChartResultMaxAge");
    DateTime time = new DateTime();
	// Example: ChartResultMaxAge 30 gives a cutoff of now minus 30 days, and every older chart
	// result is deleted regardless of its chart.
	time.add( Calendar.DAY_OF_MONTH, -age );
	
	Query query = Query.create( false, "ChartResult" );
	query.setClientAccess( AllClients.ALL_CLIENTS );
	// Unlike step 1, there is no Chart filter here, so chart results without a chart are also
	// deleted by age.
	query.add( "Created", "<", Value.create( time ) );
	
	Map ids = new HashMap ();
	ChartLinkCollector linkCollector = new ChartLinkCollector( application,
		ids, cronJob );
	application.getDatastore( "Default" ).query( query, linkCollector );
	
	if( cronJob != null && cronJob.isInterrupted() ) return;
	
	for( Iterator iterator = ids.entrySet().iterator();
	     iterator.hasNext(); ) {
	
		if( cronJob != null && cronJob.isInterrupted() ) return;
	
		Map.Entry entry = (Map.Entry) iterator.next();
	
		ChartInfo chartId = (ChartInfo) entry.getValue();
		deleteChartResult( application, chartId.clientId,
				(String) entry.getKey() );
	}
}
}
catch( Exception ex ) {

	logger.error( "Error in cleanup, step 2", ex );
}
	
// free memory, just to be sure
	
logger.info( "done step 2, now freeing memory" );
freemem ();

// ----- step 3 -----

logger.info( "step 3, find and delete empty directories in '" +
ChartResult.getChartsRoot() + "'" );

try {

	File chartsRoot = new File( ChartResult.getChartsRoot() );

	// Only direct children of the charts root are tested, and only when they are already empty.
	// Directories that step 4 later empties are removed on a following run.
	if( chartsRoot.exists() ) {

		// Enumerate the subdirectories of the charts root.

		File dir[] = chartsRoot.listFiles();
		
		for( int i = 0; i < dir.length; i++ ) {
		
			if( cronJob != null && cronJob.isInterrupted() ) return;
		
			File subdir = dir[ i ];

			if( subdir.isDirectory() ) {

				// list() returns files and subdirectories alike, so a directory holding only empty
				// subdirectories is not counted as empty.
				if( subdir.list().length == 0 ) {

					subdir.delete();

					logger.info( "Deleted empty dir '" + subdir + "'" );
				}
			}
		}
	}
}
catch( Exception ex ) {

	logger.error( "Error in cleanup, step 3", ex );
}

// Steps 4 and 5 work on the file system and run outside this transaction.
application.endTransaction();

// free memory, just to be sure

logger.info( "done step 3, now freeing memory" );
freemem ();

// ----- step 4 -----

logger.info( "step 4, find and delete directories in '" +
ChartResult.getChartsRoot() + "' which no longer have any chart document " +
"related to them" );

try {

	File chartsRoot = new File( ChartResult.getChartsRoot() );

	if( chartsRoot.exists() ) {

		// Enumerate the subdirectories of the charts root.

		File dir[] = chartsRoot.listFiles();

		// Walks two levels, root/chartDir/resultDir; only the second-level directories are matched
		// against chart result documents.
		for( int i = 0; i < dir.length; i++ ) {

			File chartDir = dir[ i ];

			if( chartDir.isDirectory() ) {

				logger.debug( "Checking: " + chartDir );

				// Enumerate all chart results in this directory. If there is
				// no related chart result document, delete the directory.

				File subdir[] = chartDir.listFiles();

				// listFiles() on each chart directory has no interrupt check of its own; the check
				// runs once per result directory.
				for( int j = 0; j < subdir.length; j++ ) {

					if( cronJob != null && cronJob.isInterrupted() ) return;

					File resultDir = subdir[ j ];

					if( resultDir.isDirectory() ) {

						logger.debug( "Checking: " + resultDir );

						checkDocumentForDir( application, resultDir );
					}
				}
			}
		}
	}
}
catch( Exception ex ) {

	logger.error( "Error in cleanup, step 4", ex );
}

// free memory, just to be sure

logger.info( "done step 4, now freeing memory" );
freemem ();

try {

	// ----- step 5 -----

	logger.info( "step 5, delete old chart results in '/charts/<user>'" );

if (configDoc.has ("ChartResultMaxAge") && configDoc.intValue ("ChartResultMaxAge") > 0) {

	int age = configDoc.intValue( "ChartResultMaxAge");
	DateTime time = new DateTime();
	time.add( Calendar.DAY_OF_MONTH, -age );
	
	// This is a different tree from the charts root: charts/ relative to the installation, with
	// one subdirectory per user.
	File chartsDir = new File( Fullname.fullname( "charts/" ) );
	
	for( File dir : chartsDir.listFiles() ) {
	
		if( cronJob != null && cronJob.isInterrupted() ) return;
	
		// The results directory and plain files at this level are skipped; each remaining entry is
		// handled as a user directory.
		if( dir.getName().equals( "results" ) || ! dir.isDirectory() ) {
		
			continue;
		}
	
		for( File file : dir.listFiles() ) {
	
			// Only files directly inside a user directory are removed. Nested directories and
			// their contents stay, so the directory structure is kept.
			if( file.isFile() ) {
	
				// Delete, if older than max-age (but keep directory structure
				// in place!)
	
				if( file.lastModified() < time.getTimeMillis() ) {
	
					file.delete();
				}
			}
		}
	}
}
	
}
catch( Exception ex ) {

logger.error( "Error in cleanup, step 5", ex );
}

// free memory, just to be sure

logger.info( "done step 5, now freeing memory" );
freemem ();

application.cleanup();

logger.info( "exit job" );

logger.info( "step 6, removing planned presences" );
Projectile projectile = application.getComponentOfType (Projectile.class);

// Step 6 only runs when the Projectile settings enable removing past planned presences.
if (projectile.getSettings().getRemovePlannedPresencesPast()) {
	Query query = new Query ();
	query.setType ("Employee");
	query.add (Query.exp ("Active", "=", new Value (true)));
	
	CollectionDocument employees = application.performQuery (query);
	
	for (int empIndex = 0; empIndex < employees.getDocumentCount (); empIndex ++) {
		// Each employee gets its own transaction, so the work done for one employee is closed
		// before the next starts.
		application.startTransaction ();
		
		WorkingTimeUtils.deletePlannedPresences (employees.getDocument (empIndex));
		
		application.endTransaction ();
	}
}
freemem ();
logger.info( "done sep 6, removing planned presences" );

logger.info( "step 7, remove old workflow events" );

	// Both limits default to -1 when the config leaves them out, and the values are handed to
	// EventLog.cleanUp as they are.
	int workflowEventMaxAge = -1;
	
	if (configDoc.has ("WorkflowEventMaxAge")) {
		workflowEventMaxAge = configDoc.intValue ("WorkflowEventMaxAge");
	}

	int maxEventsPerDocument = -1;
	
	if (configDoc.has ("MaxEventsPerDocument")) {
		maxEventsPerDocument = configDoc.intValue ("MaxEventsPerDocument");
	}
	
	EventLog eventLog = application.getComponentOfType (EventLog.class);
	
	eventLog.cleanUp (application, workflowEventMaxAge, maxEventsPerDocument);

logger.info( "done sep 7, remove old workflow events" );

logger.info( "step 8, delete unused pop3 account caches" );
// SQL_LoadAll and ALL_CLIENTS make the query cover employees of every client, so POP3 accounts
// from all clients are kept.
Query query = Query.create( false, "Employee" );
query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
query.setClientAccess( AllClients.ALL_CLIENTS );
List<Pop3Account> accounts = new ArrayList<Pop3Account>();
CollectPop3 collectPop3 = new CollectPop3( accounts );
application.getDefaultDatastore().query( query, collectPop3 );

// Every account cache under data/pop3 not matching one of the collected accounts is removed; with
// no employees holding an account, the list passed here is empty.
MessagesRead.removeAllAccountsBut( new File( Fullname.fullname( "data/pop3" ) ), accounts );
logger.info( "done 8, delete unused pop3 account caches" );

DocumentTemplate projectTemplate = application.getTemplate( "Project" );
// Step 9 is skipped entirely when the Project template has no OrderLines field.
if( projectTemplate.hasValue( "OrderLines" ) ) {

	logger.info( "step 9, delete broken orderline links" );
	query = Query.create( false, "Project" );
	query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
	query.setClientAccess( AllClients.ALL_CLIENTS );
	CollectionDocument projects = application.performQuery( query );

	for( int p = 0; p < projects.getDocumentCount(); p++ ) {

		Document project = projects.getDocument( p );
		ValueList orderLines = project.collectionValue( "OrderLines" );
		ValueList temp = new ValueListImpl( application );

		// temp collects the entries to keep. Null entries are never added, so a list with a null
		// entry is also rewritten. Example: 3 entries, one not found, gives temp size 2, and the
		// project is saved.
		for( int i = 0; i < orderLines.size(); i++ ) {

			Value orderLineValue = orderLines.get( i );
			if( orderLineValue == null || orderLineValue.isNull() ) continue;
			DocumentLink link = orderLineValue.documentLinkValue();

			// Load the order line without access control.
			link.setAccessControl( false );
			// A link whose order line loads as null or is not found is left out of temp and so
			// removed; on an access error or another datastore error the link is kept.
			try {
				Document orderLine = application.getDocument( link );
				if( orderLine != null ) temp.add( orderLineValue );
			}
			catch( AccessException ex ) {
				logger.error( "Error in cleanup, step 9", ex );
				temp.add( orderLineValue );
			}
			catch( DataNotFoundException ex ) {}
			catch( DatastoreException ex ) {
				logger.error( "Error in cleanup, step 9", ex );
				temp.add( orderLineValue );
			}
		}

		try {
			// Projects whose links all resolved keep their list untouched and are not saved.
			if( orderLines.size() != temp.size() ) {
				project.setValue( "OrderLines", temp );
				project.save( true, false );
			}
		}
		catch( ApplicationException ex ) {
			logger.error( "Error in cleanup, step 8", ex );
		}
		catch( DatastoreException ex ) {
			logger.error( "Error in cleanup, step 8", ex );
		}
	}
	logger.info( "done 9, delete broken orderline links" );
}

logger.info( "step 10, delete UserPrefs of non-existent users" );
query = new Query();
query.setDatastore( "UserPref");
query.setDocumentType( "UserPref" );
// With access control off, preferences of every user are read.
query.setAccessControl( false );
AccessManager accessManager = application.getAccessManager();
String clientId = application.getClientId();

CollectionDocument userPrefs = application.perform( query );
for( Document userPref : userPrefs ) {
	Integer userId = new Integer( userPref.intValue( "UserId" ) );
	// Users are looked up in the application's own client; a null result counts as a non-existent
	// user.
	User user = accessManager.getUserById( clientId, userId );
	if( user == null ) {
		try {
			BSM.shredder( userPref );
		} catch( DatastoreException e ) {
			logger.error( "Error in cleanup, step 10", e );
		} catch( ApplicationException e ) {
			logger.error( "Error in cleanup, step 10", e );
		}
	}
}
logger.info( "done 10, delete UserPrefs of non-existent users" );

logger.info( "step 11, delete filemanager directories" );
try {
	// Each entry under the file manager directory, file or directory, is passed to rmdir, so the
	// directory itself stays but its whole content goes.
	File dir = Server.getServer().getFileManager().getDir();
	if( dir.exists() ) {
		for( File subDir : dir.listFiles() ) {
			if( cronJob != null && cronJob.isInterrupted() ) return;
			FileUtils.rmdir( subDir );
		}
	}
}
catch( Exception ex ) {
	logger.error( "Error in cleanup, step 11", ex );
}
logger.info( "done step 11, delete filemanager directories" );

logger.info( "step 12, delete invalid workflows" );
try {
	boolean deleteInvalidWorkflows = false;
	// Step 12 only runs when DeleteInvalidWorkflows has a value and it is true.
	if( configDoc.hasValue( "DeleteInvalidWorkflows" ) ) {
		deleteInvalidWorkflows = configDoc.booleanValue( "DeleteInvalidWorkflows" );
	}
	if( deleteInvalidWorkflows ) {
		if( cronJob != null && cronJob.isInterrupted() ) return;
		long start = System.currentTimeMillis();
		DebugListenerCount debugListener = new DebugListenerCount();
		WF.findWorkflowsWithoutBallot( application, debugListener, true );
		// Integer division truncates the duration: 1999 ms is logged as 1s.
		long duration = ( System.currentTimeMillis() - start ) / 1000;
		logger.info( "Workflows without ballot: " + debugListener.getCount() + " (" + duration + "s)" );

		if( cronJob != null && cronJob.isInterrupted() ) return;
		start = System.currentTimeMillis();
		debugListener = new DebugListenerCount();
		WF.findWorkflowsWithoutSteps( application, true, 0, debugListener );
		duration = ( System.currentTimeMillis() - start ) / 1000;
		logger.info( "Invalid workflows (which have no steps): " + debugListener.getCount() + " (" + duration + "s)" );

		if( cronJob != null && cronJob.isInterrupted() ) return;
		start = System.currentTimeMillis();
		debugListener = new DebugListenerCount();
		WF.findBallotsWithoutWorkflow( application, debugListener, true );
		duration = ( System.currentTimeMillis() - start ) / 1000;
		logger.info( "Ballots without workflow: " + debugListener.getCount() + " (" + duration + "s)" );

		if( cronJob != null && cronJob.isInterrupted() ) return;
		start = System.currentTimeMillis();
		debugListener = new DebugListenerCount();
		WF.findStepsWithoutWorkflows( application, true, 0, debugListener );
		duration = ( System.currentTimeMillis() - start ) / 1000;
		logger.info( "Steps without workflows: " + debugListener.getCount() + " (" + duration + "s)" );

		if( cronJob != null && cronJob.isInterrupted() ) return;
		start = System.currentTimeMillis();
		debugListener = new DebugListenerCount();
		WF.findValuesWithoutWorkflow( application, debugListener, true );
		duration = ( System.currentTimeMillis() - start ) / 1000;
		logger.info( "Values without workflow: " + debugListener.getCount() + " (" + duration + "s)" );
	}
}
catch( Exception ex ) {
	logger.error( "Error in cleanup, step 12", ex );
}
logger.info( "done step 12, delete invalid workflows" );

logger.info( "step 13, remove orphane likes" );
// Orphaned likes are removed by AllLikes itself; this step has no interrupt check.
AllLikes.getInstance().cleanup();
logger.info( "done step 13, remove orphane likes" );
}

/**
 * Collects the POP3 accounts of the iterated employees.
 */
static class CollectPop3 implements QueryIterator {

	/**
	 * The list is shared with the caller, which reads the filled accounts after the query.
	 */
	List<Pop3Account> accounts;

	public CollectPop3( List<Pop3Account> accounts ) {
		this.accounts = accounts;
	}

	@Override
	public boolean iterate( Document document, boolean useAccessControl ) {
		// Employees without a usable account yield null and are skipped; returning true keeps the
		// iteration going over all employees.
		Pop3Account account = SimplePop3Account.createFromEmployee( document );
		if( account != null ) accounts.add( account );
		return true;
	}
}

/**
 * Builds the same path form that FileDirectory stores. Example: result directory 345 inside chart
 * directory 12 gives <root>/12/345. With no chart result of any client referring to it, the
 * directory is deleted with its contents.
 */
private static void checkDocumentForDir( Application application,
    File resultDir ) {

	File chartDir = resultDir.getParentFile();

	String relativeFile = ChartResult.getChartsRoot() + "/" +
		chartDir.getName() + "/" + resultDir.getName();

	Query q = Query.create( false, "ChartResult" );
	q.setClientAccess( AllClients.ALL_CLIENTS );
	q.add( Query.exp( "FileDirectory", "=", Value.create( relativeFile ) ) );

	CollectionDocument chartResults = application.perform( q );

	if( chartResults.getDocumentCount() == 0 ) {

		logger.debug( "No chart result document found for '" + resultDir +
			"', will be deleted" );

		FileUtils.rmdir( resultDir );
	}
}

/**
 * Loads the chart result by Id within its own client before deleting it. All failures are only
 * logged, so the loops in steps 1 and 2 continue with the next entry.
 */
private static void deleteChartResult( Application application,
	String clientId, String id ) {

	DocumentLink link = new DocumentLink( "Default", "ChartResult",
		Value.create( id ) );

	try {

		Document document = application.load( clientId, link );
		document.delete( true, true, ArchiveManagerContainer.DEFAULT );

		logger.info( "Deleted chart result '" + id + "'" );
	}
	catch( DataNotFoundException ex ) {

		logger.warn( "Trying to delete chart result '" + id +
			"' but was not there" );
	}
	catch( AccessException ex ) {

		logger.error( "Cannot delete chart result '" + id + "'", ex );
	}
	catch( DatastoreException ex ) {

		logger.error( "Cannot delete chart result '" + id + "'", ex );
	}
	catch( ApplicationException ex ) {

		logger.error( "Cannot delete chart result '" + id + "'", ex );
	}
}

private static class ChartLinkCollector
	extends QueryResultIterator {

	private Map links;
	private AbstractCronJob cronJob;

	public ChartLinkCollector( Application application, Map links,
		AbstractCronJob cronJob ) {

		super( application, false );

		this.links = links;
		this.cronJob = cronJob;
	}

	/**
	 * Returns false once the job is interrupted, and the callers check the flag again after the
	 * query before walking the map.
	 */
	public boolean iterateImpl( Document document ) {

		if( cronJob != null && cronJob.isInterrupted() ) return false;

		ChartInfo chartId = new ChartInfo( document );

		links.put( document.stringValue( "Id" ), chartId );

		return true;
	}
}

/**
 * Copies the fields of a chart result so the map entries keep only the client id, chart link and
 * file directory after iteration ends.
 */
private static class ChartInfo {

	String clientId;
	DocumentLink chartLink;
	String fileDir;

	public ChartInfo( Document document ) {

		clientId = document.getClientId();
		chartLink = document.documentLinkValue( "Chart" );
		fileDir = document.stringValue( "FileDirectory" );
	}
}
}
