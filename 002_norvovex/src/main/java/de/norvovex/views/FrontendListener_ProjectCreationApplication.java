/*
 * Backs a form that creates or updates a sub project under a project. Confirming Project suggests
 * a sub project number and gathers the confirmation lines of every ConfirmationHeader of that
 * project. Both actions first check the required fields and compare the sales volume with the
 * parent's CurrentOfferAmountNetto. They then call perform, which writes the sub project, lowers
 * the parent's offer amount, creates a SalesPipeline entry and sends internal mails.
 */
package de.norvovex.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FrontendListener ProjectCreationApplication.
 */
public class FrontendListener_ProjectCreationApplication extends AbstractFrontendListener
{
    public void onConfirm_Project (ActionEvent e, View view) throws Exception
    {
        Document document = view.getDocument ();
        Application application = view.getApplication ();

        // The suggestion adds "-XXX" to the linked project number; for example, "P100" gives
        // "P100-XXX".
        document.setValue ("SubProjectNumber", document.getLinked ("Project.Number") + "-XXX");

        // add confirmation lines of the project
        ValueList lines = new ValueList ();
        if (!document.getValue ("Project").isNull ())
        {
            Query query = Query.create (false, "ConfirmationHeader");
            query.add (Query.exp ("Project", "=", document.getValue ("Project")));

            for (Document confirmation : application.perform (query))
            {
                lines.addAll (confirmation.collectionValue ("ConfirmationLines"));
            }
        }
        document.setValue ("ConfirmationLines", lines);
    }

    /**
     * Updates an existing sub project, so it requires SubProject instead of the new sub project's
     * number, description and leader.
     */
    public void modifySubProject (ActionEvent e, View view) throws Exception
    {
        if (!checkSaved (view))
            return;

        Application application = view.getApplication ();
        Document document = view.getDocument ();

        String[] fields =
        { "Project", "OrderIntervalBegin", "OrderIntervalEnd", "ConfirmationLines", "SubProject" };
        String message = check (document, fields);
        if (!message.isEmpty ())
        {
            view.showError (message);
            return;
        }

        Document subProject = perform (document, false);

        application.show (subProject);

    }

    /**
     * Creates a new sub project, so it requires its number, description and leader.
     */
    public void addNewProject (ActionEvent e, View view) throws Exception
    {
        if (!checkSaved (view))
            return;

        Application application = view.getApplication ();
        Document document = view.getDocument ();

        String[] fields =
        { "Project", "OrderIntervalBegin", "OrderIntervalEnd", "ConfirmationLines", "SubProjectNumber",
                "SubProjectDescription", "SubProjectLeader" };
        String message = check (document, fields);
        if (!message.isEmpty ())
        {
            view.showError (message);
            return;
        }

        Document subProject = perform (document, true);

        application.show (subProject);

    }

    /**
     * Returns an empty string when everything passes; callers test that with isEmpty. Each empty
     * field adds a line ending in "<br>". A notice is also added when VolumeOfSales exceeds the
     * project's CurrentOfferAmountNetto.
     */
    private String check (Document document, String[] fields) throws Exception
    {
        String message = "";

        Application application = document.getApplication ();

        for (String field : fields)
        {
            if (document.getValue (field).isNull ())
                message = message + Phrase.mustNotBeEmpty (Loc.name (field).toString (application)).toString (application) + "<br>";
        }

        if (!document.getValue ("Project").isNull ())
        {
            Document project = document.followLink ("Project", false);
            double diff = project.doubleValue ("CurrentOfferAmountNetto") - document.doubleValue ("VolumeOfSales");
            // For example, an offer amount of 1000 and a volume of 1200 give -200, so the notice
            // is added; equal amounts give 0 and pass.
            if (diff < 0)
            {
                message =
                        message
                                + Phrase.notAllowed (
                                        Loc.name ("Sales Target").toString (application) + " > " + Loc.name ("Offer Price").toString (application))
                                        .toString (application);
            }
        }

        return message;
    }

