/*
 * Lists the current user's appointments (TimeEntry documents) in the requested window, opens one
 * when clicked and creates new ones from the consolidate view. loadEntries queries by user and
 * date and drops entries whose linked project has a state outside the configured allowed list. It
 * wraps the rest with DatesEntry.createEntry, passing today so past appointments show as closed.
 * createNew prefills a TimeEntry for the user and opens it. Auto-close follows ProjectileSettings.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.TimeEntry;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DatesPlugin implements ConsolidatePlugin,
									ApplicationComponent {

	private Application application;
	private PMEntityRealm entityRealm;

	public DatesPlugin(Application application, PMEntityRealm entityRealm) {
		this.application = application;
		this.entityRealm = entityRealm;
	}

	@Override
	public String getName() {
		return "Dates";
	}

	public List loadEntries(Date start, Date end, boolean loadClosed) {
		Projectile projectile = getProjectile();

		Document employeeDocument = projectile.getUser();

		// With no current user there is nothing to put in the Users filter, so nothing is listed.
		if ( employeeDocument == null ) {
			return Collections.EMPTY_LIST;
		}
		
		DateTime today = application.now();
		today.setMidnight(false);

		// Without loadClosed, appointments before today are cut off by raising start.
		if ( !loadClosed && start.before(today.getTime())) {
			start = today.getTime();
		}

		List result = new ArrayList();

		Query query = Query.create(true, "TimeEntry");
		// Only appointments that list the current employee among their Users are matched. The Date
		// range includes start and excludes end.
		query.add(Query.exp("Users", "contains", new Value(employeeDocument.createDocumentLink())));
		query.add("Date", ">=", new Value(new DateTime(start)));
		query.add("Date", "<", new Value(new DateTime(end)));
		query.sort("Date", true);

		CollectionDocument documents = application.perform(query, "Default");

		ConsolidateViewConfig config = projectile.getConsolidateViewConfig();
		
		ValueList allowedProjectStates = config.getAllowedProjectStates(query.getDocumentType());

		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			Document document = documents.getDocument(i);

			Document project = null;
			
			try {
				// A missing or unreadable project leaves project null, which counts as allowed
				// below. Missing projects are logged; access denials are not.
				project = document.followLink("Project", false);
			} catch ( DataNotFoundException e ) {
				application.log( e );
			} catch (AccessException e) {
				// ignore, not allowed to follow the project
			}

			// The entry is kept when it has no project, when no state restriction is configured,
			// or when the project's Active value is one of the allowed states.
			if ( project == null
					|| allowedProjectStates.isEmpty() 
					|| allowedProjectStates.contains( project.getValue("Active") ) ) {
				
				TimeEntry timeEntry = (TimeEntry) entityRealm.create(document);

				DatesEntry entry = DatesEntry.createEntry(this, timeEntry, today.getTime(), config.createCaption(document));

				result.add(entry);
			}
		}

		return result;
	}

	public void actionPerformed(ActionEvent actionEvent) throws Exception {
		// The action command is the TimeEntry id that createEntry put on the entry's Action.
		String entryId = actionEvent.getActionCommand();

		DocumentLink link =
            new DocumentLink("Default", "TimeEntry", new Value(entryId));
		
		try {
			application.show( application.getDocument(link) );
		} catch ( DataNotFoundException ex ) {
			application.getCurrentView().show( ex );
		}
	}

	public Date findEarliestOverdue() {
		return null;
	}

	private Projectile getProjectile() {
		return application.getComponentOfType( Projectile.class );
	}

	public boolean getSupportsNewEntry() {
		return true;
	}

	public void createNew(DateTime date, String text) {
		// The new document is filled in and shown but not saved here, so the user can still edit
		// or discard it.
		Document document = application.create("TimeEntry");

		document.setValue("Date", date);
		// DateEnd is set equal to Date, giving a zero-length appointment at the chosen date.
		document.setValue("DateEnd", date);

		document.setValue("Name", text);

		document.collectionValue("Users").add(
				new Value(getProjectile().getUser().createDocumentLink()));

		try {
			application.show(document);
		} catch (ApplicationException ex) {
			application.show( ex );
		}
	}

	public boolean getSupportsAutoClose() {
		
		ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);
		
		return projectileSettings.getAutoCloseIntroDocuments();
	}

}
