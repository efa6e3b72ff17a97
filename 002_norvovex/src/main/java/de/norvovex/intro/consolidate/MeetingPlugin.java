/*
 * Lists meetings the current user attends whose start falls in a window, and opens a chosen
 * meeting. loadEntries matches the user's link against the meeting's attendees, turns each
 * document into a Meeting entity, and wraps it with a caption from the consolidate view config.
 * actionPerformed treats the action command as a meeting key, and findEarliestOverdue returns the
 * earliest start of an open meeting already begun. The Projectile component is looked up again on
 * every call.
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
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Meeting;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A consolidate plugin for (open) meetings.
 *
 */
public class MeetingPlugin implements ConsolidatePlugin, ApplicationComponent{

	/**
	 * Used for queries, component lookups and showing documents.
	 */
	private Application application;
	/**
	 * Turns datastore documents into typed entities; the result is cast to Meeting.
	 */
	private PMEntityRealm entityRealm;


	public MeetingPlugin( Application application, PMEntityRealm entityRealm ) {
		this.application = application;
		this.entityRealm = entityRealm;
	}

	public void createNew( DateTime date, String text ) {
		
	}
	
	/**
	 * Returns the start of the earliest meeting the user attends that began before now. The query
	 * skips closed meetings and has no size limit, so all open past meetings are fetched and only the first
	 * one is used.
	 */
	public Date findEarliestOverdue() {

		final Document employeeDocument = getProjectile().getUser();
		if( employeeDocument == null ) {
			return null;
		}

		final Query query = Query.create( true, "Meeting" );
		// CONTAINS matches meetings whose AttendeesClient values include the user's link.
		query.add( Query.exp( "AttendeesClient", "CONTAINS", new Value( employeeDocument.createDocumentLink() )));
		query.add( "Start", "<", new Value( application.now() ) );
		query.add( "Closed", "!=", new Value( true ) );
		query.sort( "Start", true );

		final CollectionDocument documents = application.perform( query, "Default" );
		if( documents.getDocumentCount() == 0 ) {
			return null;
		}
		final DateTime result = documents.getDocument( 0 ).dateValue( "Start" );
		return result == null ? null : result.getTime();
	}

	public String getName() {
		return "Meeting";
	}

	public boolean getSupportsAutoClose() {
		ProjectileSettings projectileSettings = application.getComponentOfType( ProjectileSettings.class );
		// Auto close follows the global setting for intro documents.
		return projectileSettings.getAutoCloseIntroDocuments();
	}

	public boolean getSupportsNewEntry() {
		return true;
	}

	public List<ConsolidateEntry> loadEntries( Date start, Date end, boolean loadClosed ) {
		final Document employeeDocument = getProjectile().getUser();
		// Without a user or a "Meeting" template, the empty list is returned before any query
		// runs.
		if( employeeDocument == null || application.getTemplate( "Meeting" ) == null ) {
			return Collections.emptyList();
		}

		final List result = new ArrayList();

		final Query query = Query.create( true, "Meeting" );
		query.add( Query.exp( "AttendeesClient", "CONTAINS", new Value( employeeDocument.createDocumentLink() ) ) );
		// Start is inclusive and end exclusive, so a meeting starting exactly at end belongs to
		// the next window.
		query.add( "Start", ">=", new Value( new DateTime( start ) ) );
		query.add( "Start", "<", new Value( new DateTime( end ) ) );
		if( !loadClosed ) {
			// Closed meetings are excluded only when loadClosed is false.
			query.add( "Closed", "!=", new Value( true ) );
		}
		query.sort( "Start", true );

		final CollectionDocument documents = application.perform( query, "Default" );
		// The config is fetched once and reused for every caption in the loop.
		final ConsolidateViewConfig config = getProjectile().getConsolidateViewConfig();

		for( int i = 0; i < documents.getDocumentCount(); i++ ) {

			final Document document = documents.getDocument( i );
			final Meeting meeting = (Meeting) entityRealm.create( document );

			// The loop keeps query order, so entries are sorted by ascending start.
			result.add( MeetingEntry.createEntry( this, meeting, config.createCaption( document ) ) );
		}

		return result;
	}

	public void actionPerformed( ActionEvent e ) throws Exception {

		final String entryId = e.getActionCommand();
		// The action command is used as the key of a Meeting document in the "Default" datastore.
		final DocumentLink link = new DocumentLink( "Default", "Meeting", new Value( entryId ) );
		try {
			application.show( application.getDocument( link ) );
		} catch( DataNotFoundException ex ) {
			// A missing meeting is reported in the current view instead of being thrown.
			application.getCurrentView().show( ex );
		}
	}

	private Projectile getProjectile() {

		return application.getComponentOfType( Projectile.class );
	}
}
// EOF
