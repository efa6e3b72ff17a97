package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.modules.productManagement.Comments;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Document action listener: invoked whenever certain actions occur on the
 * ModuleHead document
 *
 * <ul>
 * <li>ValidityChecking: Triggered by SaveButton when user tries to save the
 * document. Validity of the document shall be checked and displayed to the user
 * if there are any issues worth mentioning.
 * </li>
 * <li>AcceptChange: Triggered by SaveButton before the document is being saved.
 * This allows for custom code to be executed immediately before the document is
 * being saved</li>
 * </ul>
 *
 */
public class ActionListener_ModuleHead extends DefaultActionListener {

    /*
     * After create document
    */
    public void afterCreate(ActionEvent actionEvent, Document document) throws Exception
    {
            Application application = document.getApplication();
            
            // When product management supplies a static component type, it replaces the
            // depth-based Type entirely.
            if (application.getModule("ProductManagement")!=null && (((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType()  != null))
            {
                document.setValue("Type", ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType());
            }
            else
            {
                int level = getLevel(document);            
                int maxLevel = getMaxLevel(application);
                // The same cap as in onChange_Parent: -1 means Module_Type is empty and no limit
                // applies.
                if (maxLevel != -1 && level > maxLevel)
                {
                    level = maxLevel;
                }

                document.setValue("Type", level);
            }
    }
    
    //Change action
    public void onChange_CurrentVersionNumber(ActionEvent actionEvent, Document document) throws Exception {
        Application application = document.getApplication();

        // The prompt appears only when the state is not 0 and the document has sub-modules.
        if (document.getState() != 0) {
            if (!document.getValue("SubModules").isNull()) {
                Document dialogData = new Document(application);
                // ask the user, if if the change of the CurrentVersionNumber will be inherit for all SubModules.

                String message = "If the change of the field current version will be inherited in the sub-modules ?";

                LocalizedString locMess = new LocalizedString("Application", message);
                dialogData.addValue("Caption", locMess.toStringThis(application.getLanguage()), false);
                dialogData.setProperty("Caption", "Type", "BOOLEAN");
                dialogData.setProperty("Caption", "Enabled", "0");
                dialogData.setProperty("Caption", "Caption", "");
                dialogData.setProperty("Caption", "TextColumns", "150");
                // A link to this module travels inside the hidden dialog data, so the callback can
                // reload the module once the user confirms.
                dialogData.addValue("ModulLink", new Value(document.createDocumentLink()), false);
                dialogData.setProperty("ModulLink", "Visible", "0");

                // promp the user if current version number schould inerit
                String dialogName = null;
                // The callback runs after the user answers. The document save below does not wait
                // for it.
                SimpleInputDialog dialog = new SimpleInputDialog(dialogName, dialogData, new ExtendedActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent actionEvent) throws DatastoreException, ApplicationException {
                        View view = (View) actionEvent.getSource();
                        Document data = view.getDocument();
                        
                        
                        Application application = data.getApplication();

                        if (actionEvent.getActionCommand().equals("OK")) {

                            if (data.hasValue("ModulLink") && !data.getValue("ModulLink").isNull()) {
                                Document module = null;
                                try {
                                    module = application.getDocument(data.documentLinkValue("ModulLink"));
                                } catch (AccessException ex) {
                                    application.log(ex);
                                }
                                if (module != null) {

                                    // all change in the module should be inherit its sub Modules
                                    Value currentVersionNumber = module.getValue("CurrentVersionNumber");
                                    // The walk is deep and ignores access rights, so every nested
                                    // sub-module is updated whatever the user may see.
                                    CollectionDocument submodules = getSubModules(true, false, module);

                                    // Datastore actions are switched off, so saving the
                                    // sub-modules does not fire their own listeners, which would
                                    // repeat this prompt.
                                    application.getDatastore("Default").activateActions(false);

                                    try {
                                        for (int i = 0; i < submodules.getDocumentCount(); i++) {
                                            DocumentLink projectLink = submodules.getDocumentLink(i);
                                            Document moduleFromSub = application.load(projectLink);
                                            moduleFromSub.setValue("CurrentVersionNumber", currentVersionNumber);
                                            try {
                                                moduleFromSub.save(true);
                                            } catch (DatastoreException ex) {
                                                // A failed save is logged and the loop continues
                                                // with the next sub-module.
                                                application.log(ex);
                                            }
                                        }
                                    } finally {
                                        // Actions are switched back on once the loop finishes,
                                        // whatever the outcome.
                                        application.getDatastore("Default").activateActions(true);
                                    }
                                }
                            }
                            application.close(view);

                        } else {
                            application.close(view);
                        }
                    }
                });

                // show the window
                document.getApplication().show(dialog);
                // This saves the head document right after the dialog is shown, before the user
                // has answered.
                document.save(true);
            }
        }
    }

