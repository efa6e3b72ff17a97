/*
 * Shows a dialog that offers a contract's allowed next statuses as buttons and applies the chosen
 * one. The constructor reads the current status, lays out the dialog from a RapidView definition
 * and adds one pair of buttons per allowed status. The allowed statuses depend on the payment
 * plans, their invoices, the linked project's activity and other contracts. A ChangeState_ command
 * from either button of a pair goes to changeState, which saves the new status, refreshes rights
 * on the contract and its payment plans, and reopens the contract's views. Other commands go to
 * the ActionListenerHelper.
 */
package de.norvovex.views.project;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Contract;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeContractStatusDialog extends BasicView implements ExtendedActionListener{
	
	private static final String RAV_FILE = "ChangeContractStateDialog.rav";
	/**
	 * Handles every command that is not a ChangeState_ command.
	 */
	private ActionListenerHelper actions = new ActionListenerHelper( this );
	private Document contractDocument;

	public ChangeContractStatusDialog(View contractView) {
		super( contractView.getDocument().getApplication() );
		
		contractDocument = contractView.getDocument();
		getDocument( true );
		setActionListener( this );
		// 1. read current contract status
		String contractStatus = ContractStatus.NO_CONTRACT.toString();
		// A null status is treated as NO_CONTRACT.
		if (!contractDocument.getValue( "ContractStatus" ).isNull())
			contractStatus = contractDocument.stringValue( "ContractStatus" );
		// 5. create and fill hidden DataView
		this.document.addValue("ContractStatus", new Value(Value.TYPE_STRING), false);
		// 2. load dialog definition from rav file
		Set<String> ravDefinitions = new HashSet<String>();
		try {
			RapidView rapidView = new RapidView( application, this, RAV_FILE, ravDefinitions );
			rapidView.install( this );

			// Set after the layout is installed; the new-status field takes its choices from the
			// ContractStatusNew collection.
			this.document.setProperty( "ContractStatus", "Collection", new Value( "ContractStatusNew" ) );
			// 3. set current contract status
			this.document.addValue("CurrentState", application.getCaption("Value.ContractStatus", contractStatus));
			// The current status is shown read-only, as its localized caption.
			this.document.setProperty("CurrentState", "Enabled", false);
			
			// 4. list all possible states (depending on current status)
			Geometry g = new Geometry();
			
			ValueList nextStates = new ValueList();
			// A status other than the three handled here leaves the list empty, so the dialog
			// shows no state buttons. Example: an ACCEPTED contract whose project is passive and
			// whose plans carry an invoice header offers only NO_CONTRACT.
			if(contractStatus.equals(ContractStatus.NO_CONTRACT.toString()))
			{
				//- Phase Offer:
				//- if payment plans exist or the payment plan field is hidden
				//-- out: Accepted
				if(contractDocument.collectionValue("PaymentPlans").size()>0 ||
						!contractDocument.getField("PaymentPlans").isVisible())
				{
					// only then allow state change
					nextStates.add(ContractStatus.ACCEPTED.toString());
					// but check no invoice exists
					boolean forwardToClosed = !invoiceExistsInPlan(contractDocument);
					if(forwardToClosed)
						nextStates.add(ContractStatus.CLOSED.toString());
				}
			}
			else if(contractStatus.equals(ContractStatus.ACCEPTED.toString()))
			{
				//- Phase Active/Execution:
				// reopen only if the project is passive, close only if no invoice exists
				boolean backToOpen = projectPassive(contractDocument);
				boolean forwardToClosed = !invoiceExistsInPlan(contractDocument);
				
				//-- out: Reopen (open=no contract)
				if(backToOpen)
					nextStates.add(ContractStatus.NO_CONTRACT.toString());	
				//-- out: Close
				if(forwardToClosed)
					nextStates.add(ContractStatus.CLOSED.toString());
					
			}
			else if(contractStatus.equals(ContractStatus.CLOSED.toString()))
			{
				//- If no other contract is valid:
				Document otherContract = Contract.checkOtherContractsForProject(contractDocument);
				// there is no other contract
				if(otherContract == null)
				{
					
					// reopen only if the project is passive
					boolean backToOpen = projectPassive(contractDocument);
				//-- out: Reopen (open=no contract)
					if(backToOpen)
						nextStates.add(ContractStatus.NO_CONTRACT.toString());	
				//-- out: Active
					nextStates.add(ContractStatus.ACCEPTED.toString());
				}
			}
			
			
			
			// Each state gets an icon button and a text button on one line, both with the same
			// command, so either one applies the state; the grid moves one cell right between them
			// and starts a new line after.
			for(Value v : nextStates)
			{
				String name = v.toString();
				LocalizedString caption =  new LocalizedString("Value.ContractStatus", name);
				ButtonComponent button = this.addButton(g, null, "menu_action_12.gif", caption, "actionEvent:ChangeState_" + name,  "NextStatesTable");
				g = g.next();
				button = this.addButton(g, caption, null, null, "actionEvent:ChangeState_" + name,  "NextStatesTable");
				button.setShowButtonAsText(true);
				g = g.newLine();
			}
		} catch (IOException ex) {
			// A missing or unreadable definition file aborts construction with an unchecked
			// exception.
			throw new RuntimeException( "Error loading view definition", ex );
		}
	}

	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
		
		String actionCommand = actionEvent.getActionCommand();
		if (actionCommand.startsWith( "ChangeState_" )) {
			String newState;
			// The state is the rest of the command, so "ChangeState_X" gives "X"; the event source
			// is the dialog view that changeState closes at the end.
			newState = StringUtils.after( actionCommand, "ChangeState_" );
			changeState((View)actionEvent.getSource(), newState);
		}
		else {
			actions.handle( actionEvent );
		}
	}
	
	
	/**
	 * Writes the new status to the contract; when switching to ACCEPTED, a final payment plan is
	 * created before the save.
	 */
	public void changeState(View view, String newState) throws Exception
	{
		contractDocument.setValue("ContractStatus", newState);
		if(newState.equals(ContractStatus.ACCEPTED.toString()))
			Contract.createFinalPaymentPlan(contractDocument);
		contractDocument.save(true, false);
		// make sure all rights are updated!
		contractDocument.rightsChanged();
		
		// make sure all payment plans have the correct rights

		ValueList paymentPlans = contractDocument.collectionValue("PaymentPlans");
		
		for (int d = 0; d < paymentPlans.size(); d++) {
			
			DocumentLink linkPlan = paymentPlans.get( d ).documentLinkValue();
			// Access control is turned off so each plan can be loaded for the rights refresh; a
			// plan that loads as null is skipped.
			linkPlan.setAccessControl( false );
			Document planDoc = application.getDocument( linkPlan );
			if (planDoc != null) {
				
				planDoc.rightsChanged();
				
			}
			
		}
		// Reopen all views of the contract document so their rights are reevaluated.
		View cv = null;
		// Each open view of the contract is closed and the contract shown again, so the views come
		// back with the changed rights; the dialog itself is closed last.
		for (View testView : (Set<View>)(Set)application.getViewManager().getViewsForDocument( new DocumentLink( contractDocument ) )) {
			
			cv = testView;
			if (cv != null) {
				application.close( cv );
				application.show( contractDocument );
			}
			
		}
		application.close(view);
	}
	
	public void cancel( ActionEvent actionEvent, View view ) throws Exception {

		view.getApplication().close( view );

	}
	
	
	/**
	 * Returns true unless the linked project's Active value is outside the four passive values. A
	 * missing project, a null Active value (read as PASSIVE) or any exception while following the
	 * link also gives true.
	 */
	private boolean projectPassive(Document contractDocument)
	{
		boolean projectPassive = true;
		
		// activity values of the linked project that count as passive
		List<String> passiveStates = new ArrayList<String>();
		passiveStates.add(ProjectActivity.PASSIVE.toString());
		passiveStates.add("Cover the Buying Center");
		passiveStates.add(ProjectActivity.OFFER_CALCULATION.toString());
		passiveStates.add(ProjectActivity.OFFER_CREATION.toString());
		
		Document _project = null;
		try {
			_project = contractDocument.followLink( "Project", false );
			if (_project != null) {
				
				String active = ProjectActivity.PASSIVE.toString();
				if (!_project.getValue( "Active" ).isNull()) {
					
					active = _project.stringValue( "Active" );
					
				}
				if (!passiveStates.contains( active )) {
					
					projectPassive = false;
					
				}
				
			}
			
		} catch (Exception ex) {
			
		}
		
		return projectPassive;
	}
	
	/**
	 * Returns true if any payment plan loads with a non-null InvoiceHeader. A plan that fails to
	 * load is logged and counts as having no invoice, and the loop goes on to the next plan.
	 */
	private boolean invoiceExistsInPlan(Document contractDocument)
	{
		boolean invoiceExists = false;
		ValueList paymentPlans = contractDocument.collectionValue("PaymentPlans");
		
		for (int d = 0; d < paymentPlans.size(); d++) {
			
			DocumentLink linkPlan = paymentPlans.get( d ).documentLinkValue();
			linkPlan.setAccessControl( false );
			
			try {
				
				Document planDoc = application.getDocument( linkPlan );
				if (planDoc != null && planDoc.hasValue("InvoiceHeader") && !planDoc.getValue("InvoiceHeader").isNull()) {
					
					invoiceExists = true;
					
				}
				
			} catch (Exception ex) {
				
				application.log(ex);
				
			}
			
		}
		
		return invoiceExists;
	}
}
