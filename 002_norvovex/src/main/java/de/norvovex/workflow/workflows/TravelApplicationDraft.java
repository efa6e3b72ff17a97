/*
 * Runs a voting workflow for a travel application draft and writes each stage's result into the
 * linked document's "TravelApplicationChecked" value. The constructor registers read-only workflow
 * fields copied from the travel templates, and initActions persists the same names. Level 1 marks
 * the document as applied for clearance and refreshes its views, and level 2 applies a configured
 * second-level state. Approval and rejection write the final state. The name "travelApplication"
 * ties everything together: it is the field name, the persisted variable, the key in start
 * arguments and transient vars, and the related document field, so it must stay the same in every
 * place.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.AbstractWorkflowClass;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class TravelApplicationDraft extends AbstractWorkflowClass implements ProjectileWorkflowStandards {

    public TravelApplicationDraft(Application application) {
        // The voters come from the application's Voters component, and the workflow type name
        // comes from the ProjectileWorkflow enum constant, so renaming that constant changes the
        // type this class registers under.
        super(application.getComponentOfType(Voters.class), application, ProjectileWorkflow.Type.TravelApplicationDraft.name());

        // The link field is copied from the "TravelApplicationDraft" field of the Travel template
        // and marked Enabled=false, so the copy shown in ballot and message views is not editable.
        SimpleDocumentField documentField = new SimpleDocumentField(application.getTemplate("Default", "Travel").getField("TravelApplicationDraft"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));

        SimpleWorkflowField workflowField = new SimpleWorkflowField("travelApplication", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);

        workflowProperties.addField(workflowField);

        // Each optional field below is registered only when the draft template has it, and
        // initActions repeats the same has() checks, so the two lists of names must be changed
        // together.
        DocumentTemplate taTmeplate = application.getTemplate("Default", "TravelApplicationDraft");


        // TimeBegin
        if(taTmeplate.has("TimeBegin")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("TimeBegin"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));

                // The workflow names "travelApplicationBegin" and "travelApplicationEnd" differ
                // from the template names TimeBegin and TimeEnd; the persistVar calls in
                // initActions use these workflow names.
                workflowField = new SimpleWorkflowField("travelApplicationBegin", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }


        // TimeEnd
        if(taTmeplate.has("TimeEnd")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("TimeEnd"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));

                workflowField = new SimpleWorkflowField("travelApplicationEnd", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }


        // Project
        if(taTmeplate.has("Project")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("Project"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));

                workflowField = new SimpleWorkflowField("project", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }

        // Purpose
        if(taTmeplate.has("Purpose")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("Purpose"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));


                // Purpose and Destination keep the template field's own capitalisation as their
                // workflow name, which must match the persistVar strings at level 1.
                workflowField = new SimpleWorkflowField("Purpose", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }


        // Destination
        if(taTmeplate.has("Destination")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("Destination"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));


                workflowField = new SimpleWorkflowField("Destination", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }

        // TravelResource
        if(taTmeplate.has("TravelResource")) {
            documentField = new SimpleDocumentField(taTmeplate.getField("TravelResource"));

            if (documentField != null) {
                documentField.getPropertiesMap().put("Enabled", new Value(false));
                // Only the TravelResource copy has its type overwritten before wrapping, so it is
                // not shown with the template's original field type.
                documentField.setType((byte) 0);

                workflowField = new SimpleWorkflowField("TravelResource", documentField);
                workflowField.setShowInBallotView(true);
                workflowField.setShowInShortMessage(true);
                workflowField.setShowInLongMessage(true);
                workflowProperties.addField(workflowField);
            }
        }
    }


    public List<Action> getActions() {
        // extraActions comes from AbstractWorkflowClass; no actions are added here, so the list is
        // whatever the base class holds.
        return extraActions;
    }


    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    /**
     * The level selects the stage: 1 runs when the workflow starts on a document, 2 applies the
     * second-level state, and any other level does nothing.
     */
    public void initActions(ContextData contextData, int level) throws WorkflowException {
        if (level == 1) {
            // Persisting copies the start variables into the instance so later stages can
            // unpersist them; a name persisted here without a field registered in the constructor
            // would not match.
            contextData.persistVar("travelApplication");

            // The template is looked up again through the context's application rather than
            // stored, so the checks reflect the template at start time.
            DocumentTemplate taTmeplate = contextData.getApplication().getTemplate("Default", "TravelApplicationDraft");

            if(taTmeplate.has("TimeBegin")) {
                contextData.persistVar("travelApplicationBegin");
            }

            if(taTmeplate.has("TimeEnd")) {
                contextData.persistVar("travelApplicationEnd");
            }

            if(taTmeplate.has("Project")) {
                contextData.persistVar("project");
            }

            if(taTmeplate.has("Purpose")) {
                contextData.persistVar("Purpose");
            }

            if(taTmeplate.has("Destination")) {
                contextData.persistVar("Destination");
            }

            if(taTmeplate.has("TravelResource")) {
                contextData.persistVar("TravelResource");
            }

            // At level 1 the link is read from the transient start variables, because nothing has
            // been unpersisted yet.
            DocumentLink link = (DocumentLink) contextData.getTransientVars().get("travelApplication");

            try {
                link.setAccessControl(false);
                Application dialogApplication = contextData.getDialogApplication();

                // The document is changed only when a dialog application with a GUI is present;
                // without one, level 1 only persists the variables and leaves
                // "TravelApplicationChecked" as it was.
                if (dialogApplication != null && dialogApplication.hasGui()) {
                    Document document = dialogApplication.load(link);
                    document.setValue("TravelApplicationChecked", TravelApplicationStatus.APPLIED_FOR_CLEARANCE.getName());
                    // After saving and signalling changed rights, every open view of the document
                    // is closed and the document is shown again, so no view keeps the state from
                    // before APPLIED_FOR_CLEARANCE.
                    document.save(true, false);
                    document.rightsChanged();

                    for (View view : dialogApplication.getViewManager().getViewsForDocument(link)) {
                        dialogApplication.close(view);
                    }

                    dialogApplication.show(document);

                    ProjectileDefault projectileDefault = ProjectileImpl.getInstance(dialogApplication).getDefault();

                    // The info dialog appears only when the project default enables confirmation
                    // and a view for the reopened document is found.
                    if(projectileDefault.getInfoConfirmationWorkflow()) {
                        View view = dialogApplication.getViewManager().getViewForDocument(document.createDocumentLink());
                        if (view != null) {
                            String message = new LocalizedString("System", "Workflow has been started to set new check state: $0",
                                    dialogApplication.getCaption("Value.TravelApplicationChecked", TravelStatus.CHECKING.toString())).toString(dialogApplication);

                            view.showDialog(new ViewDialog((byte) 1, message, ""));
                        }
                    }
                }
            } catch (DataNotFoundException ex) {
                // A missing document gets a "cannot load" message; store and application errors
                // share the "setting state" message, and all three keep the cause.
                throw new WorkflowException("Cannot load travel application '" + link + "'", ex);
            } catch (DatastoreException ex) {
                throw new WorkflowException("Error setting travel application state to APPLIED '" + link + "'", ex);
            } catch (ApplicationException ex) {
                throw new WorkflowException("Error setting travel application state to APPLIED '" + link + "'", ex);
            }


        } else if (level == 2) {
            Application application = contextData.getApplication();
            try {
                // At level 2 the link is unpersisted from the instance, so this stage works even
                // when no transient start variables are available.
                Value travelApplicationLink = contextData.unpersist("travelApplication");

                if (travelApplicationLink != null && travelApplicationLink.documentLinkValue() != null) {
                    DocumentLink link = travelApplicationLink.documentLinkValue();
                    link.setAccessControl(false);
                    Document travelApplicationDoc = application.getDocument(link);

                    // SecondLevelState is a property of the TravelApplicationChecked field, not a
                    // document value; for example, if it holds "" the current state stays, but the
                    // document is still saved.
                    Value secondLevelState = travelApplicationDoc.getProperty("TravelApplicationChecked", "SecondLevelState");
                    if(secondLevelState != null && !secondLevelState.stringValue().isEmpty())
                        travelApplicationDoc.setValue("TravelApplicationChecked", secondLevelState.stringValue());
                    travelApplicationDoc.save(true);
                }
            } catch (DatastoreException exp) {
                throw new WorkflowException(exp);
            }
            catch (Exception exp) {
                // Any failure, including a null from getDocument or stringValue, is wrapped
                // without a message and stops the transition.
                throw new WorkflowException(exp);
            }
        }
    }


    /**
     * On approval the state becomes the field's ApprovedState property when it is set, or CHECKING
     * otherwise; for example, an unset ApprovedState turns an applied draft into CHECKING.
     */
    public void approvalActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();
        String exceptionMessage = application.getCaption("Workflow", "Cannot approve travel application document");
        try {
            Value travelApplicationLink = contextData.unpersist("travelApplication");

            if (travelApplicationLink != null && travelApplicationLink.documentLinkValue() != null) {
                DocumentLink link = travelApplicationLink.documentLinkValue();
                // Access control is switched off on the link so the workflow can load and save the
                // document regardless of the acting user's rights.
                link.setAccessControl(false);
                Document travelApplicationDoc = application.getDocument(link);
                Value approvedState = travelApplicationDoc.getProperty("TravelApplicationChecked", "ApprovedState");
                if(approvedState != null && !approvedState.isNull())
                    travelApplicationDoc.setValue("TravelApplicationChecked", approvedState.stringValue());
                else
                    travelApplicationDoc.setValue("TravelApplicationChecked", TravelApplicationStatus.CHECKING.getName());
                travelApplicationDoc.save(true);
            }
        } catch (DatastoreException exp) {
            throw new WorkflowException(exceptionMessage, exp);
        }
        catch (Exception exp) {
            throw new WorkflowException(exceptionMessage, exp);
        }
    }


    /**
     * Rejection unconditionally resets the state to UNCHECKED, whatever state the earlier stages
     * wrote.
     */
    public void rejectionActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();
        // The caption is resolved before the try so that the wrapped exception carries a localised
        // message.
        String exceptionMessage = application.getCaption("Workflow", "Cannot reject travel application document");
        try {
            Value travelApplicationLink = contextData.unpersist("travelApplication");

            // With no persisted link, rejection does nothing and still succeeds.
            if (travelApplicationLink != null && travelApplicationLink.documentLinkValue() != null) {
                DocumentLink link = travelApplicationLink.documentLinkValue();
                link.setAccessControl(false);
                Document travelApplicationDoc = application.getDocument(link);
                travelApplicationDoc.setValue("TravelApplicationChecked", TravelApplicationStatus.UNCHECKED.getName());
                travelApplicationDoc.save(true);
            }
        } catch (DatastoreException exp) {
            throw new WorkflowException(exceptionMessage, exp);
        }
        catch (Exception exp) {
            throw new WorkflowException(exceptionMessage, exp);
        }
    }


    /**
     * Cancelling leaves the document's check state as the earlier stages set it.
     */
    public void cancelActions(ContextData contextData) throws WorkflowException {
        // Do nothing
    }

    @Override
    public boolean hasStarted(Application application, Map<String, Object> argsMap) {
        // The base class is asked first; the document's state is read only when it reports no
        // running instance.
        if (super.hasStarted(application, argsMap)) {
            return true;
        }

        try {
            DocumentLink link = (DocumentLink) argsMap.get("travelApplication");
            link.setAccessControl(false);
            Document document = application.getDocument(link);
            try {
                // A draft already APPLIED_FOR_CLEARANCE or CLEARED counts as started, which
                // prevents a second start on it; an unknown state name throws
                // ClassNotFoundException and counts as not started.
                TravelApplicationStatus travelApplicationStatus = TravelApplicationStatus.forName(document.stringValue("TravelApplicationChecked"));
                return travelApplicationStatus == TravelApplicationStatus.APPLIED_FOR_CLEARANCE
                    || travelApplicationStatus == TravelApplicationStatus.CLEARED;
            } catch (ClassNotFoundException ex) {
                return false;
            }

        } catch (Exception ex) {
            // Any other failure, such as a missing "travelApplication" argument or an unloadable
            // document, is logged and treated as not started.
            application.log(ex);
            return false;
        }
    }


    /**
     * Returns the name of the document field in a workflow instance that holds
     * a link to the document that is associated with the workflow instance.
     *
     * @return The field name.
     */
    protected String getRelatedDocumentFieldName() {
        // Must equal the field name given in the constructor and the key used by initActions and
        // both createInstanceMarker overloads.
        return "travelApplication";
    }

    @Override
    public String createInstanceMarker(ContextData contextData) {
        try {
            // The persisted link is used here, so the marker can be built for an existing
            // instance; a null or empty value yields no marker.
            Value travelApplicationLink = contextData.unpersist("travelApplication");
            if (J.isNull(travelApplicationLink)) {
                return null;
            }
            return createInstanceMarker( contextData.getApplication(),
                travelApplicationLink.documentLinkValue());
        } catch (Exception ex) {
            // Errors are reported through BSM.fatal rather than thrown, so callers only see a null
            // marker.
            BSM.fatal(ex, "Error creating instance marker for workflow instance");
            return null;
        }
    }

    @Override
    public String createInstanceMarker(Application application,  Map<String, Object> argsMap) {
        // At start time the link comes from the arguments map under the same key; the cast fails
        // if another type is stored there.
        DocumentLink travelApplicationLink = (DocumentLink) argsMap.get("travelApplication");
        return createInstanceMarker(application, travelApplicationLink);
    }


    /**
     * Both public overloads end here, so a start request and a running instance for the same
     * document get the same marker: the first key of the linked document.
     */
    private String createInstanceMarker( Application application,
            DocumentLink travelApplicationLink) {

        if (travelApplicationLink == null) {
            return null;
        }
        try {
            return Links.getFirstKey( application, travelApplicationLink);
        } catch( DataNotFoundException ex) {
            // A deleted or missing document is logged and gives a null marker instead of an
            // exception.
            application.log( ex);
            return null;
        }
    }


    @Override
    public void reloadActionsAndFields(Application application, WorkflowUser delegator) {
        // Not implemented
    }
}
