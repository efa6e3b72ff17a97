/*
 * Runs a confirmation workflow for an official travel request and tracks it through the travel's
 * "TravelChecked" value. The read-only "officialTravel" field is copied from the Receipt
 * template's Travel field. At level 1, initActions persists the link, sets the status to CHECKING
 * and writes an "apply" log entry for the travel's employee. Approval sets CHECKED_AND_CONFIRMED,
 * closes the document's open views and logs "agree". Rejection sets CHECKED_BUT_REJECTED and logs
 * "disagree". hasStarted reads the same status value to decide whether a request is already under
 * way.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * OfficialTravel Request
 */
@SuppressWarnings("serial")
public class OfficialTravelConfirmation
		extends
			com.cyteto.v20.workflow.base.AbstractWorkflowClass
		implements
			ProjectileWorkflowStandards
{

	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public OfficialTravelConfirmation(Application application)
	{

		// Passes the Voters component, the application and the OfficialTravelConfirmation type
		// name to the base workflow class.
		super(
			application.getComponentOfType(Voters.class),
			application,
			ProjectileWorkflow.Type.OfficialTravelConfirmation.name() );

		// Copies the "Travel" field definition from the Receipt template and gives it the official
		// travel request caption.
		SimpleDocumentField officialTravel = new SimpleDocumentField(
			application.getTemplate("Default", "Receipt")
				.getField("Travel") );
		officialTravel.setCaption(new LocalizedString("Document",
			"OfficialTravelRequest"));
		// Disabled, so the travel link cannot be changed from the workflow.
		officialTravel.getPropertiesMap().put("Enabled", new Value(false));
		// The name "officialTravel" is also the persisted variable, the key hasStarted reads from
		// its map, and the related document field name.
		SimpleWorkflowField field = new SimpleWorkflowField("officialTravel",
			officialTravel);
		field.setShowInBallotView(true);
		field.setShowInShortMessage(true);
		field.setShowInLongMessage(true);
		workflowProperties.addField(field);
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#getActions()
	 */
	public List<Action> getActions()
	{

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
	 * @see com.cyteto.v20.workflow.WorkflowClass#initActions(com.cyteto.v20.workflow.ContextData, 
	 *                                                            int)
	 */
	public void initActions(ContextData contextData, int level)
		throws WorkflowException
	{

		// Status change and logging happen only at the first level, together with persisting the
		// link.
		if(level == 1)
		{
			// link document
			contextData.persistVar("officialTravel");

			// set travel checked status to CHECKING
			DocumentLink officialTravelLink = (DocumentLink)contextData
				.getTransientVars().get("officialTravel");

			try
			{
				// Access control is switched off on the link before the travel is loaded.
				officialTravelLink.setAccessControl(false);
				Document officialTravel = contextData
					.getApplication().getDocument(officialTravelLink);

				// CHECKING is one of the two states that hasStarted treats as started.
				officialTravel.setValue(
					"TravelChecked",
					TravelStatus.CHECKING.getName() );
				officialTravel.save(true);
				// rightsChanged is called after the save.
				officialTravel.rightsChanged();

				String start = "";
				String note = "";
				// Writes an "apply" log entry for the employee linked on the travel; the start and
				// note values are empty strings.
				BallotsAndMail.workflowLogEntry(
					officialTravel.documentLinkValue("Employee"),
					"apply",
					start,
					note,
					contextData );
			}
			catch(DataNotFoundException e)
			{
				// A travel that cannot be found aborts the workflow with a message that names the
				// link. An access error, by contrast, is ignored, so the status and log entry are
				// then skipped without failing.
				throw new WorkflowException("Cannot load travel '"
					+ officialTravelLink + "'", e);
			}
			catch(AccessException e)
			{
				// ignore
			}
			catch(DatastoreException e)
			{
				// Datastore and application errors are both wrapped with the same CHECKING-related
				// message.
				throw new WorkflowException(
					"Error setting travel state to CHECKING '"
						+ officialTravelLink + "'", e);
			}
			catch(ApplicationException e)
			{
				throw new WorkflowException(
					"Error setting travel state to CHECKING '"
						+ officialTravelLink + "'", e);
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#approvalActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void approvalActions(ContextData contextData) throws WorkflowException
	{

		Application application = contextData.getApplication();
		String cannotApprove = application.getCaption("Workflow",
			"Cannot approve officialtravel document");

		try
		{
			// Reads back the link persisted by initActions; if none is stored, approval does
			// nothing.
			Value value = contextData.unpersist("officialTravel");
			if(value != null && value.documentLinkValue() != null)
			{
				DocumentLink officialTravelLink = value.documentLinkValue();
				officialTravelLink.setAccessControl(false);
				Document officialtravelDoc = application
					.getDocument(officialTravelLink);

				// Marks the travel as confirmed, the second status that hasStarted treats as
				// started.
				officialtravelDoc.setValue(
					"TravelChecked",
					TravelStatus.CHECKED_AND_CONFIRMED.getName() );
				officialtravelDoc.save(true);
				officialtravelDoc.rightsChanged();

				// Closes every open view of the document, with the unsaved-data warning turned off
				// so the close does not prompt.
				DocumentLink link = officialtravelDoc.createDocumentLink();
				for(View view : application.getViewManager().getViewsForDocument(link))
				{
					view.setWarnUnsavedData(false);
					application.close(view);
				}
				
				String start = "";
				String note = "";
				// Logs the approval as "agree" for the travel's employee.
				BallotsAndMail.workflowLogEntry(
					officialtravelDoc.documentLinkValue("Employee"),
					"agree",
					start,
					note,
					contextData );
			}
		}
		catch(DatastoreException e)
		{
			throw new WorkflowException(cannotApprove, e);
		}
		catch(Exception e)
		{
			// Both catch branches wrap the error in the same localized message.
			throw new WorkflowException(cannotApprove, e);
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#rejectionActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void rejectionActions(ContextData contextData) throws WorkflowException
	{

		Application application = contextData.getApplication();
		String cannotReject = application.getCaption("Workflow",
			"Cannot reject officialtravel document");

		try
		{
			Value value = contextData.unpersist("officialTravel");
			if(value != null && value.documentLinkValue() != null)
			{
				DocumentLink officialTravelLink = value.documentLinkValue();
				officialTravelLink.setAccessControl(false);
				Document officialtravelDoc = application.getDocument(officialTravelLink);
				
				// Rejection only stores the status; unlike approval, it does not call
				// rightsChanged or close views.
				officialtravelDoc.setValue(
					"TravelChecked",
					TravelStatus.CHECKED_BUT_REJECTED.getName() );
				officialtravelDoc.save(true);

				String start = "";
				String note = "";
				// Logs the rejection as "disagree" for the travel's employee.
				BallotsAndMail.workflowLogEntry(
					officialtravelDoc.documentLinkValue("Employee"),
					"disagree",
					start,
					note,
					contextData );
			}
		}
		catch(DatastoreException e)
		{
			throw new WorkflowException(cannotReject, e);
		}
		catch(Exception e)
		{
			throw new WorkflowException(cannotReject, e);
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#cancelActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void cancelActions(ContextData contextData) throws WorkflowException
	{

	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#hasStarted(com.cyteto.v20.application.Application, java.util.Map)
	 */
	@Override
	public boolean hasStarted(Application application, Map<String, Object> argsMap)
	{

		try
		{
			// Any failure while loading the travel from the args map is logged, and the method
			// returns false.
			DocumentLink officialTravelId = (DocumentLink)argsMap.get("officialTravel");
			officialTravelId.setAccessControl( false );
			Document travelDoc = application.getDocument(officialTravelId);
			try
			{
				// An unknown status name throws ClassNotFoundException, which gives false without
				// logging.
				TravelStatus stat = TravelStatus.forName(travelDoc
					.stringValue("TravelChecked"));
				// CHECKING or CHECKED_AND_CONFIRMED count as started; CHECKED_BUT_REJECTED does
				// not, so a rejected travel reports false.
				return stat == TravelStatus.CHECKING
					|| stat == TravelStatus.CHECKED_AND_CONFIRMED;
			}
			catch(ClassNotFoundException e)
			{
				return false;
			}
		}
		catch(Exception e)
		{
			application.log(e);
			return false;
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#getRelatedDocumentFieldName()
	 */
	@Override
	protected String getRelatedDocumentFieldName()
	{

		// Matches the field and the persisted variable named "officialTravel".
		return "officialTravel";
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#reloadActionsAndFields(com.cyteto.v20.application.Application, com.cyteto.v20.workflow.WorkflowUser)
	 */
	@Override
	public void reloadActionsAndFields(Application application,
		WorkflowUser delegator)
	{
		
	}

}