    /**
     * Returns the direct sub-modules and, when deep is set, their nested sub-modules too. A null
     * or deleting document gives an empty collection.
     */
    public CollectionDocument getSubModules(boolean deep, boolean useAccessRights, Document document) {
        Application application = document.getApplication();

        // The application is read from the document before this check, so a null document fails
        // there first.
        if (document == null || application.isDeleting(document)) {
            return new CollectionDocument(application, false);
        }

        Projectile projectile = application.getComponentOfType(Projectile.class);

        ValueList localSubCollection = document.collectionValue("SubModules");

        if (localSubCollection.size() == 0) {
            return new CollectionDocument(application, false);
        }

        CollectionDocument subModules = new CollectionDocument(application, false);

        for (Value modulLinkValue : localSubCollection) {
            try {
                Document moduleDocument = null;
                
                if (useAccessRights) {
                    // getDocument is used with access rights and load without them. Modules the
                    // user may not access are skipped silently.
                    moduleDocument = application.getDocument(modulLinkValue.documentLinkValue());
                } else {
                    moduleDocument = application.load(modulLinkValue.documentLinkValue());
                }
                
                subModules.addDocument(moduleDocument);
            } catch (AccessException ex) {
                
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
        }

        if (deep) {
            // use the local version collection, otherwise subversions might get added.
            // not sub versions but deep sub modules are needed here
            
            for (Value moduleLinkValue : localSubCollection) {
                try {
                    Document moduleDocument = null;

                    if (useAccessRights) {
                        moduleDocument = application.getDocument(moduleLinkValue.documentLinkValue());
                    } else {
                        moduleDocument = application.load(moduleLinkValue.documentLinkValue());
                    }
                    
                    if (moduleDocument != null) {
                        CollectionDocument submodules = getSubModules(deep, useAccessRights, moduleDocument);
                        
                        // Nested results are appended with false, the same flag used when the
                        // collections are created above.
                        subModules.add(submodules, false);
                    }
                } catch (DataNotFoundException ex) {
                    application.log(ex);

                } catch (AccessException ex) {
                }
            }
        }

        return subModules;
    }



    //Change action
    // the selected parent has changed, so the type of the module changes too.
    public void onChange_Parent(ActionEvent actionEvent, Document document) throws Exception {
         Application application = document.getApplication();

         // The Type is recalculated from the new parent only while the state is 0.
         if (document.getState() == 0)
         {
             if (application.getModule("ProductManagement")!=null && (((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType()  != null))
                {
                    document.setValue("Type", ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType());
                }
                else
                {
                    int level = getLevel(document);
                    int maxLevel = getMaxLevel(application);
                    if (maxLevel != -1 && level > maxLevel)
                    {
                        level = maxLevel;
                    }
                    document.setValue("Type", level);
                }
         }
    }

    public void beforeInsert(ActionEvent actionEvent, Document document) throws Exception{
        Application application = document.getApplication();

        ProductAccessManagement productAccessManagement = application.getComponentOfType(ProductAccessManagement.class);
        // Insertion fails unless the product access check passes. Any exception it throws
        // propagates.
        productAccessManagement.checkAccess(document, false);
    }

    public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception
    {
        Application application = document.getApplication();


        // A copy of this document, reloaded from the datastore, holds the stored values for
        // comparison with the pending edits.
        Document oldDocument = new DocumentImpl(document, true, false);
        // Notifications are turned off on the copy, so reloading it does not trigger listeners.
        oldDocument.setNotifyOn(false);
        try {
            oldDocument.reload();
        } catch (DatastoreException ex) {
            application.handleException(ex);
            // If the stored state cannot be read, the update is rejected.
            throw ex;
        }

        ProductAccessManagement productAccessManagement = application.getComponentOfType(ProductAccessManagement.class);
        // The access check runs before any linked ticket is changed.
        productAccessManagement.checkAccess(document, false);

        // Compare Parent, add comment if different
        Value oldParent = new Value("");
        Value newParent = new Value("");
        if (!oldDocument.getValue("Parent").isNull()) {
            oldParent = oldDocument.getValue("Parent");
        }
        newParent = document.getValue("Parent");
        // A changed Parent adds a comment carrying the old parent, or an empty value if there was
        // none.
        if (!oldParent.compareTo((byte) 0, newParent)) {
            Comments.addComment(document, application.getCaption("CommentView", "New sub module added:"), oldParent);
        }


        // Defaults to true when product management is absent. Otherwise the module's setting
        // decides.
        boolean copyProjectsToTicket = true;
        if (application.getModule("ProductManagement") != null) {
            ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
            copyProjectsToTicket = module.copyProjectsToTicket();
        }

        // add the selected Project to all the Ticket.
        // Only if the collection of the project to the module changes
        if (copyProjectsToTicket && document.getState() != 0) {
            ValueList oldProjects = oldDocument.collectionValue("Projects");
            ValueList newProjects = document.collectionValue("Projects");
            // Any change in the projects triggers the copy.
            if (!sameValues(oldProjects, newProjects)) {
                // project collection has changed, so we have to update all the linked tickets
                ValueList tickets = document.collectionValue("Tickets");  // collection of all linked ticket
                for (int i = 0; i < tickets.size(); i++) {

                    Document ticket = null;
                    try {
                        // get the data of the ticket
                        DocumentLink ticketLink = tickets.get(i).documentLinkValue();
                        // Access control is switched off, so tickets the user cannot see are
                        // updated as well.
                        ticketLink.setAccessControl(false);
                        ticket = application.getDocument(ticketLink);
                    } catch (AccessException ex) {
                        application.log(ex);

                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    if (ticket != null) {
                        ticket.collectionValue("Projects").clear();
                        // The ticket's Projects collection is replaced with this module's new
                        // projects, and each ticket is saved on its own.
                        ticket.collectionValue("Projects").add(newProjects, false, (byte) 1);

                        // save the document
                        ticket.save(true);                     
                    }
                }
            }

            // add the selected Jobs to all the Ticket.
            // Only if the collection of the job to the module changes
            // almost same procedure as by projects
            ValueList oldJobs = oldDocument.collectionValue("Jobs");
            ValueList newJobs = document.collectionValue("Jobs");
            // Jobs follow the same rule, so any change in the jobs is copied.
            if (!sameValues(oldJobs, newJobs)) {
                // job collection has changed, so we have to update all the linked tickets
                ValueList tickets = document.collectionValue("Tickets");  // collection of all linked ticket
                for (int i = 0; i < tickets.size(); i++) {

                    Document ticket = null;
                    try {
                        // get the data of the ticket
                        DocumentLink ticketLink = tickets.get(i).documentLinkValue();
                        ticketLink.setAccessControl(false);
                        ticket = application.getDocument(ticketLink);
                    } catch (AccessException ex) {
                        application.log(ex);

                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    if (ticket != null) {
                        ticket.collectionValue("Jobs").clear();
                        ticket.collectionValue("Jobs").add(newJobs, false, (byte) 1);

                        // save the document
                        ticket.save(true);
                    }
                }
            }
        }

        // refresh overview, if active field changed
        if (document.hasValue("Active") && document.getValue("Active").hasChanged()) {
            ValueList versions = document.collectionValue("Versions");
            // Only the first version is reported as changed, so the query manager refreshes it
            // when Active changes.
            if (versions.size() > 0) {
                Document version = application.load(versions.get(0).documentLinkValue());
                application.getQueryManager().wasChanged(version);
            }
        }
    }

    /**
     * Called immediately after a new module document has been inserted into
     * the datastore.
     *
     * Creates the first ModuleVersion if the product management module is
     * configured to do so.
     *
     *
     * Called by the event afterInsert
     *
     *
     * @param actionEvent Event information
     * @param document The ModuleHead document
     * @throws Exception If something fails
     */
    public void afterInsert(ActionEvent actionEvent, Document document) throws Exception {
        Application application = document.getApplication();

        if (application.getModule("ProductManagement")!=null && ((ProductManagementModule)application.getModule("ProductManagement")).autoCreateVersion0())
        {
            // create first version document
            Document version = application.createDocument("ModuleVersion");
            version.setValue("ModuleHead", new DocumentLink(document));
            version.setValue("Name", "1");
            version.setValue("VersionNumber", "1");
            version.setValue("VersionDate", Server.getServer().now());
            version.save(true);
            // The head is reloaded so that it reflects the version just saved with a link back to
            // it.
            document.reload();
        }
        Comments.addComment(document, application.getCaption("CommentView", "New sub module created:"), null);
    }

    /**
     * Called immediately before a module head document is being deleted from
     * the datastore.
     *
     * Called by the event beforeDelete
     *     
     * @param actionEvent Event information
     * @param document The ModuleHead document
     * @throws Exception If something fails
     */
    public void beforeDelete(ActionEvent actionEvent, Document document) throws Exception {
        Application application = document.getApplication();
        Comments.addComment(document, application.getCaption("CommentView", "Sub module deleted:"), null);
    }

    /**
     * Called when the user clicks on the save button and the document is to be
     * validated.
     *
     * @param actionEvent Event information
     * @param document The ModuleHead document
     * @return true if document is valid, false otherwise
     */
    @Override
    public boolean validityChecking(ActionEvent actionEvent, Document document) {
        // check all values
       DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate(document);
        // The document's previous validity is cleared first, so the merge below returns only the
        // validator's result.
        document.setValidity(null);
        if (validity == null) {
            validity = document.getValidity();
        } else {
            validity.add(document.getValidity());
        }
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }

        return true;
    }

    private boolean sameValues(ValueList a, ValueList b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).compareTo((byte) 0, b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int getMaxLevel(Application application) {
        return application.getCollectionManager().getCollection("Module_Type").size() - 1;
    }

    private int getLevel(Document module) {
        // Depth below Parent works like the ParentModule depth in the module listener: an
        // inaccessible parent counts as a root, and a datastore error yields 1.
        if (module.documentLinkValue("Parent") != null) {
            DocumentLink link = module.documentLinkValue("Parent");
            link.setAccessControl(false);
            try {
                Document parent = module.getApplication().getDocument(link);
                return getLevel(parent) + 1;
            } catch (DatastoreException ex) {
                module.getApplication().log(ex);
                return 1;
            } catch (AccessException ex) {
                return 0;
            }
        }

        return 0;
    }
}
