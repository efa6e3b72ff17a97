/*
 * Runs a workflow that confirms an offer document. In step 1, initActions persists the offer link,
 * sets its status to APPLIED_FOR, refreshes rights on the offer and its lines, and reopens it.
 * While that status holds, hasStarted reports the workflow as running. approvalActions sets the
 * final status by setting and offer fields. rejectionActions sets REJECTED and, when
 * getIsRealtechVersion is true, mails the business development manager and starts the secondary
 * confirmation workflow. An optional "offer data" action shows a summary of the offer's project to
 * the voter. All handlers find the offer through the "offer" context variable stored in step 1.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfferConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

	/**
	 * Name of the extra action; performExtraAction compares it against the action it receives.
	 */
	private static final String OFFER_DATA = "offer data";

	public List<Action> getActions () {
		return extraActions;
	}


	/**
	 * Handles only the OFFER_DATA action, and only when getIsRealtechVersion is true or feature
	 * "429" is set. Any exception is logged and swallowed, so the ballot is not interrupted.
	 */
	public void performExtraAction (Action action, Ballot ballot, ContextData contextData) {
		Application app = contextData.getApplication ();
		if (action.getName ().equals (OFFER_DATA)) {
			try {
				Value offerVal = contextData.unpersist ("offer");
				if (offerVal != null && offerVal.documentLinkValue() != null) {
					DocumentLink offerLink = offerVal.documentLinkValue();
					offerLink.setAccessControl (false);
					Document offerDoc = app.getDocument(offerLink);
					Projectile projectile = app.getComponentOfType (Projectile.class);
					boolean hasFeature = app.hasFeature ("429");
					if (projectile.getSettings ().getIsRealtechVersion () || hasFeature) {
						double offerAmount = offerDoc.doubleValue ("Amount");
						double riskTotalSum = 0;
						double profitability = 0;
						boolean specialAGB = false;
						String businessDevelopmentManager = "";
						String customer = "";
						String offerClearing = "";
						Document projectDoc = null;
						// Missing project fields keep their defaults: 0 for numbers, false for
						// SpecialAGB and an empty string for texts. A failed project lookup is
						// logged (datastore) or ignored (access), and then no message is shown.
						try {
							projectDoc = offerDoc.followLink ("Project", false);
							if (projectDoc != null) {
								if (projectDoc.hasValue ("ProfitPercentTotalFinal")) {
									profitability = projectDoc.doubleValue ("ProfitPercentTotalFinal");
								}
								if (projectDoc.hasValue ("RiskTotalSum")) {
									riskTotalSum = projectDoc.doubleValue ("RiskTotalSum");
								}
								if (projectDoc.hasValue ("SpecialAGB")) {
									specialAGB = projectDoc.booleanValue ("SpecialAGB");
								}
								if (
										projectDoc.hasValue("BusinessDevelopmentManager") &&
										! projectDoc.getValue("BusinessDevelopmentManager").isNull()
								) {
									businessDevelopmentManager = projectDoc.getLocalizedValue("BusinessDevelopmentManager");
								}
								if (! projectDoc.getValue ("Customer").isNull ()) {
									customer = projectDoc.getLocalizedValue ("Customer");
								}
								// offerClearing joins the first and last clearing times as "first
								// / last". If only the last is set, the text starts with " / ".
								if (
										projectDoc.hasValue ("FirstActivityChangeOfferClearing") &&
										! projectDoc.getValue ("FirstActivityChangeOfferClearing").isNull ()
								) {
									offerClearing = projectDoc.dateTimeValue ("FirstActivityChangeOfferClearing").getDateTimeString ();
								}
								if (
									projectDoc.hasValue ("LastActivityChangeOfferClearing") &&
									! projectDoc.getValue ("LastActivityChangeOfferClearing").isNull ()
								) {
									offerClearing += " / " + projectDoc.dateTimeValue ("LastActivityChangeOfferClearing").getDateTimeString ();
								}
							}
						}
						catch (DatastoreException e) { 
							app.log (e);
						}
						catch (AccessException e) {

						}
						if (projectDoc != null) {
							String message = "";
							// Each line is a localized caption, a colon and the value, and lines
							// are separated by blank lines. The offer amount and profitability use
							// two decimals; the risk sum uses none.
							message += app.getCaption ("Application", "ProjectNumber") + ": " + projectDoc.stringValue ("Number") + "\n\n";
							message += app.getCaption ("Document"              , "Description")      + ": " + projectDoc.stringValue ("Description") + "\n\n";
							message += app.getCaption ("Document"              , "TypeCommision")    + ": " 
									+ app.getCaption ("Value.TypeCommision", projectDoc.stringValue ("TypeCommision")) + "\n\n";
							message += app.getCaption ("Workflow"              , "Offer amount")              + ": " 
									+ StringUtils.printPrecision (offerAmount, 2) + " " + "EUR" + "\n\n";
							message += app.getCaption ("Document"              , "Profitability")              + ": " 
									+ StringUtils.printPrecision (profitability, 2) + " " + "%" + "\n\n";
							message += app.getCaption ("Document"              , "RiskTotalSum")              + ": " 
									+ StringUtils.printPrecision (riskTotalSum, 0) + " " + "\n\n";
							message +=  app.getCaption ("Document"              , "GeneralTerms")              + ": ";
							if (specialAGB) {
								message += app.getCaption ("Document"              , "SpecialAGB");
							} else {
								message += app.getCaption ("Document"              , "StandardAGB");
							}
							message += " \n\n";
							message += app.getCaption ("Document"              , "Business Development Manager")              + ": " + businessDevelopmentManager + "\n\n";
							message += app.getCaption ("Document"              , "Customer")              + ": " + customer + "\n\n";
							message += app.getCaption ("Document"              , "OfferClearing")              + ": " + offerClearing + "\n\n";
							app.showMessage(message);
						}

					}
				}
			} catch (Exception e) {
				BsmLogger.logger.error("Error while approving offer", e);
			}
		}
	}


	public WorkflowProperties getWorkflowProperties () {
		return workflowProperties;
	}


	/**
	 * Only step 1 does anything. persistVar keeps the transient "offer" so that the later handlers
	 * can unpersist it.
	 */
	public void initActions (ContextData contextData, int step) throws WorkflowException {
		switch (step) {
			case 1 :
				contextData.persistVar ("offer");
				DocumentLink offerLink = (DocumentLink) contextData.getTransientVars ().get ("offer");
				try {
					offerLink.setAccessControl (false);
					Document offerDoc = contextData.getApplication ().getDocument (offerLink);
					// The status is saved before rightsChanged is called on the offer and on every
					// offer line.
					offerDoc.setValue ("OfferStatus",  OfferStatus.APPLIED_FOR.getName ());
					offerDoc.save (true);
					offerDoc.rightsChanged ();
					Application app = offerDoc.getApplication ();
					ValueList offerLines = offerDoc.collectionValue ("OfferLines");
					// A line that fails to load is skipped: a datastore error is logged, an access
					// error is ignored, and the loop goes on with the next line.
					for (int i = 0; i < offerLines.size (); i++) {
						try {
							DocumentLink offerLineLink = offerLines.get (i).documentLinkValue ();
							offerLineLink.setAccessControl (false);
							Document offerLineDoc = app.getDocument (offerLineLink);
							if (offerLineDoc != null) {
								offerLineDoc.rightsChanged ();
							}

						} catch (DatastoreException e) { 
							app.log (e);
						}
						catch (AccessException e) {

						}
					}
					// close open views of the offer before showing it again
					Set<View> documentViews = (Set<View>) (Set<?>) app.getViewManager ().getViewsForDocument (new DocumentLink (offerDoc));
					for (View documentView : documentViews) {
						app.close (documentView);
					}
					app.show (offerDoc);
				} catch (DataNotFoundException e) {
					throw new WorkflowException ("Cannot load offer '" + offerLink + "'", e);
				}
				catch (AccessException e) {

				} 
				catch (DatastoreException e) {
					throw new WorkflowException ("Error setting offer state to APPLIED FOR '" + offerLink + "'", e);
				}
				catch (ApplicationException e) {
					throw new WorkflowException ("Error setting offer state to APPLIED FOR '" + offerLink + "'", e);
				}
			break;
		}
	}


	/**
	 * If getIsRealtechVersion is true, the status becomes APPROVED and the BDM is mailed.
	 * Otherwise it becomes APPROVED when FMGType is present or SRCVersion is non-null, and
	 * INCLUDED in every other case. Nothing happens when no offer is persisted. Any error is
	 * wrapped with a localized message.
	 */
	public void approvalActions (ContextData contextData) throws WorkflowException {
		Application app = contextData.getApplication ();
		String errorMessage = app.getCaption ("Workflow", "Cannot approve offer document");
		try {
			Value offerVal = contextData.unpersist ("offer");
			if (offerVal != null && offerVal.documentLinkValue() != null) {
				DocumentLink offerLink = offerVal.documentLinkValue();
				offerLink.setAccessControl (false);
				Document offerDoc = app.getDocument(offerLink);
				Projectile projectile = app.getComponentOfType (Projectile.class);
				if (projectile.getSettings ().getIsRealtechVersion ()) {
					offerDoc.setValue ("OfferStatus", OfferStatus.APPROVED.getName ());
					offerDoc.save (true);
					OfferConfirmation.informBDM (offerDoc, true);
				}
				else {
					if (offerDoc.hasValue ("FMGType")) {
						offerDoc.setValue ("OfferStatus", OfferStatus.APPROVED.getName ());
						try {
							Document projectDoc = offerDoc.followLink ("Project", false);
							if (projectDoc != null) {
								// The project is reopened only if its Active value is not among
								// the configured passive states. The offer itself is saved
								// afterwards, after the else branch.
								ProjectWorkflowConfig pwfcomp = app.getComponentOfType (ProjectWorkflowConfig.class);
								Collection<?> passiveStates = pwfcomp.getPassiveStates ();
								Value activeVal = projectDoc.getValue ("Active");
								if (! passiveStates.contains (activeVal)) {
									ProjectUtils.changeState (projectDoc, ProjectActivity.OPEN, null);
								}
							}
						} catch (DatastoreException e) { 
							app.log (e);
						}
						catch (AccessException e) {

						}
					}
					else if (offerDoc.hasValue ("SRCVersion") && ! offerDoc.getValue ("SRCVersion").isNull ()) {
						offerDoc.setValue ("OfferStatus", OfferStatus.APPROVED.getName ());
					}
					else {
						offerDoc.setValue ("OfferStatus", OfferStatus.INCLUDED.getName ());
					}
					offerDoc.save (true);
				}
			}
		}
		catch (Exception e) {
			throw new WorkflowException (errorMessage, e);
		}
	}


	/**
	 * The REJECTED status is saved first. The BDM mail and the follow-up workflow run only when
	 * getIsRealtechVersion is true.
	 */
	public void rejectionActions (ContextData contextData) throws WorkflowException {
		Application app = contextData.getApplication ();
		String errorMessage = app.getCaption ("Workflow", "Cannot reject offer document");
		try {
			Value offerVal = contextData.unpersist ("offer");
			if (offerVal != null && offerVal.documentLinkValue() != null) {
				DocumentLink offerLink = offerVal.documentLinkValue();
				offerLink.setAccessControl (false);
				Document offerDoc = app.getDocument(offerLink);
				offerDoc.setValue ("OfferStatus", OfferStatus.REJECTED.getName ());
				offerDoc.save (true);
				Projectile projectile = app.getComponentOfType (Projectile.class);
				if (projectile.getSettings ().getIsRealtechVersion ()) {
					OfferConfirmation.informBDM (offerDoc, false);
					Map<String, Object> offerArgs = new HashMap<String, Object> ();
					offerArgs.put ("offer", offerDoc.createDocumentLink ());
					WorkflowStarting ws = app.getComponentOfType (WorkflowStarting.class);
					WorkflowConfigRealm wcr = app.getComponentOfType (WorkflowConfigRealm.class);
					// Looks up the secondary offer confirmation config for the current client. The
					// new workflow gets the same "offer" argument.
					WorkflowConfig wc = (WorkflowConfig) wcr.find (app.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.OfferConfirmation_Secondary.name ());
					// once the secondary confirmation runs, set the project passive
					AfterWorkflowStart afterOfferSrcVersionConfirmation = new AbstractAfterWorkflowStart (app, offerDoc) {

						@Override
						public void wasStarted () {
							if (document.hasValue ("FMGType")) {
								try {
									Document projectDoc = document.followLink ("Project", false);
									if (projectDoc != null) {
										ProjectUtils.changeState (projectDoc, ProjectActivity.PASSIVE, null);
									}
								} catch (DatastoreException e) { 
									application.log (e);
								}
								catch (AccessException e) {

								}
							}
						} 

					};
					ws.startWorkflow (app, wc, offerArgs, afterOfferSrcVersionConfirmation);
				}
			}
		}
		catch (Exception e) {
			throw new WorkflowException (errorMessage, e);
		}
	}


	public void cancelActions (ContextData contextData) throws WorkflowException {

	}


	/**
	 * Builds a draft mail to the BusinessDevelopmentManager linked from the offer's project, with
	 * the offer as a reference. If the project cannot be followed, nothing is sent. Subject and
	 * text are identical and read Approved or Rejected depending on approve. Send errors are
	 * collected in a MemoryLog and written to the application log, not thrown.
	 */
	public static void informBDM (Document offerDoc, boolean approve) {
		Application app = offerDoc.getApplication ();
		PersistentMail mail = PersistentMail.createNew (app, (byte) 1, "DRAFTS");
		Document projectDoc = null;
		try {
			projectDoc = offerDoc.followLink ("Project", false);
		} catch (DatastoreException e) { 
			app.log (e);
		}
		catch (AccessException e) {

		}
		if (projectDoc != null) {

			DirectoryService directoryService = app.getComponentOfType (DirectoryService.class);
			mail.addRecipient (
					new EntityBasedInternalRecipient (
						app.getClientId (), 
						directoryService, 
						app.getAccessManager (), 
						projectDoc.documentLinkValue ("BusinessDevelopmentManager")
					)
			);

			mail.addReference (new DocumentLink (offerDoc));
			String approved = "Approved";
			if (! approve)
				approved = "Rejected";
			String subject = app.getCaption ("Workflow", approved) + " " + app.getCaption ("Event", "Offer confirmation") + "\n " + app.getCaption ("Application", "For") + " " + offerDoc.getDisplayName () ;
			String text = app.getCaption ("Workflow", approved) + " " + app.getCaption ("Event", "Offer confirmation") + "\n " + app.getCaption ("Application", "For") + " " + offerDoc.getDisplayName () ;
			mail.setSubject (subject);
			mail.setText (text);

			MemoryLog log = new MemoryLog (app);
			BsmMailer internalMailServer = app.getComponentOfType (BsmMailer.class);
			internalMailServer.send (mail, log);
			if (log.hasErrors ()) {
				app.log (log.toString (app));
			}  
		}
	}


	/**
	 * Returns true only when the offer's status is APPLIED_FOR. A null status counts as NO_OFFER.
	 * An unknown status name or any other failure returns false, and other failures are also
	 * logged.
	 */
	@Override
	public boolean hasStarted (Application app, Map<String, Object> args) {
		try {
			DocumentLink offer = (DocumentLink) args.get ("offer");
			if (offer == null)
				return false;
			offer.setAccessControl (false);
			Document offerDoc = app.getDocument (offer);
			try {
				OfferStatus offerStatus = OfferStatus.NO_OFFER;
				if (! offerDoc.getValue ("OfferStatus").isNull ()) {
					offerStatus = OfferStatus.forName (offerDoc.stringValue ("OfferStatus"));
				}
				return offerStatus == OfferStatus.APPLIED_FOR;
			}
			catch (ClassNotFoundException e) {
				return false;
			}
		}
		catch (Exception e) {
			app.log (e);
			return false;
		}
	}

	/**
	 * Must match the field name and the persisted variable "offer" used by the handlers.
	 */
	protected String getRelatedDocumentFieldName () {
		return "offer";
	}

	/**
	 * The OFFER_DATA action is registered under the same condition that performExtraAction checks.
	 * The offer field is a disabled copy of the InvoiceHeader template's Offer field. The message
	 * pattern refers to that field by its name "offer".
	 */
	public OfferConfirmation (Application app) {
		super (
				app.getComponentOfType (Voters.class) , app, ProjectileWorkflow.Type.OfferConfirmation.name ()
		);
		Action performOfferData = new Action (OFFER_DATA, new LocalizedString ("Workflow", "Offer data"), null, true, true, null, null, null, null, null, null, (byte) 5);
		Projectile projectile = app.getComponentOfType (Projectile.class);
		boolean hasFeature = app.hasFeature ("429");
		if (projectile.getSettings ().getIsRealtechVersion () || hasFeature) {
			extraActions.add (performOfferData);
		}
		SimpleDocumentField sdf = new SimpleDocumentField (
				app.getTemplate ("Default", "InvoiceHeader").getField ("Offer")
		);
		sdf.getPropertiesMap().put ("Enabled", new Value (false));
		SimpleWorkflowField swf = new SimpleWorkflowField ("offer", sdf);
		swf.setShowInBallotView (true);
		swf.setShowInShortMessage (true);
		swf.setShowInLongMessage (true);
		workflowProperties.addField (swf);
		super.setMessagePattern (new LocalizedString ("Workflow", "for $offer"));
	}


	public void reloadActionsAndFields (Application app, WorkflowUser owner) {

	}
}
