/*
 * Reacts to lifecycle events of a TravelProjectPart document by dispatching on the action command
 * string; "AfterCreate" and unrecognised commands do nothing. Validity checking adds up the
 * Percentage of the parts found for the same travel and project and checks the total against 100.
 * After an update, the linked travel's CashUp flag is set from whether every part of that travel
 * has CashUp set. Both queries run with access control off, so parts the current user cannot see
 * still count.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_TravelProjectPart implements ExtendedActionListener {
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		
		// The event source is cast to Document, so every event delivered here must come from a
		// Document.
		Document document = (Document)e.getSource();
		
		if(e.getActionCommand().equals("AfterCreate")) {}
		else
		if(e.getActionCommand().equals("ValidityChecking")) {
			valid(document);
		}
		else
		if(e.getActionCommand().equals("AcceptChange")) {
			acceptChange(document);
		}
		else
		if(e.getActionCommand().equals("AfterUpdate")) {
			Application app = document.getApplication();
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("TravelProjectPart");
			query.add(Query.exp("Travel", "=", document.getValue("Travel")));
			CollectionDocument parts = app.performQuery(query);
			// Starts true, so a travel whose query returns no parts gets CashUp true, and a single
			// part with CashUp false is enough to make it false.
			boolean allBilled = true;
			for(int i=0; i< parts.getDocumentCount(); i++){
				Document tpDoc = parts.getDocument(i);
				if(!tpDoc.booleanValue("CashUp")){
					allBilled = false;
				}
			}
			try{
				// Datastore actions are switched off so saving the travel does not fire its own
				// listeners; they are switched back on in the finally block.
				app.getDatastore("Default").activateActions(false);
				Document travelDoc = null;
				// Access control is switched off on the link so the travel can be loaded even when
				// the current user may not read it, and a null result skips the save.
				DocumentLink link = document.documentLinkValue("Travel");
				link.setAccessControl(false);
				travelDoc = app.getDocument(link);
				if(travelDoc != null){
					travelDoc.setValue("CashUp",allBilled);
					travelDoc.save(true);
				}
				app.getDatastore("Default").activateActions(true);
			}
			catch(DatastoreException ex){
				app.handleException(ex);
			}
			finally{
				app.getDatastore("Default").activateActions(true);
			}
		}
	}
	
	/**
	 * Merges the generic validator's result with the document's own validity and then adds the
	 * percentage checks. It stores the validity and returns false whenever a validity object ends
	 * up non-null, including one taken only from the document.
	 */
	protected boolean valid(Document document) {
		Application app = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
		acceptChange(document);
		if(validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}
		boolean checkLessThanComplete = false;
		Value chkVal = document.getProperty("Percentage", "CheckComplete");
		if(chkVal != null && chkVal.booleanValue()){
			// just to set a lower limit, than 100% we put a warning
			// the harder one is well known
			checkLessThanComplete = true;
		}
		
		// Fetches TravelProjectPart records matching this document's Travel and Project values,
		// with access control off so hidden parts take part in the sum.
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("TravelProjectPart");
		query.addQueryExpression(new QueryExpression("Travel", (byte) 0, document.getValue("Travel")));
		query.addQueryExpression(new QueryExpression("Project", (byte) 1, document.getValue("Project")));
		
		CollectionDocument result = app.performQuery(query);
		
		double sumPercent = 0.0;
		
		// A missing or null Percentage counts as 0, both here and for each queried part.
		if(document.getValue("Percentage") != null && ! document.getValue("Percentage").isNull()){
			sumPercent += document.doubleValue("Percentage");
		}
		
		Value max = document.getProperty("Percentage", "Max");
		// The sum check runs only when the field has no Max property or this document's own share
		// is within it; for example, with Max 50 and an own value of 60, no percentage message is
		// added here.
		if(J.isNull(max) || sumPercent <= max.doubleValue()){
			for (int i = 0; i < result.getDocumentCount(); i++) {
				
				Document recipientDoc = result.getDocument(i);
				if(recipientDoc.getValue("Percentage") != null && ! recipientDoc.getValue("Percentage").isNull()){
					sumPercent += recipientDoc.doubleValue("Percentage");
				}
			}
			
			// For example, an own 40 plus queried 30 and 40 gives 110, which is an error. With
			// CheckComplete set, 40 plus 30 gives 70, which adds the "must finally reach 100%"
			// message.
			if(sumPercent > 100.0){
				if(validity == null) {
					validity = new DocumentValidity(document,(byte) 2,null);
				}
				validity.invalidateField("Percentage",(byte) 2,app.getCaption("Error","The sum of percentages for the travel parts may not exceed 100%"));
			}
			else if(checkLessThanComplete){
				
				if(validity == null) {
					// This validity object is created even when the sum is exactly 100, so the
					// method then returns false without any field message.
					validity = new DocumentValidity(document,(byte) 1,null);
				}
				
				if(sumPercent < 100.0){
					validity.invalidateField("Percentage",(byte) 1,app.getCaption("Error","The sum of percentages for the travel parts must finally reach 100%"));
				}
			}
		}
		if(validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
	
	/**
	 * The local validity is always null, so this returns true and leaves the document untouched.
	 */
	protected boolean acceptChange(Document document) {
		DocumentValidity validity = null;
		if(validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;
	}
}
