/*
 * Supplies the consolidate view with issues the current user is responsible for, and opens a
 * chosen issue. loadEntries queries issues whose deadline falls in a window, turns each document
 * into an Issue entity through the entity realm, and wraps it with a caption from the consolidate
 * view config into an IssueEntry. actionPerformed treats the action command as an issue key, and
 * findEarliestOverdue returns the oldest deadline of an open issue that is already past. Both
 * query methods look up the Projectile component on every call and return an empty result when it
 * has no user.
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
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.callCenter.IssueState;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A consolidate plugin for (open) issues.
 *
 */
public class IssuesPlugin implements ConsolidatePlugin, ApplicationComponent{

	/**
	 * Used for queries, component lookups and showing documents; no other state is kept.
	 */
	private Application application;
	/**
	 * Turns datastore documents into typed entities; loadEntries casts the result to Issue.
	 */
	private PMEntityRealm entityRealm;


	public IssuesPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}


	public String getName() {
		return "Issues";
	}


	public List loadEntries( Date start, Date end, boolean loadClosed ) {

		final Projectile projectile = getProjectile();
		final Document employeeDocument = projectile.getUser();
		// Without a user or an "Issue" template, the empty list is returned before any query runs.
		if( employeeDocument == null || application.getTemplate( "Issue" ) == null ) {
			return Collections.EMPTY_LIST;
		}

		final List result = new ArrayList();

		final Query query = Query.create( true, "Issue" );
		query.add( Query.exp( "Responsible", "=", new Value( employeeDocument.createDocumentLink() ) ));
		// Start is inclusive and end exclusive, so two adjacent windows never both list an issue
		// whose deadline falls exactly on their shared boundary.
		query.add( "Deadline", ">=", new Value( new DateTime( start )));
		query.add( "Deadline", "<", new Value( new DateTime( end )));
		// Closed issues are filtered out by their state name only when loadClosed is false.
		if( !loadClosed ) {
			query.add( "State", "!=", new Value( IssueState.CLOSED.getName() ));
		}
		// The loop keeps query order, so the returned list is sorted by ascending deadline.
		query.sort( "Deadline", true );

		final CollectionDocument documents = application.perform( query, "Default" );

		for( Document document : documents ) {

			final Issue issue = (Issue) entityRealm.create( document );
			final LocalizedString caption = projectile.getConsolidateViewConfig().createCaption( document );
			result.add( IssueEntry.createEntry( this, issue, caption ));
		}

		return result;
	}


	public void actionPerformed( ActionEvent e ) throws Exception {

		final String entryId = e.getActionCommand();
		// The action command is used as the key of an Issue document in the "Default" datastore.
		final DocumentLink link = new DocumentLink( "Default", "Issue", new Value( entryId ));
		try {
			application.show( application.getDocument( link ));
		}
		catch( DataNotFoundException ex ) {
			// A missing issue is reported in the current view instead of being thrown to the
			// caller.
			application.getCurrentView().show( ex );
		}
	}


	public Date findEarliestOverdue() {

		final Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return null;
		}

		final Query query = Query.create( true, "Issue" );
		query.add( Query.exp( "Responsible", "=", new Value( employeeDocument.createDocumentLink() ) ));
		query.add( "Deadline", "<", new Value( application.now() ));
		query.add( "State", "!=", new Value( IssueState.CLOSED.getName() ));
		query.sort( "Deadline", true );
		// Sorted ascending and limited to one result, the single document holds the earliest
		// overdue deadline.
		query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

		final CollectionDocument documents = application.perform( query, "Default" );
		if( documents.getDocumentCount() == 0 ) {
			return null;
		}
		final DateTime result = documents.getDocument( 0 ).dateValue( "Deadline" );
		// An issue without a deadline value yields null, just as no match does.
		return result == null ? null : result.getTime();
	}


	private Projectile getProjectile() {
		return application.getComponentOfType( Projectile.class );
	}


	/**
	 * Users cannot add issues here, so createNew has nothing to do.
	 */
	public boolean getSupportsNewEntry() {
		return false;
	}


	public void createNew( DateTime date, String text ) {
	}


	public boolean getSupportsAutoClose() {
		
		// Auto close follows the global setting for intro documents.
		ProjectileSettings projectileSettings = application.getComponentOfType( ProjectileSettings.class );
		return projectileSettings.getAutoCloseIntroDocuments();
	}
}

// EOF
