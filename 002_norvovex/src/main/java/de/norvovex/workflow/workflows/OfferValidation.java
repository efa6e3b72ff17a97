/*
 * Runs a validation workflow on an offer document and records each vote. The constructor adds a
 * read-only "document" field and an editable "Resubmit" flag copied from the VoteResult template.
 * initActions persists the document link at level 1. afterVote writes each vote into the
 * document's last "OfferValidations" vote result and sets Status to "J" when a resubmission is
 * asked for. Approval, rejection and cancellation each set Status; rejection leaves any status
 * that starts with "J" unchanged.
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
import java.util.Map;

/**
 * Validation workflow for an offer document.
 */
public class OfferValidation
		extends
			com.cyteto.v20.workflow.base.AbstractWorkflowClass
{

	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public OfferValidation(Application application)
	{

		// Passes the Voters component, the application and the OfferValidation type name to the
		// base workflow class.
		super(
			application.getComponentOfType(Voters.class),
			application,
			ProjectileWorkflow.Type.OfferValidation.name() );

		// document

		SimpleDocumentField document = new SimpleDocumentField();
		document.setType((byte)8);
		document.setName("document");
		// Disabled, so the document link cannot be edited from the ballot.
		document.getPropertiesMap().put("Enabled", new Value(false));
		document.setCaption(Loc.name("Document"));
		// The name "document" must match the persisted variable and the name returned by
		// getRelatedDocumentFieldName.
		SimpleWorkflowField field = new SimpleWorkflowField("document", document);
		field.setShowInBallotView(true);
		field.setShowInShortMessage(true);
		field.setShowInLongMessage(true);
		workflowProperties.addField(field);

		// add field to request a resubmission

		document = new SimpleDocumentField(application.getTemplate(
			"VoteResult").getField("Resubmit"));
		// Enabled and visible, so a voter can tick the resubmit flag in the ballot view.
		document.getPropertiesMap().put("Enabled", new Value(true));
		document.getPropertiesMap().put("Visible", new Value(true));
		field = new SimpleWorkflowField("Resubmit", document);
		field.setShowInBallotView(true);
		// The flag appears only in the ballot view, not in the short or long messages.
		field.setShowInShortMessage(false);
		field.setShowInLongMessage(false);
		workflowProperties.addField(field);
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#getActions()
	 */
	public List<Action> getActions()
	{

		// Returns the base class's action list; this class adds no actions to it.
		return extraActions;
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#getWorkflowProperties()
	 */
	public WorkflowProperties getWorkflowProperties()
	{

		return workflowProperties;
	}


	/**
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#getRelatedDocumentFieldName()
	 */
	@Override
	protected String getRelatedDocumentFieldName()
	{

		// Matches the field and the persisted variable named "document".
		return "document";
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#initActions(com.cyteto.v20.workflow.ContextData,
	 *      int)
	 */
	public void initActions(ContextData contextData, int level)
		throws WorkflowException
	{

		// The document link is persisted only at the first level.
		if(level == 1)
		{
			contextData.persistVar("document");
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#beforeVote(com.cyteto.v20.workflow.ContextData,
	 *      com.cyteto.v20.workflow.Ballot,
	 *      com.cyteto.v20.workflow.Vote)
	 */
	public void beforeVote(ContextData contextData, Ballot ballot, Vote vote)
		throws WorkflowException
	{
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#afterVote(com.cyteto.v20.workflow.ContextData,
	 *      com.cyteto.v20.workflow.Ballot,
	 *      com.cyteto.v20.workflow.Vote)
	 */
	public void afterVote(ContextData contextData, Ballot ballot, Vote vote)
		throws WorkflowException
	{

		String note = vote.getComment();
		// An agreeing vote is stored as "1" and any other vote as "0".
		String reply = (vote.getAgree() ? "1" : "0");

		// check if a resubmission is requested

		boolean resubmit = false;
		Map<String, Value> dialogValues = vote.getDialogValues();
		Value val = dialogValues.get("Resubmit");
		// A missing or false Resubmit value leaves resubmit false.
		if(val != null && val.booleanValue() == true)
		{
			resubmit = true;
		}

		// If the related document cannot be loaded, the vote is not recorded at all.
		Document document = loadRelatedDocument(contextData);
		if(document != null)
		{
			// update the last vote result

			try
			{
				// Only the last vote result in "OfferValidations" is updated. If there is none,
				// nothing is written and the status is not changed.
				Document voteResult = ControllingSheetUtils.getLastVoteResult(
					document, "OfferValidations");
				if(voteResult != null)
				{
					// compose audit trail entry
					voteResult.setValue("Reply", reply);
					voteResult.setValue("Timestamp", contextData
						.getApplication().getLocalTime().now());
					voteResult.setValue("Note", note);
					voteResult.setValue("Resubmit", resubmit);
					voteResult.save(true, false);
					if(resubmit == true)
					{
						// Status "J" is set only after the vote result has been saved;
						// rejectionActions later checks for this prefix.
						document.setValue("Status", "J");
						document.save(true, false);
					}
				}
			}
			catch(Exception e)
			{
				// Any save failure is rethrown as a WorkflowException.
				throw new WorkflowException(e);
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#approvalActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void approvalActions(ContextData contextData) throws WorkflowException
	{

		Document document = loadRelatedDocument(contextData);
		if(document != null)
		{
			// Approval sets "X2" no matter what the current status is.
			document.setValue("Status", "X2");
			try
			{
				document.save(true, false);
			}
			catch(Exception e)
			{
				throw new WorkflowException(e);
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#rejectionActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void rejectionActions(ContextData contextData) throws WorkflowException
	{

		Document document = loadRelatedDocument(contextData);
		if(document != null)
		{
			// A status that starts with "J" is kept. For example, after a resubmit vote has set
			// "J", a later rejection leaves "J" in place; any other status becomes "X2".
			if(!document.stringValue("Status").startsWith("J"))
			{
				document.setValue("Status", "X2");
				try
				{
					document.save(true, false);
				}
				catch(Exception e)
				{
					throw new WorkflowException(e);
				}
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#cancelActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void cancelActions(ContextData contextData) throws WorkflowException
	{
		Document document = loadRelatedDocument(contextData);
		if(document != null)
		{
			// Cancellation always sets "J1", which rejectionActions will then also keep.
			document.setValue("Status", "J1");
			try
			{
				document.save(true, false);
			}
			catch(Exception e)
			{
				throw new WorkflowException(e);
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#isStillValid(com.cyteto.v20.workflow.ContextData)
	 */
	public boolean isStillValid(ContextData contextData)
	{

		// The application is used only to log a failed load.
		Application application = contextData.getApplication();
		try
		{
			// The workflow counts as valid only while its related document can be loaded; a null
			// result or a WorkflowException gives false.
			Document document = loadRelatedDocument(contextData);
			if(document != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(WorkflowException e)
		{
			application.log(e);
			return false;
		}
	}

	/**
	 * No actions or fields are reloaded.
	 */
	@Override
	public void reloadActionsAndFields(Application application,
		WorkflowUser delegator)
	{
		
	}
}
