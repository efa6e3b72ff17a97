/*
 * Runs a handover confirmation workflow on one linked document. Its single field "document" is
 * persisted at step 1, and every callback loads that document through loadRelatedDocument.
 * afterVote writes each ballot's answer, "OK" or "ESCALATION", into a state field chosen by the
 * ballot name. A disagreeing project leader also triggers a mail and resets several status fields.
 * Approval, rejection and cancel each set Status to a fixed code and save, and isStillValid only
 * checks that the document still loads.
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
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

public class ProjectHandoverConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {

	public ProjectHandoverConfirmation(Application application ) {
		super( application.getComponentOfType( Voters.class ), application, ProjectileWorkflow.Type.ProjectHandoverConfirmation.name() );

		SimpleDocumentField documentField;
		SimpleWorkflowField workflowField;

		// related document (link field)
		documentField = new SimpleDocumentField();
		// Builds the link field from scratch instead of copying it from a template; the name
		// "document" must match getRelatedDocumentFieldName and the variable persisted in
		// initActions.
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
	public void initActions( ContextData contextData, int step ) throws WorkflowException {
		if( step == 1 ) {
			contextData.persistVar("document"); // The variable names we get must be the same as the parameter names in the workflow xml			
		}
	}
	
	@Override
	public void afterVote(ContextData contextData, Ballot ballot,
			Vote vote) throws WorkflowException {

		// Each vote is stored in its own state field, chosen by the ballot name.
		String ballotName = ballot.getName();
		String comment = vote.getComment();
		// An agreeing vote is stored as "OK" and a disagreeing one as "ESCALATION".
		String reply = (vote.getAgree())?"OK":"ESCALATION";
		Document projDoc = loadRelatedDocument(contextData);
		
		// A missing document or an unnamed ballot leaves everything unchanged.
		if( (projDoc != null ) && (ballotName != null) ) {
			try {
				String fieldName = null;
				if(ballotName.equals(MetaGroup.Type.ContextUnitLeader.name())){
					fieldName = "UnitLeaderState";
				} else if(ballotName.equals(MetaGroup.Type.ContextProjectLeader.name())){
					fieldName = "ProjectResponsibilityState";

					// When the project leader disagrees, a mail with the voter's comment is sent
					// and Status becomes Q1. OfferProjectLeaderState is set to OK and
					// UnitLeaderState back to Waiting.
					if(!vote.getAgree()){
						ControllingSheetUtils.createAndSendMail(projDoc, "T", comment);
						projDoc.setValue("Status", "Q1");
						projDoc.setValue("OfferProjectLeaderState", "OK");
						projDoc.setValue("UnitLeaderState", "Waiting");
					}
				}

				// Ballots whose names match neither meta group are not recorded, and nothing is
				// saved for them.
				if(fieldName != null){
					projDoc.setValue(fieldName, reply);
					projDoc.save(true, false);
					
				}
					
			} catch( Exception e ){
				// Any failure while mailing, setting values or saving is passed to the workflow as
				// a WorkflowException.
				throw new WorkflowException( e );
			}
		}
	}
	
	@Override
	public void approvalActions(ContextData contextData)
			throws WorkflowException {
		Document projDoc = loadRelatedDocument(contextData);
		if( projDoc != null ) {
			projDoc.setValue("Status", "S");
			try {
				projDoc.save(true, false);
				// The mail is sent only after the save succeeds; an exception skips it and is
				// passed on to the workflow.
				ControllingSheetUtils.createAndSendMail(projDoc, "S");
			} catch (Exception e){
				throw new WorkflowException( e );
			}
		}
	}

	@Override
	public void rejectionActions(ContextData contextData)
			throws WorkflowException {
		Document projDoc = loadRelatedDocument(contextData);
		// Rejection leaves Status untouched when it is already Q1, the value afterVote sets on a
		// project leader's disagreement, so T does not overwrite it.
		if( (projDoc != null ) && (!projDoc.stringValue("Status").equals("Q1")) ) {
			projDoc.setValue("Status", "T");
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
		// Cancelling sets Status to P and saves; a save failure is passed on as a
		// WorkflowException.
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
		// is logged and reported as not valid.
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
