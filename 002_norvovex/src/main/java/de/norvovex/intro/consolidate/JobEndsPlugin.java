/*
 * Lists jobs of the current user whose planned end falls in a window, for the consolidate view,
 * filtered by the state of their project. loadEntries runs the query, reads a Job template
 * property to decide whether passive project states are discarded, and takes the allowed states
 * from the consolidate view config. Each job is then resolved to its project and kept unless the
 * project's state is discarded or not allowed. A job whose project cannot be found is logged and
 * still kept. actionPerformed opens a job by key, and findEarliestOverdue finds the earliest
 * planned end already past.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A consolidate plugin for ending jobs.
 *
 */
public class JobEndsPlugin implements ConsolidatePlugin, ApplicationComponent {

	private Application application;
	private PMEntityRealm entityRealm;


	public JobEndsPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	public String getName() {
		return "JobEnds";
	}


	public List loadEntries( Date start, Date end, boolean loadClosed ) {

		final Projectile projectile = getProjectile();
		final Document employeeDocument = projectile.getUser();
		if( employeeDocument == null ) {
			return Collections.EMPTY_LIST;
		}

		final List result = new ArrayList();
		final DateTime today = application.now();
		today.setMidnight( false );

		final Query query = Query.create( true, "Job" );
		query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() ) ) );
		// Start is inclusive and end exclusive, as in the other consolidate plugins.
		query.add( "EndDatePlanning", ">=", new Value( new DateTime( start )));
		query.add( "EndDatePlanning", "<", new Value( new DateTime( end ) ) );
		if ( !loadClosed ) {
			// The same Closed filter that findEarliestOverdue always applies is used here only
			// when loadClosed is false.
			query.add( "Closed", "=", new Value( Value.TYPE_DATE ) );
		}
		query.sort( "EndDatePlanning", true );

		final CollectionDocument documents = application.perform( query, "Default" );

		// Starts empty, so no project state is discarded unless the template property below is
		// set.
		Collection<String> discardedProjectStates = new ArrayList<>();
		DocumentTemplate jobTemplate = application.getTemplate( "Default", "Job" );

		// An absent or false property keeps jobs of passive projects.
		if ( jobTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ) != null && jobTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ).booleanValue() ) {
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
			discardedProjectStates = projectWorkflowConfig.getPassiveStates();
		}

		final ConsolidateViewConfig config = projectile.getConsolidateViewConfig();
		// An empty list puts no limit on project states.
		final ValueList allowedProjectStates = config.getAllowedProjectStates( query.getDocumentType() );

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {
			final Document document = documents.getDocument( i );
			final Job job = (Job) entityRealm.create( document );
			Project project = null;

			try {
				project = job.getProject();
			} catch( DataNotFoundException e ) {
				// The project stays null, and the job is therefore still listed.
				application.log( e );
			}

			boolean projectStateAllowed = ( project == null || allowedProjectStates.isEmpty() || allowedProjectStates.contains( new Value( project.getActive() ) ) );

			// && binds tighter than ||, so a job without a project is always kept; otherwise its
			// state must not be discarded and must be allowed. For example, if the allowed list is
			// non-empty and lacks the project's active value, the job is dropped.
			if ( project == null || 
					!discardedProjectStates.contains( new Value( project.getActive() ) ) && projectStateAllowed ) {
				try {
					result.add( JobEndsEntry.createEntry( this, job, config.createCaption( document ) ) );
				} catch( DataNotFoundException ex ) {
					// A failing entry is logged and skipped, and the loop goes on with the next
					// job.
					application.log( ex );
				}
			}
		}

		return result;
	}


	public void actionPerformed( ActionEvent e ) throws Exception {

		final String entryId = e.getActionCommand();
		// The action command is used as the key of a Job document in the "Default" datastore.
		final DocumentLink link = new DocumentLink( "Default", "Job", new Value( entryId ) );
		try {
			application.show( application.getDocument( link ) );
		} catch( DataNotFoundException ex ) {
			application.getCurrentView().show( ex );
		}
	}


	public Date findEarliestOverdue() {

		final Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return null;
		}

		final Query query = Query.create( true, "Job" );
		query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() )));
		// Only jobs whose Closed field equals the byte value 4 are queried.
		query.add( "Closed", "=", new Value( Value.TYPE_DATE ) );
		// The lower bound above the 1970-01-01 epoch leaves out jobs with an unset or zero date.
		query.add( "EndDatePlanning", ">", new Value( new DateTime( 1970, Calendar.JANUARY, 1 )));
		query.add( "EndDatePlanning", "<", new Value( new DateTime( application.now() )));
		query.sort( "EndDatePlanning", true );
		// With the ascending sort, the single result holds the earliest overdue planned end.
		query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

		final CollectionDocument documents = application.perform( query, "Default" );
		if( documents.getDocumentCount() == 0 ) {
			return null;
		}
		final DateTime result = documents.getDocument( 0 ).dateValue( "EndDatePlanning" );
		return result == null ? null : result.getTime();
	}


	private Projectile getProjectile() {
		return application.getComponentOfType( Projectile.class );
	}


	public boolean getSupportsNewEntry() {
		return false;
	}


	public void createNew( DateTime date, String text ) {
	}


	public boolean getSupportsAutoClose() {

		// Unlike the issue, meeting and milestone plugins, this one does not consult the auto
		// close setting.
		return true;
	}
}

// EOF
