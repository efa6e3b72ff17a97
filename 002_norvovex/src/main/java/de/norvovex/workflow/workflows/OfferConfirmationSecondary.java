/*
 * Runs a confirmation workflow for an offer. The workflow carries one read-only "offer" field and
 * one extra "offer data" action. At level 1, initActions persists the offer link.
 * performExtraAction, approvalActions and rejectionActions later read that link back with
 * unpersist. The extra action shows a summary of the offer's project in a message. Approval moves
 * the project to OFFER_CALCULATION and rejection moves it to LOST, but each does so only when no
 * other open offer exists for the same project.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * Secondary offer confirmation workflow
 */

@SuppressWarnings("serial")
public class OfferConfirmationSecondary
		extends
			com.cyteto.v20.workflow.base.AbstractWorkflowClass
		implements
			ProjectileWorkflowStandards
{

	/**
	 * Name of the extra action; performExtraAction compares the incoming action's name against
	 * this value to decide whether to act.
	 */
	private final static String OFFER_DATA = "offer data";


	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public OfferConfirmationSecondary(Application application)
	{
		// Passes the shared Voters component, the application and the workflow type name to the
		// base workflow class.
		super(
			application.getComponentOfType(Voters.class),
			application,
			ProjectileWorkflow.Type.OfferConfirmation_Secondary.name() );

		// add offer data
		Action action1 = new Action(
			OFFER_DATA,
			new LocalizedString("Workflow", "Offer data"),
			null,
			true,
			true,
			null,
			null,
			null,
			null,
			null,
			null,
			(byte)5 );
		// Adding the action to extraActions is what makes getActions return it.
		extraActions.add( action1 );

		// Copies the definition of the "Offer" field from the InvoiceHeader template, so the
		// workflow field shows the offer link the same way the document does.
		SimpleDocumentField offer = new SimpleDocumentField(application.
			getTemplate("Default", "InvoiceHeader").getField("Offer") );
		// Disabling the field keeps the offer link read-only in the workflow dialogs.
		offer.getPropertiesMap().put("Enabled", new Value(false));
		// The field name "offer" must match the key used by persistVar and unpersist and the name
		// returned by getRelatedDocumentFieldName.
		SimpleWorkflowField field = new SimpleWorkflowField("offer", offer);
		field.setShowInBallotView( true );
		field.setShowInShortMessage( true );
		field.setShowInLongMessage( true );
		workflowProperties.addField( field );

		// The $offer placeholder has the same name as the field registered above.
		setMessagePattern(new LocalizedString("Workflow", "for $offer"));
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#getActions()
	 */
	public List<Action> getActions()
	{
		// Returns the shared list, which holds the "offer data" action added in the constructor.
		return extraActions;
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#performExtraAction(com.cyteto.v20.application.Action, 
	 *                                                                   com.cyteto.v20.workflow.Ballot, 
	 *                                                                   com.cyteto.v20.workflow.ContextData)
	 */
	public void performExtraAction(Action action, Ballot ballot,
			ContextData contextData)
	{
		Application application = contextData.getApplication();
		// Any action with a different name is ignored without effect.
		if(action.getName().equals(OFFER_DATA))
		{
			try
			{

				// Reads the link that initActions persisted at level 1; if no link is stored,
				// nothing is shown.
				Value value = contextData.unpersist( "offer" );
				if(value != null && value.documentLinkValue() != null)
				{
					DocumentLink offerLink = value.documentLinkValue();
					// Access control is switched off on the link before the offer is loaded.
					offerLink.setAccessControl( false );
					Document offer = application.getDocument(offerLink);
					double amount = offer.doubleValue("Amount");
					// These defaults stay in place when the project lacks the field, so a project
					// without RiskTotalSum shows a risk of 0.
					double risk = 0;
					double profitability = 0;
					boolean specialAgb = false;
					
					Document project = null;
					
					try
					{
						// If following the link fails, the catch blocks below leave project as it
						// was. A null project means no message is shown at all.
						project = offer.followLink("Project", false);
						if(project != null)
						{
							if(project.hasValue("ProfitPercentTotalFinal"))
							{	
								profitability = project.doubleValue("ProfitPercentTotalFinal");
							}
							if(project.hasValue("RiskTotalSum"))
							{
								risk = project.doubleValue("RiskTotalSum");
							}
							if(project.hasValue("SpecialAGB"))
							{
								specialAgb = project.booleanValue("SpecialAGB");
							}
						}
					}
					catch(DatastoreException e)
					{
						// A datastore error is logged and an access error is ignored. In both
						// cases the method goes on with whatever values were already read.
						application.log(e);
					}
					catch(com.cyteto.v20.access.AccessException e)
					{
						// ignore
					}
					
					// compose message
					
					
					if(project != null)
					{
						// The message is built only when a project was found, so an offer without
						// a project produces no output even though its amount is known.
						String message = "";
						// Each entry is a localized caption, a colon and the value, followed by a
						// blank line.
						message += application.getCaption("Application", "ProjectNumber")+ ": " + project.stringValue("Number") + "\n\n";
						message += application.getCaption("Document", "Description")+ ": " + project.stringValue("Description") + "\n\n";
						// The stored commission type is itself used as a caption key under
						// "Value.TypeCommision", so the code is shown as localized text.
						message += application.getCaption("Document", "TypeCommision")+ ": " +
							application.getCaption("Value.TypeCommision", project.stringValue("TypeCommision") ) + "\n\n";
						// The amount is printed with precision 2 and a fixed "EUR" suffix.
						message += application.getCaption("Workflow", "Offer amount")+ ": " +
							StringUtils.printPrecision( amount, 2 ) + " " + "EUR" + "\n\n";
						message += application.getCaption("Document", "Profitability")+ ": " +
							StringUtils.printPrecision( profitability, 2 ) + " " + "%" + "\n\n";
						// The risk sum is printed with precision 0.
						message += application.getCaption("Document", "RiskTotalSum")+ ": " +
							StringUtils.printPrecision( risk, 0 ) + " \n\n";
						message += application.getCaption("Document", "GeneralTerms")+ ": ";

						// The SpecialAGB flag, which defaults to false, chooses which terms
						// caption is shown.
						if(specialAgb)
						{
							message += application.getCaption("Document", "SpecialAGB") ;
						}
						else
						{
							message += application.getCaption("Document", "StandardAGB") ;
						}
						message += " \n\n";
						
						application.showMessage(message);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure during lookup or formatting is logged and not rethrown, so the
				// action never raises an error to its caller.
				BsmLogger.logger.error(
					"Error while calculating remaining holiday", e);
			}
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#getWorkflowProperties()
	 */
	public WorkflowProperties getWorkflowProperties()
	{
		// Returns the field set built in the constructor.
		return workflowProperties;
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#initActions(com.cyteto.v20.workflow.ContextData, 
	 *                                                            int)
	 */
	public void initActions(ContextData contextData, int level)
		throws WorkflowException
	{

		// The offer link is persisted only at level 1; the later steps read it back from the
		// stored value.
		if(level == 1)
		{
			contextData.persistVar( "offer" );
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#approvalActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void approvalActions(ContextData contextData) throws WorkflowException
	{

		Application application = contextData.getApplication();
		// The caption is fetched before the try block so it is available as the message of the
		// wrapped exception.
		String cannotApprove = application.getCaption(
			"Workflow",
			"Cannot approve offer document" );

		try
		{
			Value value = contextData.unpersist( "offer" );
			if(value != null && value.documentLinkValue() != null)
			{
				DocumentLink offerLink = value.documentLinkValue();
				offerLink.setAccessControl( false );
				Document offerHeader = application.getDocument(offerLink);
				if(offerHeader != null)
				{
					// Stays true when the offer has no project, or when the query finds no other
					// open offer for that project.
					boolean doIt = true;


					if(!offerHeader.getValue("Project").isNull())
					{
						// Searches OfferHeader documents with access control off. A hit must have
						// the same project, a status other than cancelled, lost or rejected, and a
						// different Offer value.
						Query query = new Query();
						query.setAccessControl( false );
						query.setDocumentType( "OfferHeader" );
						query.add( Query.exp(
							"Project",
							"=",
							offerHeader.getValue("Project") ) );
						query.add( Query.exp(
							"OfferStatus",
							"!=",
							new Value(OfferStatus.CANCELLED.toString()) ) );
						query.add( Query.exp(
							"OfferStatus",
							"!=",
							new Value(OfferStatus.LOST.toString()) ) );
						query.add( Query.exp(
							"OfferStatus",
							"!=",
							new Value(OfferStatus.REJECTED.toString()) ) );
						query.add( Query.exp(
							"Offer",
							"!=",
							offerHeader.getValue("Offer") ) );

						// other open offers for the same project
						CollectionDocument coll = application
							.performQuery( query );
						// A single hit blocks the state change. For example, if a project has two
						// offers and one is still open, approving the other leaves the project
						// state unchanged.
						if(coll.getDocumentCount() > 0)
						{
							doIt = false;
						}
					}

					if(doIt)
					{
						Document project = offerHeader
							.followLink( "Project", false );
						if(project != null)
						{
							// Moves the project to the offer calculation activity; the third
							// argument is passed as null.
							ProjectUtils.changeState(
								project,
								ProjectActivity.OFFER_CALCULATION,
								null );
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is wrapped in a WorkflowException that carries the localized caption.
			throw new WorkflowException(cannotApprove, e);
		}
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#rejectionActions(com.cyteto.v20.workflow.ContextData)
	 */
	public void rejectionActions(ContextData contextData) throws WorkflowException
	{

		// Mirrors approvalActions, but the target project activity is LOST.
		Application application = contextData.getApplication();
		String cannotReject = application.getCaption("Workflow",
			"Cannot reject offer document");

		try
		{
			Value value = contextData.unpersist("offer");
			if(value != null && value.documentLinkValue() != null)
			{
				DocumentLink offerLink = value.documentLinkValue();
				offerLink.setAccessControl(false);
				Document offerHeader = application.getDocument(offerLink);
				if(offerHeader != null)
				{
					boolean doIt = true;

					// Checks for other open offers only when the offer is linked to a project.
					if(!offerHeader.getValue("Project").isNull())
					{
						Query query = new Query();
						query.setAccessControl(false);
						query.setDocumentType("OfferHeader");
						query.add(Query.exp("Project", "=", offerHeader
							.getValue("Project")));
						query.add(Query.exp("OfferStatus", "!=",
							new Value(OfferStatus.CANCELLED.toString())));
						query.add(Query.exp("OfferStatus", "!=",
							new Value(OfferStatus.LOST.toString())));
						query.add(Query.exp("OfferStatus", "!=", new Value(
							OfferStatus.REJECTED.toString())));
						query.add(Query.exp("Offer", "!=", offerHeader
							.getValue("Offer")));

						// other open offers for the same project
						CollectionDocument coll = application
							.performQuery(query);
						if(coll.getDocumentCount() > 0)
						{
							doIt = false;
						}
					}

					if(doIt)
					{
						Document project = offerHeader
							.followLink("Project", false);
						if(project != null)
						{
							// The project is marked lost only when this offer was the last one
							// still open for it.
							ProjectUtils.changeState(project,
								ProjectActivity.LOST, null);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure becomes a WorkflowException with the localized caption.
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
	 * @see com.cyteto.v20.workflow.WorkflowClass#hasStarted(com.cyteto.v20.application.Application,
	 *      java.util.Map)
	 */
	@Override
	public boolean hasStarted(Application application, Map<String, Object> vars)
	{

		// Returns false for every vars map.
		return false;
	}


	/**
	 * @see com.cyteto.v20.workflow.base.AbstractWorkflowClass#getRelatedDocumentFieldName()
	 */
	@Override
	protected String getRelatedDocumentFieldName()
	{

		// Names the related document field, which matches the field and persisted variable
		// "offer".
		return "offer";
	}


	/**
	 * @see com.cyteto.v20.workflow.WorkflowClass#reloadActionsAndFields(com.cyteto.v20.application.Application, 
	 *                                                                       com.cyteto.v20.workflow.WorkflowUser)
	 */
	@Override
	public void reloadActionsAndFields(Application application,
		WorkflowUser delegator)
	{
		
	}

}
