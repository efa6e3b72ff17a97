/*
 * Runs an approval workflow over one related document, called the sheet here. The constructor
 * registers a "document" field, initActions persists it at level 1, and each later hook reloads
 * the sheet through loadRelatedDocument. afterVote copies each voter's decision onto the newest
 * entry of the sheet's "OrderValidations" results. Approval and rejection write status "X3" and
 * cancellation writes "M". The workflow counts as valid only while the sheet can still be loaded.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

public class OrderValidation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {
    public OrderValidation(Application application) {
        super(application.getComponentOfType(Voters.class), application, ProjectileWorkflow.Type.OrderValidation.name());
        // define related document, used e.g. for creation of workflow from document
        SimpleDocumentField documentField = new SimpleDocumentField();
        // The type code 8 is set as given, and Enabled is set to false in the field's property map
        // before the field is wrapped.
        documentField.setType((byte) 8);
        documentField.setName("document");
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        documentField.setCaption(Loc.name("Document"));
        // The workflow field keeps the same name "document". That name must match the value of
        // getRelatedDocumentFieldName and the variable persisted in initActions.
        SimpleWorkflowField workflowField = new SimpleWorkflowField("document", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);
    }

    @Override
    public List<Action> getActions() {
        return extraActions;
    }

    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    @Override
    protected String getRelatedDocumentFieldName() {
        // Keep this name in step with the field added in the constructor and the variable
        // persisted in initActions, since all three refer to the same related sheet.
        return "document";
    }

    @Override
    public void initActions(ContextData contextData, int level) throws WorkflowException {
        // Only level 1 persists the document variable. Any other level leaves the stored context
        // unchanged.
        if (level == 1) {
            contextData.persistVar("document");
        }
    }

    @Override
    public void beforeVote(ContextData contextData, Ballot ballot, Vote vote) throws WorkflowException {

    }

    /**
     * After Vote: stores reply, timestamp and comment in the last vote result of the sheet
     */
    @Override
    public void afterVote(ContextData contextData, Ballot ballot, Vote vote) throws WorkflowException {
        String note = vote.getComment();
        // The agree flag is stored as the text "1" for agree and "0" otherwise, next to the
        // voter's free comment.
        String reply = vote.getAgree() ? "1" : "0";

        Document sheet = loadRelatedDocument(contextData);
        if (sheet != null) {
            try {
                // Only the entry returned as the last one in the "OrderValidations" results is
                // written. If there is no such entry, or the sheet cannot be loaded, the vote
                // leaves the sheet unchanged.
                Document voteResult = ControllingSheetUtils.getLastVoteResult(sheet, "OrderValidations");

                if (voteResult != null) {
                    voteResult.setValue("Reply", reply);
                    // The timestamp comes from the application's local time, not from the vote.
                    voteResult.setValue("Timestamp", contextData.getApplication().getLocalTime().now());
                    voteResult.setValue("Note", note);
                    voteResult.save(true, false);
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void approvalActions(ContextData contextData) throws WorkflowException {
        // If the related sheet cannot be loaded, approval makes no change.
        Document sheet = loadRelatedDocument(contextData);

        if (sheet != null) {
            sheet.setValue("Status", "X3");

            try {
                sheet.save(true, false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void rejectionActions(ContextData contextData) throws WorkflowException {
        Document sheet = loadRelatedDocument(contextData);

        if (sheet != null) {
            sheet.setValue("Status", "X3");

            try {
                sheet.save(true, false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void cancelActions(ContextData contextData) throws WorkflowException {
        Document sheet = loadRelatedDocument(contextData);

        if (sheet != null) {
            // reset status of the sheet to "M"
            sheet.setValue("Status", "M");

            try {
                sheet.save(true, false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isStillValid(ContextData contextData) {
        Application application = contextData.getApplication();

        try {
            // Validity depends only on whether the related sheet still loads. A WorkflowException
            // during loading is logged and counts as invalid.
            Document sheet = loadRelatedDocument(contextData);
            if (sheet != null) {
                return true;
            } else {
                return false;
            }
        } catch (WorkflowException e) {
            application.log(e);
            return false;
        }
    }

    @Override
    public void reloadActionsAndFields(Application application, WorkflowUser delegator) {

    }
}
