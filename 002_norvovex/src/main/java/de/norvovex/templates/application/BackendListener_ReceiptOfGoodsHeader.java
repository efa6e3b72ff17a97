package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ReceiptOfGoodsStatus;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Backend listener for ReceiptOfGoodsHeader-Documents
 */
public class BackendListener_ReceiptOfGoodsHeader
		extends
			DefaultTemplateActionListener{

	/**
	 * This action may be performed by the component.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {
		super.actionPerformed( e );
	}

	/**
	 * This action is performed after a document is finished creating.
	 */
	public void afterCreate( ActionEvent actionEvent, Document document ) throws Exception {
		// --- get Projectile component
		Application application = document.getApplication();
		// Cast assumes a Projectile component is registered with the application.
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		// --- set currently logged in user as employee 
		Document user = projectile.getUser();
		// With no logged-in user, Employee is left empty.
		if(user != null){ 
			document.setValue("Employee", new DocumentLink(user));
		}
		
		// --- set current time as date of document creation 
		DateTime today = new DateTime();
		// Creation time is stored with type TYPE_DATE, the same type used elsewhere for date values.
		document.setValue("Date", new Value(today, Value.TYPE_DATE));
		
		// --- set state "open" by default
		document.setValue("ReceiptOfGoodsStatus", new Value(ReceiptOfGoodsStatus.OPEN.toString()));
	}
	
	/**
	 * Recomputes Amount and Total as the sums of the internal and external amounts of all linked
	 * receipt lines. Lines whose fetch fails or that are null add nothing; null amounts count as
	 * zero, and an empty list gives 0.0 for both.
	 */
	public void beforeUpdate(ActionEvent actionEvent,Document document) throws Exception{
		Application application = document.getApplication();
		double roglIntSum = 0.0;
		double roglExtSum = 0.0;
		ValueList rogLines = document.collectionValue("ReceiptOfGoodsLines");
		for(int i = 0; i < rogLines.size(); i++){
			Value lineKey = rogLines.get(i);
			DocumentLink link = lineKey.documentLinkValue();
			// Access control is turned off on the link so every line is summed regardless of the
			// current user's read rights.
			link.setAccessControl(false);
			Document rogLinesDoc = null;
			try {
				rogLinesDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if(rogLinesDoc != null){
				if(!rogLinesDoc.getValue("AmountInternal").isNull()){
					double amountInt = rogLinesDoc.doubleValue("AmountInternal");
					roglIntSum += amountInt;
				}
				if(!rogLinesDoc.getValue("AmountExternal").isNull()){
					double amountExt = rogLinesDoc.doubleValue("AmountExternal");
					roglExtSum += amountExt;
				}
			}
		}
		// --- set sum values
		Value v = new Value(roglIntSum);
		// Rounding to six decimals trims floating-point residue, e.g. 0.1 + 0.2 gives 0.3 rather
		// than 0.30000000000000004.
		v.round(6);
		document.getValue("Amount").setValue(v.doubleValue());
		
		v = new Value(roglExtSum);
		v.round(6);
		document.getValue("Total").setValue(v.doubleValue());
	
		String rogStatus = ReceiptOfGoodsStatus.OPEN.toString();
		if (!document.getValue("ReceiptOfGoodsStatus").isNull()) {
			rogStatus = document.stringValue("ReceiptOfGoodsStatus");
		}
		 
	}
	/** 
	 * This action is performed before a document is finished inserting.
	 */
	public void beforeInsert(ActionEvent actionEvent,Document document) throws Exception{
		// Inserts get the same sum calculation as updates.
		beforeUpdate(actionEvent, document);
	}
	
	/**
	 * This action is performed to see if this document is valid or not.
	 * @param actionEvent The action event.
	 * @param document The document that was checked for validity.
	 * @return True -> valid; False -> Not valid.
	 */
	@Override
	public boolean validityChecking(ActionEvent actionEvent,Document document){
		
		Application application = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		document.setValidity(null);
		if(validity == null){
			validity = document.getValidity();
		} else {
			validity.add( document.getValidity() );
		}
		
		if (document.getValue("DateBegin")!=null && document.getValue("DateEnd")!=null){
			DateTime beginDate = null;
			DateTime endDate = null;
			beginDate = document.dateValue("DateBegin");
			endDate = document.dateValue("DateEnd");
			
			// Rejects a range where only one of DateBegin and DateEnd is set; both set or both
			// empty is allowed.
			if ((beginDate != null && endDate == null) ||
					(beginDate == null && endDate != null)){
	
				if(validity == null){
					validity = new DocumentValidity( document, (byte)2, null );
				} 
				validity.invalidateField( "DateBegin", (byte)2, application.getCaption("Error", "If the begin of the receipt of goods is set, so has to be the end and vice versa") );
			}
		}
		// Any recorded finding makes the document invalid.
		if( validity != null ){
			document.setValidity( validity );
		} else{
			return true;
		}
		return false;
	}

}
