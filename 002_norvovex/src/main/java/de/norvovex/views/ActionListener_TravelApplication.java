/*
 * Handles the actions of the travel application form. The confirm handlers fill dependent fields
 * once an employee or project is chosen. setState and setStateSimple build an unsaved dialog
 * document that holds the chosen state and a link back to the application, store the allowed
 * target states under the shared collection name "CheckedNew", and register this listener on the
 * dialog. oK then validates the change, saves the application, mails the employee through sendMail
 * and reopens the form. Other menu actions reset the state directly, create travel documents or
 * copy the application, and several of them first stop when checkSaved returns false.
 */
package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.Log;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.TravelApplicationUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Employee;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ActionListener_TravelApplication extends AbstractFrontendListener {


	/**
	 * Loads the project choices only when the Project field has no Collection property yet; if one
	 * is already set, the existing list is left as it is.
	 */
	public void onConfirm_Employee( ActionEvent event, View view ) throws Exception {
		
		Document doc = view.getDocument();
		
		if( J.isNull( doc.getProperty( "Project", "Collection" ) ) ) {
			
			Employee.loadProjects( view );
			
		}
		
	}


	/**
	 * Copies data from the linked project: the customer, the customer's address, postal code and
	 * city, and the project's cost center. The cost center is also written into every linked
	 * travel detail when the TravelDetail template has that field. A DatastoreException is only
	 * logged, so values set before the failure stay set.
	 */
	public void onConfirm_Project( ActionEvent event, View view ) throws Exception {
		
		Application app = view.getApplication();
		Document doc = view.getDocument();
		
		try
		{
			// When no project document comes back, nothing on the form is changed.
			Document docProj = doc.followLink( "Project", false );
			
			if(docProj != null)
			{
				if( !docProj.getValue( "Customer" ).isNull() ) {
					
					doc.setValue( "Customer", docProj.getValue( "Customer" ) );
					
					// Defaults to true, so the address fields are preset unless the Project
					// field's PresetAddressFields property is present and false.
					boolean presetAddressFields = true;
					if( ! J.isNull( doc.getProperty( "Project", "PresetAddressFields" ) ) ) {
						
						presetAddressFields = doc.getProperty( "Project", "PresetAddressFields" ).booleanValue();
						
					}
					
					if( presetAddressFields ) {
						
						Document docCust = docProj.followLink( "Customer", false );
												
						if(docCust != null) {
							
							doc.setValue( "Address", docCust.getValue( "Address" ) );
							doc.setValue( "PostalCode", docCust.getValue( "PostalCode" ) );
							doc.setValue( "City", docCust.getValue( "City" ) );
							
						}
						
					}
				
				}
				
				doc.setValue( "CostCenterProject", docProj.getValue( "CostCenter" ) );
				if(app.getTemplate("TravelDetail").hasValue("CostCenterProject")) {
					// Each detail is loaded, changed and saved on its own, so the new cost center
					// is stored in the detail documents even if this application is never saved.
					ValueList vl = doc.collectionValue("TravelDetails");
					for(int i=0; i<vl.size(); i++) {
						Document det = app.load(vl.get(i).documentLinkValue());
						det.setValue("CostCenterProject", docProj.getValue("CostCenter"));
						det.save(false, true);
					}
				}
				
			}
			
		}
		catch(DatastoreException e)
		{
			app.log(e);
		}
		
	}


	/**
	 * Only redisplays the view, so the form shows the document's current values after the confirm.
	 */
	public void onConfirm_TravelApplication( ActionEvent event, View view ) throws Exception {
		
		view.redisplay();
		
	}
	
	/**
	 * Method called from menu to set check state
	 * @param ae
	 * @param view
	 * @throws Exception
	 */
	public void setState(ActionEvent ae, View view) throws Exception {
		if(!checkSaved(view))
			return;
		Application app = view.getApplication();
		
		Document travelApplication = view.getDocument();
		// The stored state is parsed twice, once as TravelApplicationStatus and once as
		// TravelStatus, because SimpleStateChange decides below which enum's transition rules
		// apply. A name that one enum does not know leaves that variable at UNCHECKED.
		TravelApplicationStatus stateOrig = TravelApplicationStatus.UNCHECKED;
		if(!travelApplication.getValue("TravelApplicationChecked").isNull()) {
			try {
				stateOrig = TravelApplicationStatus.forName(travelApplication.stringValue("TravelApplicationChecked"));
			} catch(ClassNotFoundException e) {
			}
		}
		
		TravelStatus stateOrigTravel = TravelStatus.UNCHECKED;
		if(!travelApplication.getValue("TravelApplicationChecked").isNull()) {
			try {
				stateOrigTravel = TravelStatus.forName(travelApplication.stringValue("TravelApplicationChecked"));
			} catch(ClassNotFoundException e) {
			}
		}
		
		Document dialogData = new Document(app);		
		try {
			// The dialog document holds the new state and a hidden link back to the application,
			// which oK follows to find the document to change. A DuplicateValueException is caught
			// and ignored.
			dialogData.addValue("TravelApplicationChecked", new Value(Value.TYPE_STRING), false);
			dialogData.addValue("TravelApplication", new Value(travelApplication.createDocumentLink()), false);
			dialogData.setProperty("TravelApplication", "Visible", new Value("0"));
		}
		catch(DuplicateValueException e) {}
		
		ValueList availableStates = app.getCollectionManager().getCollection("TravelApplicationState");
		ValueList availableStatesAllowed = new ValueListImpl(app);

		boolean simpleStateChange = false;
		// SimpleStateChange is a property of the TravelApplicationChecked field, while
		// CheckTransitionPossible is a property of the document. When absent or null, they default
		// to false and true respectively.
		Value vSimpleStateChange = travelApplication.getProperty("TravelApplicationChecked", "SimpleStateChange");
		if(vSimpleStateChange!=null && !vSimpleStateChange.isNull()) {
			simpleStateChange = vSimpleStateChange.booleanValue();
		}
		
		//Check whether transition is allowed
		boolean checkTransitionPossible = true;
		Value vCheckTransitionPossible = travelApplication.getProperty("CheckTransitionPossible");
		if(vCheckTransitionPossible!=null && !vCheckTransitionPossible.isNull()) {
			checkTransitionPossible = vCheckTransitionPossible.booleanValue();
		}
		
		if(checkTransitionPossible) {
			// Each entry of the TravelApplicationState collection is parsed, and the parsed enum's
			// name is added, not the raw entry. An entry that fails to parse becomes DEFAULT and
			// is still offered if the move from the current state to DEFAULT is allowed.
			for(int i=0; i<availableStates.size(); i++) {
				Value stateNew = availableStates.get(i);
				if(stateNew!=null && !stateNew.isNull()) {		
					if(simpleStateChange) {
						TravelStatus stateNewTravel = TravelStatus.DEFAULT;
						try {
							stateNewTravel = TravelStatus.forName(stateNew.stringValue());
						} catch(ClassNotFoundException e) {
						}
						if(TravelUtils.isTransitionPossible(stateOrigTravel, stateNewTravel, app)) {
							availableStatesAllowed.add(stateNewTravel.getName());
						}
					} else {
						TravelApplicationStatus stateNewTravelApplication = TravelApplicationStatus.DEFAULT;
						try {
							stateNewTravelApplication = TravelApplicationStatus.forName(stateNew.stringValue());
						} catch(ClassNotFoundException e) {
						}
						if(TravelApplicationUtils.isTransitionPossible(stateOrig, stateNewTravelApplication)) {
							availableStatesAllowed.add(stateNewTravelApplication.getName());
						}
					}
				}
			}
		} else {
			// With the check turned off, the whole collection is offered without filtering.
			availableStatesAllowed = availableStates;
		}
		
		// The list is registered in the application's collection manager under "CheckedNew".
		// setStateSimple uses the same name, so whichever dialog is opened last defines the list.
		app.getCollectionManager().setCollection("CheckedNew", availableStatesAllowed);
		dialogData.setProperty("TravelApplicationChecked", "Collection", new Value("CheckedNew"));
		// Captions for the choices come from the category Value.TravelApplicationChecked, the same
		// one used for the old-state label below and in sendMail.
		dialogData.setProperty("TravelApplicationChecked", "CaptionsCategory", new Value("Value.TravelApplicationChecked"));
		
		// Create view
		View checkView = app.getViewManager().createView();
		checkView.setDocument(dialogData);
		checkView.setCaption(app.getCaption("Application", "Set check state"));
		ViewComponent viewComponent = null;
		// Components sit on a grid: column 0 holds the captions and column 1 the values, in rows
		// 2, 4, 6 and 7.
		viewComponent = checkView.createViewComponent((byte)1, "Label_CheckedOld", 0, 2, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Application", "Old State")+": ");
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)1, "Label_CheckedOld2", 1, 2, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Value.TravelApplicationChecked", stateOrig.getName()));
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)1, "Label_Checked", 0, 4, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Application", "New State")+": ");
		checkView.install(viewComponent);
		
		// Bound to the dialog document's TravelApplicationChecked value, whose choices come from
		// the CheckedNew collection set above.
		viewComponent = checkView.createViewComponent((byte)3, "TravelApplicationChecked", 1, 4, 1, 1);
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)1, "Label_Comment", 0, 6, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Application", "Comment")+": ");
		checkView.install(viewComponent);
		
		// No Comment value is added to dialogData above; oK reads the comment only when
		// dialogData.hasValue("Comment") is true.
		viewComponent = checkView.createViewComponent((byte)3, "Comment", 1, 6, 1, 1);
		((FieldComponent)viewComponent).setTextRows(20);
		((FieldComponent)viewComponent).setTextColumns(80);
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)2, "OK", 1, 7, 1, 1);
		((LabelComponent)viewComponent).setCaption("OK");
		((ButtonComponent)viewComponent).setOnAction("actionEvent:OK");
		checkView.install(viewComponent);
		// Registers this listener on the dialog, so the OK action is handled here in oK rather
		// than by the form's listener.
		checkView.setActionListener(this);
		
		app.showView(checkView);
	}
	
	/**
	 * Method called from menu to set check state
	 * @param ae
	 * @param view
	 * @throws Exception
	 */
	public void setStateSimple(ActionEvent ae, View view) throws Exception {
		// Variant based on TravelStatus and the TravelCheckState collection. It always filters by
		// TravelUtils.isTransitionPossible, adds the raw collection entry, offers no comment field
		// and takes captions from Value.TravelChecked.
		if(!checkSaved(view))
			return;
		Application app = view.getApplication();
		
		Document travelApplication = view.getDocument();
		TravelStatus stateOrig = TravelStatus.UNCHECKED;
		if(!travelApplication.getValue("TravelApplicationChecked").isNull()) {
			try {
				stateOrig = TravelStatus.forName(travelApplication.stringValue("TravelApplicationChecked"));
			} catch(ClassNotFoundException e) {
			}
		}
		
		Document dialogData = new Document(app);		
		try {
			dialogData.addValue("TravelApplicationChecked", new Value(Value.TYPE_STRING), false);
			dialogData.addValue("TravelApplication", new Value(travelApplication.createDocumentLink()), false);
		}
		catch(DuplicateValueException e) {}
		
		ValueList availableStates = app.getCollectionManager().getCollection("TravelCheckState");
		ValueList availableStatesAllowed = new ValueListImpl(app);
		// For example, with the current state UNCHECKED, an entry is kept only if TravelUtils
		// allows UNCHECKED to move to that entry's parsed state; an unparsable entry is tested as
		// DEFAULT.
		for(int i=0; i<availableStates.size(); i++) {
			Value stateNew = availableStates.get(i);
			if(stateNew!=null && !stateNew.isNull()) {			
				TravelStatus stateNewAllowed = TravelStatus.DEFAULT;
				try {
					stateNewAllowed = TravelStatus.forName(stateNew.stringValue());
				} catch(ClassNotFoundException e) {
				}
				if(TravelUtils.isTransitionPossible(stateOrig, stateNewAllowed, app)) {
					availableStatesAllowed.add(stateNew);
				}
			}
		}
		
		app.getCollectionManager().setCollection("CheckedNew", availableStatesAllowed);
		dialogData.setProperty("TravelApplicationChecked", "Collection", new Value("CheckedNew"));
		dialogData.setProperty("TravelApplicationChecked", "CaptionsCategory", new Value("Value.TravelChecked"));
		
		// Create view
		View checkView = app.getViewManager().createView();
		checkView.setDocument(dialogData);
		checkView.setCaption(app.getCaption("Application", "Set check state"));
		ViewComponent viewComponent = null;
		viewComponent = checkView.createViewComponent((byte)1, "Label_CheckedOld", 0, 2, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Application", "Old check State")+": ");
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)1, "Label_CheckedOld2", 1, 2, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Value.TravelChecked", stateOrig.getName()));
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)1, "Label_Checked", 0, 4, 1, 1);
		((LabelComponent)viewComponent).setCaption(app.getCaption("Application", "New check State")+": ");
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)3, "TravelApplicationChecked", 1, 4, 1, 1);
		checkView.install(viewComponent);
		
		viewComponent = checkView.createViewComponent((byte)2, "OK", 1, 5, 1, 1);
		((LabelComponent)viewComponent).setCaption("OK");
		((ButtonComponent)viewComponent).setOnAction("actionEvent:OK");
		checkView.install(viewComponent);
		checkView.setActionListener(this);
		
		app.showView(checkView);
	}
	
	/**
	 * Runs when the dialog's OK is pressed. It rejects the change by showing a dialog and
	 * returning, leaving the state dialog open, when a required comment is missing, when
	 * confirmation is not permitted, or when the foreign invoice is billed. Otherwise it saves the
	 * new state, mails the employee and closes the dialog.
	 */
	public void oK(ActionEvent actionEvent, View view)
		throws DatastoreException, AccessException, ApplicationException
	{
		Document dialogData = view.getDocument();
		Application application = view.getApplication();
		
		View checkView = (View)actionEvent.getSource();
		
		Document travelApplication = null;
		// The chosen state and the link are read from the event source's document, the dialog view
		// itself.
		dialogData = checkView.getDocument();
		
		String stateNew = null;
		if(!dialogData.getValue("TravelApplicationChecked").isNull())
			stateNew = dialogData.stringValue("TravelApplicationChecked");
		
		String comment = null;
		if(dialogData.hasValue("Comment") && !dialogData.getValue("Comment").isNull())
			comment = dialogData.stringValue("Comment");
			
		// When no state was chosen, nothing is changed and the dialog simply closes.
		if(stateNew != null) {
			travelApplication = dialogData.followLink("TravelApplication");
			try {
				String stateOld = travelApplication.stringValue("TravelApplicationChecked");
			
				// Acts only when the state really changes or was empty. Picking the current state
				// skips validation, saving and mail, but still closes the dialog.
				if(travelApplication.hasValue("TravelApplicationChecked") &&
						(travelApplication.getValue("TravelApplicationChecked").isNull() ||
						!travelApplication.stringValue("TravelApplicationChecked").equals(stateNew))) {
					
					// TravelApplicationUtils decides from the old and new state whether a comment
					// is needed. An empty or whitespace-only comment counts as missing.
					if(TravelApplicationUtils.isCommentRequired(TravelApplicationStatus.forName(stateOld), TravelApplicationStatus.forName(stateNew))) {
						if(comment == null || comment.trim().length() < 1) {
							String revert = application.getCaption("Warning", "Comment is required");
							view.showDialog(new ViewDialog((byte)1, revert, null));
							return;
						}
					}
	
					// CHECKED_AND_CONFIRMED is refused while setCheckedAndConfirmedPermitted finds
					// a flagged travel detail without a foreign invoice line.
					if(TravelApplicationStatus.forName(stateNew) == TravelApplicationStatus.CHECKED_AND_CONFIRMED && !setCheckedAndConfirmedPermitted(travelApplication)) {
						String revert = application.getCaption("Warning", "Setting status checked and confirmed not allowed. Travel detail with 'Costtransfer by REALTECH' flag must have a Foreignlnvoiceline");
						view.showDialog(new ViewDialog((byte)2, revert, null));
						return;
					}
					// Moving back to CHECKED_BUT_REJECTED or UNCHECKED checks the foreign invoice,
					// whose status defaults to NO_INVOICE when empty. BILLED blocks the change,
					// NO_INVOICE deletes the invoice and clears the link, and any other status
					// leaves the invoice in place. Delete errors are logged, and the state change
					// continues.
					if(TravelApplicationStatus.forName(stateNew) == TravelApplicationStatus.CHECKED_BUT_REJECTED || TravelApplicationStatus.forName(stateNew) == TravelApplicationStatus.UNCHECKED) {
						if(travelApplication.hasValue("ForeignInvoice") && !travelApplication.getValue("ForeignInvoice").isNull()) {
							Document ai = travelApplication.followLink("ForeignInvoice", false);
							if(ai != null) {
								String status = InvoiceStatus.NO_INVOICE.toString();
								if(!ai.getValue("InvoiceStatus").isNull())
									status = ai.stringValue("InvoiceStatus");
								if(status .equals(InvoiceStatus.BILLED.toString())) {
									String revert = application.getCaption("Warning", "Setting status checked and rejected not allowed. Foreign invoice has already been billed");
									view.showDialog(new ViewDialog((byte)2, revert, null));
									return;
								} else {
									try {
										if(status.equals(InvoiceStatus.NO_INVOICE.toString())) {
											ai.delete(true, "Shredder");
											travelApplication.setValue("ForeignInvoice", new Value(Value.TYPE_DOCUMENT_LINK));
										}
									} catch(Exception e) {
										application.log(e);
									}
								}
							}
							
						}
					}
					
					// The mail is sent only after save, rightsChanged and reload have returned. A
					// DatastoreException from any of them skips the mail.
					travelApplication.setValue("TravelApplicationChecked", stateNew);
					travelApplication.save(true);
					travelApplication.rightsChanged();
					travelApplication.reload();
					
					DocumentLink travelApplicationLink = travelApplication.createDocumentLink();
					DocumentLink employeeLink = travelApplication.getValue("Employee").documentLinkValue();
					sendMail(application, stateOld, stateNew, travelApplicationLink, employeeLink, comment);

				}
			}
			catch(DatastoreException dse1) {
				// Returns before the dialog is closed, so the user stays in the dialog after a
				// datastore error.
				application.log(dse1);
				return;
			}
			catch (ClassNotFoundException cnfe) { 
				// An unknown state name is logged, and control falls through to closing the dialog
				// without saving.
				application.log(cnfe);
			}

		}
		
		// The dialog is always closed here. If the application's form is open, it is closed and
		// reopened so it shows the saved document.
		application.close(checkView);
		if(travelApplication != null) {
			View origView = application.getViewManager().getViewForDocument(new DocumentLink(travelApplication));
			if(origView != null) {
				application.close(origView);
				application.show(travelApplication);			
			}
		}
		
	}

	/**
	 * Method called from menu to reset check state
	 * @param ae
	 * @param view
	 * @throws Exception
	 */
	public void resetState(ActionEvent ae, View view) throws Exception {
		// Sets UNCHECKED directly, with no dialog, comment or mail, and applies the same foreign
		// invoice rules as oK. Nothing happens when the document has no TravelApplicationChecked
		// field.
		if(!checkSaved(view))
			return;
		Application app = view.getApplication();
		Document travelApplication = view.getDocument();
		
		String stateNew = TravelApplicationStatus.UNCHECKED.getName();
		
		if(travelApplication.hasValue("TravelApplicationChecked")) {
			try {
				// The value is set only after the invoice check; on the BILLED path the method
				// returns without changing or saving it.
				if(travelApplication.hasValue("ForeignInvoice") && !travelApplication.getValue("ForeignInvoice").isNull()) {
					Document ai = travelApplication.followLink("ForeignInvoice", false);
					if(ai != null) {
						String status = InvoiceStatus.NO_INVOICE.toString();
						if(!ai.getValue("InvoiceStatus").isNull())
							status = ai.stringValue("InvoiceStatus");
						if(status .equals(InvoiceStatus.BILLED.toString())) {
							String revert = app.getCaption("Warning", "Setting status checked and rejected not allowed. Foreign invoice has already been billed");
							view.showDialog(new ViewDialog((byte)2, revert, null));
							return;
						} else {
							try {
								if(status.equals(InvoiceStatus.NO_INVOICE.toString())) {
									ai.delete(true, "Shredder");
									travelApplication.setValue("ForeignInvoice", new Value(Value.TYPE_DOCUMENT_LINK));
								}
							} catch(Exception e) {
									app.log(e);
							}
						}
					}
				}
				
				travelApplication.setValue("TravelApplicationChecked", stateNew);
				
				// save
				travelApplication.save(true);
				travelApplication.rightsChanged();
				// Unlike oK, the open form is redisplayed in place instead of being closed and
				// reopened.
				view.redisplay(true);
			}
			catch(ApplicationException ae1) { app.log(ae1); }
			catch(DatastoreException dse1) { app.log(dse1); }
			
		}
	}
	
	/**
	 * Sends the employee a mail about the state change. Both states are turned into captions from
	 * Value.TravelApplicationChecked and inserted as $0 and $1, for example "from 'A' to 'B'",
	 * followed by a period and then the comment after a blank line when one was given.
	 */
	private void sendMail(Application application, String stateOld, String stateNew, DocumentLink travelApplication,
			DocumentLink employee, String comment) {
        String subject = application.getCaption("Application", "State of the travel application has changed");
        String text = "";
      
        String stateOldS = application.getCaption("Value.TravelApplicationChecked", stateOld);
        String stateNewS = application.getCaption("Value.TravelApplicationChecked", stateNew);
        
		LocalizedString ls = new LocalizedString("Application","State of the travel application has changed from '$0' to '$1'", stateOldS,stateNewS);
		text = ls.toString(application) + ".";
		if(comment != null)
			text += "\n\n" + comment;
			
		
        // The mail is created in the DRAFTS folder, scheduled for the current local time,
        // addressed to the employee's entity and referencing the application.
        PersistentMail persistentMail = PersistentMail.createNew(application, (byte)1, "DRAFTS");
        persistentMail.setScheduled(application.getLocalTime().now());
        
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        MailRecipient mailRecipient = new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), employee);
        persistentMail.addRecipient(mailRecipient);
        persistentMail.addReference(travelApplication);
        persistentMail.setSubject(subject);
        persistentMail.setText(text);
        MemoryLog log = new MemoryLog( application );
        BsmMailer.getInstance().send( persistentMail, log );
        // Send errors are collected in the MemoryLog and written to the application log only; the
        // user is not shown them, and nothing is thrown.
        if(log.hasErrors()) {
        	application.log(log.toString(application));
        }
		
	}

	
	
	
	/**
	 * Returns false at the first loaded detail that has a CostTransfer field, whose
	 * SetCheckedAndConfirmed property is true (default false), whose CostTransfer value is true,
	 * and whose visible ForeignInvoiceLine field is empty. Details that come back null are
	 * skipped, and a missing or empty TravelDetails collection gives true.
	 */
	private boolean setCheckedAndConfirmedPermitted(Document travelApplication)
		throws DataNotFoundException, AccessException
	{
		Application application = travelApplication.getApplication();
		if(travelApplication.hasValue("TravelDetails") && !travelApplication.getValue("TravelDetails").isNull()) {
			ValueList tds = travelApplication.collectionValue("TravelDetails");
			for(int i=0; i<tds.size(); i++) {
				DocumentLink link = tds.get(i).documentLinkValue();
				Document doc = application.getDocument(link, false);
				if(doc != null) {
					if(doc.hasValue("CostTransfer") &&
							doc.getProperty("CostTransfer", "SetCheckedAndConfirmed", new Value(false)).booleanValue() && 
							doc.booleanValue("CostTransfer") &&
							doc.hasValue("ForeignInvoiceLine") &&
							doc.isVisible("ForeignInvoiceLine") && doc.getValue("ForeignInvoiceLine").isNull()) {
							return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Generate missing travels
	 * @param ae
	 * @param view
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void createTravels(ActionEvent ae, View view) throws DatastoreException, ApplicationException{
		// Does nothing unless the default Travel template has a TravelDetail field. Unlike the
		// other menu actions, it does not call checkSaved first.
		Document travelApplication = view.getDocument();
		Application application = view.getApplication();
		
		if(!application.getTemplate("Default", "Travel").hasValue("TravelDetail"))
			return;
		
		Document travelDetail = null;
		Document travel = null;			
		Log log = new Log();
		// A travel is created only for details whose Travel field exists and is empty. Details
		// that cannot be loaded are logged and skipped, so one bad link does not stop the loop.
		for (Iterator iterator = travelApplication.collectionValue("TravelDetails").iterator(); iterator.hasNext();) {
			Value o = (Value) iterator.next();
			travelDetail = null;
			try {
				travelDetail = application.load(o.documentLinkValue());
			}
			catch(DataNotFoundException dnfe) {
				application.log(dnfe);
			}
			if(travelDetail != null) {
				if(travelDetail.hasValue("Travel") && travelDetail.getValue("Travel").isNull()) {
					travel = application.create("Travel");
					travel.setValue("TravelDetail", travelDetail.createDocumentLink());
					if(travel.hasValue("TravelApplication"))
						travel.setValue("TravelApplication", travelApplication.createDocumentLink());
					travel.setValue("Project", travelDetail.getValue("Project"));
					travel.setValue("TimeBegin", travelDetail.getValue("TimeBegin"));
					// The travel's end time is taken from the detail's TimeEnd2, not its TimeEnd.
					travel.setValue("TimeEnd", travelDetail.getValue("TimeEnd2"));
					if(travelDetail.hasValue("TravelReason"))
						travel.setValue("Purpose", travelDetail.getValue("TravelReason"));
					try {
						Document docProj = travelDetail.followLink("Project");
						if(docProj != null && docProj.hasValue("DevelopmentPlace"))
							travel.setValue("Destination", docProj.getValue("DevelopmentPlace"));
					}
					catch(AccessException e) {
						application.log(e);
					}
					// When save(false) returns false, the validity messages are gathered into the
					// log and the loop goes on. All collected messages are shown together after
					// the loop.
					if(!travel.save(false)) {
							log.logAll(travel.getValidity().createLog(application));
					}
				}
			}
		}
		
		if(log != null && log.size() > 0)
			view.showLog(log, false);
	}
	
	/**
	 * Creates one travel for the whole application and opens it. It proceeds only when the stored
	 * state string equals TravelStatus.CHECKED_AND_CONFIRMED's toString and the application's
	 * Travel field is empty; otherwise it shows a warning.
	 */
	public void createTravel(ActionEvent ae, View view) throws DatastoreException, ApplicationException{
		Document travelApplication = view.getDocument();
		Application application = view.getApplication();
		if(!checkSaved(view))
			return;
		// An empty state defaults to UNCHECKED, so the confirmation check below fails with the
		// warning.
		String state = TravelStatus.UNCHECKED.toString();
		if(travelApplication.hasValue("TravelApplicationChecked") && !travelApplication.getValue("TravelApplicationChecked").isNull()) 
			state = travelApplication.stringValue("TravelApplicationChecked");
		if(!state.equals(TravelStatus.CHECKED_AND_CONFIRMED.toString())) {
			String confirm = application.getCaption("Warning", "Confirm travel application first");
			view.showDialog(new ViewDialog((byte)2, confirm, null));
			return;
		}
		if(!travelApplication.getValue("Travel").isNull()) {
			String already = application.getCaption("Warning", "Travel has already been created");
			view.showDialog(new ViewDialog((byte)2, already, null));
			return;
		}
		
		Document travel = application.create("Travel");
		travel.setValue("Employee", travelApplication.getValue("Employee"));
		travel.setValue("Project", travelApplication.getValue("Project"));
		// The field names differ between the two documents: Reason becomes Purpose, City becomes
		// Destination, and From and To become TimeBegin and TimeEnd.
		travel.setValue("Purpose", travelApplication.getValue("Reason"));
		travel.setValue("Destination", travelApplication.getValue("City"));
		travel.setValue("TimeBegin", travelApplication.getValue("From"));
		travel.setValue("TimeEnd", travelApplication.getValue("To"));
		travel.setValue("TravelApplication", travelApplication.createDocumentLink());
		
		// Save or show failures are only logged, so the user gets no dialog in that case.
		try {
			travel.save(true, true);
			application.show(travel);
		}
		catch(Exception e) {
			application.log(e);
		}
	}
	
	/**
	 * Creates a new travel application with the same Employee, Project and TravelBeginDate, then
	 * copies each travel detail onto it.
	 */
	public void createCopy(ActionEvent ae, View view) throws DatastoreException, ApplicationException{
		Document oldDoc = view.getDocument();
		Application application = view.getApplication();
		if(!checkSaved(view))
			return;
		
		Document newDoc = application.create("TravelApplication");
		
		copyField(oldDoc, newDoc, "Employee");
		copyField(oldDoc, newDoc, "Project");
		copyField(oldDoc, newDoc, "TravelBeginDate");
		
		// The new application must save before any detail is copied, because each copy links to
		// it. If validation fails, the messages are shown and no details are copied.
		if(!newDoc.save(false)) {
			Log log = new Log();
			log.logAll(newDoc.getValidity().createLog(application));
			view.showLog(log, false);
			return;
		}
		
		Document oldDet = null;
		Document newDet = null;			
		for (Iterator iterator = oldDoc.collectionValue("TravelDetails").iterator(); iterator.hasNext();) {
			Value o = (Value) iterator.next();
			oldDet = null;
			try {
				oldDet = application.load(o.documentLinkValue());
			}
			catch(DataNotFoundException dnfe) {
				application.log(dnfe);
			}
			if(oldDet != null) {
				// The time fields are copied explicitly after the copy constructor and
				// autoNumbersAfterCreate, so they hold the old detail's values. The save result of
				// each detail is not checked.
				newDet = new Document(oldDet, false, true);
				
				newDet.setValue("TravelApplication", newDoc.createDocumentLink());
				newDet.autoNumbersAfterCreate();
				
				copyField(oldDet, newDet, "TimeBegin");
				copyField(oldDet, newDet, "TimeEnd");
				copyField(oldDet, newDet, "TimeBegin2");
				copyField(oldDet, newDet, "TimeEnd2");
				
				newDet.save(false);
			}
		}
		// Reloaded before being shown, because the details were saved after the application
		// itself.
		newDoc.reload();
		application.show(newDoc);
	}
	
	/**
	 * Sets fieldName on newDoc from a new Value built from oldDoc's value of the same name. It is
	 * used both for applications and for travel details.
	 */
	private void copyField(Document oldDoc, Document newDoc, String fieldName) {
		newDoc.setValue(fieldName, new Value(oldDoc.getValue(fieldName)));
	}
	

}
