/*
 * Runs a handover decision workflow on a single linked document called "document", which is
 * persisted at step 1 and loaded again in each callback. A disagreeing vote sends a mail that
 * carries the voter's comment. Approval, rejection and cancel each set Status to their own fixed
 * code (R, Q or P) and save, and a save failure is passed on as a WorkflowException. isStillValid
 * reports whether the linked document can still be loaded.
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

public class ProjectHandoverDecision extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {

	public ProjectHandoverDecision(Application application) {
		super( application.getComponentOfType( Voters.class ), application, ProjectileWorkflow.Type.ProjectHandoverDecision.name() );
		
		SimpleDocumentField documentField;
		SimpleWorkflowField workflowField;
		
		// related document (link field)
		documentField = new SimpleDocumentField();
		// The field is built from scratch; its name "document" must match
		// getRelatedDocumentFieldName and the variable persisted in initActions.
		documentField.setType( (byte) 8 );
		documentField.setName( "document" );
		documentField.getPropertiesMap().put("Enabled", new Value(false));
		documentField.setCaption(Loc.name( "Document" ));
		workflowField = new SimpleWorkflowField( "document", documentField );
		workflowField.setShowInBallotView(true);
		workflowField.setShowInShortMessage(true);
		workflowField.setShowInLongMessage(true);
		workflowProperties.addField(workflowField);
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#getActions()
	 */
	@Override
	public List<Action> getActions() {
		return extraActions;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#getWorkflowProperties()
	 */
	@Override
	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}
	
	/**
	 * Returns the field name containing the document this workflow is related to.
	 */
	@Override
	protected String getRelatedDocumentFieldName() {
		return "document";
	}
	
	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#initActions(com.cyteto.v20.workflow.ContextData, int)
	 */
	@Override
	public void initActions(ContextData contextData, int step) throws WorkflowException {
		// Only step 1 persists the document link; all later callbacks depend on that persisted
		// variable to find the document.
		if( step == 1 ) {
			
			contextData.persistVar("document"); // The variable names we get must be the same as the parameter names in the workflow xml
	   	
		}
	}
	
	/**
	 * Agreeing votes change nothing. Mail failures on a disagreeing vote are swallowed, so a vote
	 * can never fail because of the mail.
	 */
	public void afterVote(ContextData contextData, Ballot ballot,
			Vote vote) throws WorkflowException {

		Document projDoc = loadRelatedDocument(contextData);
		if (projDoc != null ) {
			if(!vote.getAgree()) {
				try {
					// Send a mail with the voter's comment on disagreement
					ControllingSheetUtils.createAndSendMail(projDoc, "Q", vote.getComment());
				} catch (Exception ignore) { }
			}
		}

	}

	@Override
	public void approvalActions(ContextData contextData)
			throws WorkflowException {
		Document projDoc = loadRelatedDocument(contextData);
		if( projDoc != null ) {
			// On approval the status becomes R; a failed save is passed on to the workflow.
			projDoc.setValue("Status", "R");
			try {
				projDoc.save(true, false);
			} catch (Exception e){
				throw new WorkflowException( e );
			}
		}
	}

	@Override
	public void rejectionActions(ContextData contextData)
			throws WorkflowException {
		// Unlike the confirmation workflow, rejection sets Status to Q whatever its current value.
		Document projDoc = loadRelatedDocument(contextData);
		if( (projDoc != null ) ) {
			projDoc.setValue("Status", "Q");
			try {
				projDoc.save(true, false);
			} catch (Exception e){
				throw new WorkflowException( e );
			}
		}
	}

	@Override
	public void cancelActions(ContextData contextData)
			throws WorkflowException {
		// Cancelling sets Status to P and saves, the same code that the confirmation workflow uses
		// on cancel.
		Document projDoc = loadRelatedDocument(contextData);
		if( projDoc != null ) {
			projDoc.setValue("Status", "P");
			try {
				projDoc.save(true, false);
			} catch (Exception e){
				throw new WorkflowException( e );
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.WorkflowClass#reloadActionsAndFields(com.cyteto.v20.application.Application, com.cyteto.v20.workflow.WorkflowUser)
	 */
	@Override
	public void reloadActionsAndFields(Application application,	WorkflowUser wfUser) {
		
		// Do nothing
		
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#isStillValid(com.cyteto.v20.workflow.ContextData)
	 */
	@Override
	public boolean isStillValid(ContextData contextData) {
		// The instance counts as valid only while the related document can be loaded; a load error
		// is logged and treated as not valid.
		Application app = contextData.getApplication();
		try {
			Document projDoc = loadRelatedDocument(contextData);
			if (projDoc != null) {
				return true;
			} else {
				return false;
			}
		} catch (WorkflowException ex) {
			app.log(ex);
		}

		return false;
	}
}
