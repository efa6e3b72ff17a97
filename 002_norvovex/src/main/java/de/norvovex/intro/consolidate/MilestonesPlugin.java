/*
 * Lists open milestones of the current user whose date falls in a window, filtered by the state of
 * their project, and opens a chosen milestone. loadEntries queries milestones, always discards
 * closed project states, adds passive ones when a Milestone template property is set, and takes
 * the allowed states from the consolidate view config. Each milestone's project state decides
 * whether it is kept; a milestone without a resolvable project is always kept. findEarliestOverdue
 * returns the earliest past milestone date that is still open.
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

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Milestone;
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
 * A consolidate plugin for (open) milestones.
 *
 */
public class MilestonesPlugin implements ConsolidatePlugin, ApplicationComponent {

	/**
	 * Used for queries, component lookups, logging and showing documents.
	 */
	private Application application;
	private PMEntityRealm entityRealm;


	public MilestonesPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	public String getName() {
		return "Milestones";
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

		final Query query = Query.create( true, "Milestone" );
		query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() )));
		query.add( "Date", ">=", new Value( new DateTime( start )));
		query.add( "Date", "<", new Value( new DateTime( end )));
		// Closed milestones are excluded whatever loadClosed says.
		query.add( "MilestoneClosed", "!=", new Value( true ) );
		query.sort( "Date", true );

		final CollectionDocument documents = application.perform( query, "Default" );

		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		Collection<String> discardedProjectStates = new ArrayList<>();
		// Closed project states are always discarded here, unlike in JobEndsPlugin.
		discardedProjectStates.addAll( projectWorkflowConfig.getClosedStates() );

		DocumentTemplate milestoneTemplate = application.getTemplate( "Default", "Milestone" );

		// An absent or false property keeps milestones of passive projects.
		if ( milestoneTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ) != null && milestoneTemplate.getProperty( "NoPassiveProjectsInConsolidateView" ).booleanValue() ) {
			discardedProjectStates.addAll( projectWorkflowConfig.getPassiveStates() );
		}

		final ConsolidateViewConfig config = projectile.getConsolidateViewConfig();
		// An empty list puts no limit on project states.
		final ValueList allowedProjectStates = config.getAllowedProjectStates( query.getDocumentType() );

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {
			final Document document = documents.getDocument( i );
			final Milestone milestone = (Milestone) entityRealm.create( document );
			// Stays null when the milestone has no project or the lookup fails.
			Value projectActive = null;

			try {
				Project project = milestone.getProject();

				if ( project != null ) {
					projectActive = new Value( project.getActive() );
				}
			}
			catch( DataNotFoundException e ) {
				application.log( e );
			}

			// For example, if the allowed list is non-empty and lacks the project's active value,
			// this is false and the milestone is dropped.
			boolean projectStateAllowed = ( projectActive == null || allowedProjectStates.isEmpty() || allowedProjectStates.contains( projectActive ) ); 

			// && binds tighter than ||, so a milestone with a null state is always kept; otherwise
			// its state must not be discarded and must be allowed.
			if ( projectActive == null || 
					!discardedProjectStates.contains( projectActive ) && projectStateAllowed ) {
				// Today's date at midnight is handed to createEntry for every milestone.
				result.add( MilestonesEntry.createEntry( this, milestone, today.getTime(), config.createCaption( document ) ) );
			}
		}

		return result;
	}


	public void actionPerformed( ActionEvent e ) throws Exception {

		final String entryId = e.getActionCommand();
		// The action command is used as the key of a Milestone document in the "Default"
		// datastore.
		final DocumentLink link = new DocumentLink( "Default", "Milestone", new Value( entryId ));
		try {
			application.show( application.getDocument( link ));
		}
		catch( DataNotFoundException ex ) {
			application.getCurrentView().show( ex );
		}
	}


	public Date findEarliestOverdue() {

		final Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return null;
		}

		// Like loadEntries, this query is filtered by Employee, so the earliest overdue milestone
		// is searched among the current user's milestones only.
		final Query query = Query.create( true, "Milestone" );
		query.add( Query.exp( "Employee", "=", new Value( employeeDocument.createDocumentLink() )));

		query.add( "Date", "<", new Value( application.now() ));
		// Milestone dates at or before the epoch are excluded as overdue candidates.
		query.add( "Date", ">", new Value( new DateTime( 1970, Calendar.JANUARY, 1 )));
		query.add( "MilestoneClosed", "!=", new Value( true ));
		query.sort( "Date", true );
		// With the ascending sort, the single result holds the earliest overdue date.
		query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

		final CollectionDocument documents = application.perform( query, "Default" );

		if( documents.getDocumentCount() == 0 ) {
			return null;
		}

		final DateTime result = documents.getDocument( 0 ).dateValue( "Date" );

		// A milestone without a date value yields null, just as no match does.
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

		ProjectileSettings projectileSettings = application.getComponentOfType( ProjectileSettings.class );
		// Auto close follows the global setting for intro documents.
		return projectileSettings.getAutoCloseIntroDocuments();
	}
}

// EOF
