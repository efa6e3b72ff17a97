/*
 * Loads the current user's actions for the consolidated overview and opens them when clicked. It
 * also finds the oldest overdue action and starts new ones. loadEntries and findEarliestOverdue
 * build the same user filter, on the Employee field alone or also on Creator, and query Action
 * documents in the Default store. loadEntries also filters results by the linked project's state.
 * The current user and config come from the Projectile component looked up on each call.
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
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.intro.consolidate.config.ConsolidateViewConfig;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Modul um offene Aktionen anzuzeigen
 */
public class ActionsPlugin implements ConsolidatePlugin, ApplicationComponent {

    private Application application;
    private PMEntityRealm entityRealm;


    /**
     * Konstruktor
     *
     * @param application Applikation
     * @param entityRealm EntityRealm
     */
    public ActionsPlugin(Application application, PMEntityRealm entityRealm) {
        this.application = application;
        this.entityRealm = entityRealm;
    }


    /**
     * Methode um den Namen des Modules nach aussen zu geben
     *
     * @return Name des Modules
     */
    @Override
    public String getName() {

        return "Actions";

    }


    /**
     * With no logged-in user the result is empty. Otherwise actions with start <= Date < end are
     * queried, only unchecked ones unless loadClosed is set, and sorted by Date. A result is kept
     * when it has no readable project, the allowed project states list is empty, or the project's
     * Active value is in that list. With allowed states [1], an action whose project has Active 0
     * is skipped.
     */
    public List loadEntries(Date start, Date end, boolean loadClosed) {

        Projectile projectile = getProjectile();

        Document employeeDocument = projectile.getUser();

        if (employeeDocument == null) {

            return Collections.EMPTY_LIST;

        }

        List result = new ArrayList();

        Query query = Query.create(true, "Action");

        DocumentTemplate actionTemplate = application.getTemplate("Action");

        // Optional: alle Aktionen anzeigen, bei denen der Benutzer Ersteller ODER Sachbearbeiter ist

        boolean showHisActionsOfCreator = false;

        // The creator filter is enabled only when the Creator field's ShowHisActionsInIntro
        // property has the string value "1".
        if (actionTemplate.hasValue("Creator")
                && actionTemplate.getField("Creator").getProperty("ShowHisActionsInIntro") != null
                && actionTemplate.getField("Creator").getProperty("ShowHisActionsInIntro").stringValue().equals("1")) {

            showHisActionsOfCreator = true;

        }

        if (actionTemplate != null && showHisActionsOfCreator) {

            query.add(Query.or(Query.exp("Employee", "=", new Value(employeeDocument.createDocumentLink())),
                    Query.exp("Creator", "=", new Value(employeeDocument.createDocumentLink()))));

            }
        else {

            query.add(Query.exp("Employee", "=", new Value(employeeDocument.createDocumentLink())));

        }

        query.add("Date", ">=", new Value(new DateTime(start)));

        query.add("Date", "<", new Value(new DateTime(end)));

        if (!loadClosed) {
            query.add("Checked", "=", new Value(false));
        }

        query.sort("Date", true);


        CollectionDocument documents = application.perform(query,
            "Default");

        ConsolidateViewConfig config = projectile.getConsolidateViewConfig();

        ValueList allowedProjectStates = config.getAllowedProjectStates(query.getDocumentType());

        for (int i = 0; i < documents.getDocumentCount(); i++) {

            Document document = documents.getDocument(i);

            Document project = null;

            // A missing project is logged and an inaccessible one ignored; both leave project
            // null, so the action is still listed.
            try {
                project = document.followLink("Project", false);
            }
            catch (DataNotFoundException e) {
                application.log(e);
            }
            catch (AccessException e) {
                // Kein Projekt angegeben
            }

            if (project == null || allowedProjectStates.isEmpty() ||
                allowedProjectStates.contains(project.getValue("Active"))) {

                Action action = (Action) entityRealm.create(document);

                result.add(ActionsEntry.createEntry(application, this, action, config.createCaption(document)));

            }

        }

        return result;

    }


    /**
     * The action command is taken as the id of an Action document in the Default store; if no such
     * document is found, the error is shown in the current view.
     */
    public void actionPerformed(ActionEvent actionEvent)
        throws Exception {

        String entryId = actionEvent.getActionCommand();

        DocumentLink link = new DocumentLink("Default",
            "Action",
            new Value(entryId));

        try {
            Document document = application.getDocument(link);

            application.show(document);
        }
        catch (DataNotFoundException ex)
        {

            application.getCurrentView().show(ex);
        }

    }


    /**
     * Returns the date of the oldest unchecked action before now that matches the same user filter
     * as loadEntries. It returns null when there is no user, no match, or the matching action has
     * no date.
     */
    public Date findEarliestOverdue() {

        Document employeeDocument = getProjectile().getUser();

        if (employeeDocument == null) {

            return null;

        }

        Query query = Query.create(true, "Action");

        DocumentTemplate actionTemplate = application.getTemplate("Action");

        // Optional: alle Aktionen anzeigen, bei denen der Benutzer Ersteller ODER Sachbearbeiter ist

        boolean showHisActionsOfCreator = false;

        if (actionTemplate.hasValue("Creator")
                && actionTemplate.getField("Creator").getProperty("ShowHisActionsInIntro") != null
                && actionTemplate.getField("Creator").getProperty("ShowHisActionsInIntro").stringValue().equals("1")) {

            showHisActionsOfCreator = true;

        }

        if (showHisActionsOfCreator) {

            query.add(Query.or(Query.exp("Employee", "=", new Value(employeeDocument.createDocumentLink())),
                    Query.exp("Creator", "=", new Value(employeeDocument.createDocumentLink()))));

        }
        else {

            query.add(Query.exp("Employee", "=", new Value(employeeDocument.createDocumentLink())));

        }

        query.add("Date", "<", new Value(application.now()));
        // Only dates after this fixed 1970 date count as overdue.
        query.add("Date", ">", new Value(new DateTime(1970, 0, 1)));
        query.add("Checked", "=", new Value(false));
        query.sort("Date", true);
        // With the sort by Date, limiting the result to one row makes the single result the
        // earliest match.
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );

        CollectionDocument documents = application.perform(query,
            "Default");


        if ( documents.getDocumentCount() == 0 )
        {

            return null;

        }


        DateTime result = documents.getDocument( 0 ).dateValue( "Date" );

        return result == null ? null : result.getTime();
    }


    private Projectile getProjectile() {

        return application.getComponentOfType(Projectile.class);

    }


    public boolean getSupportsNewEntry() {

        return true;

    }


    /**
     * Opens an unsaved Action with date, note and the current user as Employee set in advance, and
     * with the Customer field visible and the Contact field enabled.
     */
    public void createNew(DateTime date, String text) {

        Document document = application.create("Action");
        document.setValue("Date", date);
        document.setValue("Note", text);
        document.setValue("Employee", getProjectile().getUser().createDocumentLink());
        document.setProperty("Customer", "Visible", new Value(true));
        document.setProperty("Contact", "Enabled", new Value(true));

        try {
            application.show(document);
        }
        catch (ApplicationException ex) {
            application.show(ex);
        }

    }


    /**
     * Whether entries may be closed automatically comes from the global ProjectileSettings, not
     * from this plugin.
     */
    public boolean getSupportsAutoClose() {

        ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);

        return projectileSettings.getAutoCloseIntroDocuments();

    }
}