    /**
     * Loads or creates the sub project, copies the form's values into it and saves it. It then
     * lowers the parent's offer amount, adds a sales pipeline entry and notifies the people
     * involved. With create true the sub project gets the parent link, number, description and
     * leader from the form.
     */
    private Document perform (Document document, boolean create) throws Exception
    {
        Application application = document.getApplication ();

        Document project = document.followLink ("Project", false);

        Document subProject = null;

        if (create)
        {
            subProject = application.create ("Project");

            subProject.setValue ("ParentProject", new Value (project));
            subProject.setValue ("Number", document.getValue ("SubProjectNumber"));
            subProject.setValue ("Description", document.getValue ("SubProjectDescription"));
            subProject.setValue ("ProjectResponsibility", document.getValue ("SubProjectLeader"));
        }
        else
        {
            subProject = document.followLink ("SubProject", false);
        }

        // A new sub project starts at 0, so its whole volume is taken from the parent below.
        double previousVolume = create ? 0 : subProject.doubleValue ("CurrentOfferAmountNetto");
        subProject.setValue ("CurrentOfferAmountNetto", document.getValue ("VolumeOfSales"));
        
        subProject.setValue ("OrderIntervalBegin", document.getValue ("OrderIntervalBegin"));
        subProject.setValue ("OrderIntervalEnd", document.getValue ("OrderIntervalEnd"));

        String notes = document.stringValue ("Notes");
        // A parent Note is put before the form's Notes, separated by a newline.
        if (project.stringValue ("Note") != null)
        {
            String projectNote = project.stringValue ("Note");
            notes = projectNote + "\n" + notes;
        }

        subProject.setValue ("Note", notes);

        // The sub project is saved before the parent is changed.
        subProject.save (true, false);

        // Parent offer amount is reduced by the volume; example 1000 minus 300 leaves 700.
        // Modifying subtracts only the change against the sub project's previous volume.
        double diff = project.doubleValue ("CurrentOfferAmountNetto") - (document.doubleValue ("VolumeOfSales") - previousVolume);
        // For example, when modifying with a parent amount of 700, a previous volume of 300 and a
        // new volume of 400, the result is 700 - 100 = 600.
        project.setValue ("CurrentOfferAmountNetto", diff);

        project.save (true, false);

        Document newSalesPipeline = application.create ("SalesPipeline");
        newSalesPipeline.setValue ("Customer", document.getValue ("Customer"));
        newSalesPipeline.setValue ("Project", new Value (subProject));
        newSalesPipeline.setValue ("SalesPhase", "4(L) - Direct request registred");
        // The new pipeline entry links to the sub project and is placed under the parent project's
        // SalesPipeline.
        newSalesPipeline.setValue ("ParentCatalog", project.getValue ("SalesPipeline"));
        newSalesPipeline.save (true, false);

        String message =
                "New subproject ordered - Number " + subProject.getValue ("Number") + " - Leader is "
                        + application.getCaption (subProject.documentLinkValue ("ProjectResponsibility"), false);
        DocumentLink link = subProject.createDocumentLink ();

        // Duplicates are removed only within one call, so a user named in more than one of these
        // values gets more than one mail.
        sendMail (application, subProject.getValue ("ProjectResponsibility"), message, link);
        sendMail (application, document.getValue ("UnitLeader"), message, link);
        sendMail (application, document.getValue ("Notifications"), message, link);

        return subProject;
    }

    /**
     * Accepts a single link or a collection of links. Null, empty or other value types send
     * nothing. Each entry is resolved to a user of the current client through the
     * DirectoryService. Entries without a user are skipped, and users already collected in this
     * call are not added again.
     */
    private void sendMail (Application application, Value value, String message, DocumentLink subProject)
    {
        Collection<User> users = new ArrayList<User> ();
        String clientId = application.getClientId ();
        DirectoryService directoryService = application.getComponentOfType (DirectoryService.class);

        ValueList employees = new ValueList ();
        if (value != null && !value.isNull ())
        {
            // 8: single document link, 7: collection
            if (value.getType () == 8)
                employees.add (value);
            else if (value.getType () == 7)
                employees = value.collectionValue ();
        }

        for (Value employee : employees)
        {
            User user = directoryService.getUser (clientId, employee);

            if (user != null && !users.contains (user))
                users.add (user);
        }

        for (User user : users)
        {
            // Each user gets the same subject, message and link to the sub project.
            BSM.sendInternalMail (application, user, "Subproject Creation", message, subProject);
        }
    }
}
