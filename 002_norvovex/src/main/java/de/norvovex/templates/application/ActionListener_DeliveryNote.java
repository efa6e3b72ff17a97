/*
 * Hooks into the lifecycle of delivery note documents. On creation it fills in employee, date,
 * default status and VAT. Before insert and update it creates rights when a project is linked, and
 * on a project change it copies rate, VAT, order and trade discount from the project and its
 * customer. validityChecking recomputes the net amount and total from the line amounts, taken from
 * the open edit list when that view is current and otherwise from the stored line collection. It
 * then checks the date span and asks checkForDeliveryNoteOverlap about other notes of the same
 * project. Project and customer documents are loaded with access control turned off on their
 * links, and DatastoreException or AccessException during these loads is handled or logged rather
 * than thrown.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DeliveryNoteStatus;
import de.norvovex.project.DeliveryNote;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.EmptyStackException;

public class ActionListener_DeliveryNote extends DefaultTemplateActionListener {

	/**
	 * Runs once a new note exists. The VAT default from the configured country is set first, and
	 * only when VAT is empty. Then the customer's VAT, reached through the project, overwrites it,
	 * so the customer value wins when both exist.
	 */
	public void afterCreate(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();
		Projectile projectile = app.getComponentOfType(Projectile.class);
		Document user = projectile.getUser();
		// Without a current user, Employee stays unset.
		if(user != null) {
			doc.setValue("Employee", new DocumentLink(user));
		}
		// set actual date
		DateTime today = new DateTime();
		doc.setValue("DeliveryNoteDate", new Value(today, (byte) 5));
		
		// set NO_DELIVERYNOTE state as default
		doc.setValue("DeliveryNoteStatus", new Value(DeliveryNoteStatus.NO_DELIVERYNOTE.toString()));
		
		// set default VAT
		if(doc.getValue("ValueAddedTax").isNull()) {
			ConfigDocument config = projectile.getConfig();
			if(config != null) {
				String country = config.getCountry();
				if(country != null) {
					DocumentLink link = projectile.getTax(country, app.now(), doc);
					if(link != null) {
						doc.setValue("ValueAddedTax", link);
					}
				}
			}
		}
		
		//copy valueaddedtax from project/customer
		if(doc.hasValue("Project") && !(doc.getValue("Project")).isNull()) {
			Document project = null;
			DocumentLink l = doc.documentLinkValue("Project");
			// Access control is turned off on the link so the project loads even for users without
			// read rights on it.
			l.setAccessControl(false);
			try {
				project = app.getDocument(l);
			} catch (DatastoreException ex) {
				// Project load failures go to handleException, whereas the customer load below
				// only logs them.
				app.handleException(ex);
			} catch (AccessException ex) {
				app.handleException(ex);
			}
			if(project!=null){
				if(project.hasValue("Customer") && !(project.getValue("Customer")).isNull()){
					Document customer = null;
					try {
						DocumentLink l2 = project.getValue("Customer").documentLinkValue();
						l2.setAccessControl(false);
						customer = app.getDocument(l2);	
					} catch (DatastoreException ex) {
						app.log(ex);
					} catch (AccessException ex) {
						app.log(ex);
					}
					if(customer!=null){
						if(customer.hasValue("ValueAddedTax") && !(customer.getValue("ValueAddedTax")).isNull()){
							Value vat = (customer.getValue("ValueAddedTax"));
							// Copies the customer's VAT value as it is, replacing the country
							// default set above.
							doc.setValue("ValueAddedTax",vat);
						}					
					}
					
				}
			}
		}
	}

	/**
	 * Rights are only created once a project is linked; a DataNotFoundException from createRights
	 * is swallowed so the insert goes on.
	 */
	public void beforeInsert(ActionEvent e, Document doc) throws Exception {
		Application app=doc.getApplication();

		if(doc.getValue("Project").documentLinkValue() != null) {
			try {
				new DeliveryNote(doc).createRights(false);
			} catch (DataNotFoundException ex) {
				// ignore for insert
			} catch (DatastoreException ex) {
				app.handleException(ex);
			}
		}
	}

	/**
	 * Same as beforeInsert, so rights are created again on every update of a note that has a
	 * project.
	 */
	public void beforeUpdate(ActionEvent e, Document doc) throws Exception {
		Application app=doc.getApplication();
		
		if(doc.getValue("Project").documentLinkValue() != null) {
			try {
				new DeliveryNote(doc).createRights(false);
			} catch (DataNotFoundException ex) {
				// ignore
			} catch (DatastoreException ex) {
				app.handleException(ex);
			}
		}
	}

	public void beforeDelete(ActionEvent e, Document doc) throws Exception {
	
	}
	
	@Override
	public boolean validityChecking(ActionEvent e, Document doc) {
		Application application=doc.getApplication();
		
		// only delivery notes without a status or in NO_DELIVERYNOTE state are checked
		if(!doc.getValue("DeliveryNoteStatus").isNull() && !doc.stringValue("DeliveryNoteStatus").equals(DeliveryNoteStatus.NO_DELIVERYNOTE.toString())){
			// Notes past the NO_DELIVERYNOTE state are accepted as they are, without recalculating
			// amounts or checking dates.
			return true;
		}
		
		//calculate deliveryNoteAmount
		Projectile projectile = application.getComponentOfType(Projectile.class);
		DocumentLink vatLink = doc.documentLinkValue("ValueAddedTax");
		vatLink.setAccessControl(false);
		Document vat = null;
		try {
			vat = application.getDocument(vatLink);
		} catch (DatastoreException ex) {
			// A failed VAT load leaves the tax rate at 0, so the total equals the net amount; an
			// AccessException is dropped without logging.
			application.log(ex);
		} catch (AccessException ex) {
		}
		double taxAmountDouble= 0.0;
		if(vat != null) {
			Value taxAmount = vat.getValue("TaxAmount") ;
			taxAmountDouble = taxAmount.doubleValue();
		}
		// Lines are rounded with the default currency's precision, not the project's currency.
		int currencyPrecision = projectile.getDefaultCurrency().getPrecision();
		double deliveryNoteLinesSum = 0;
		boolean useLinesCollection = false;
		
		// The line source is chosen here. The edit list of this note's view is used only when that
		// view is the current one, its DeliveryNoteLines component holds an edit list, and the
		// list has at least one row. Otherwise the stored DeliveryNoteLines collection is read.
		View view = application.getViewManager().getViewForDocument(new DocumentLink(doc));
		try {
			View currentView = application.getCurrentView();
			if(view != currentView) {
				// we are at a time where additional document elements must
				//be added, where we cannot reach the current view, hence we fall
				//back to the document collection
				useLinesCollection = true;
			}
		} catch(EmptyStackException ex) {
			// we are at a time where additional document elements must
			//be added, no view currently on stack, hence we fall back
			//to the document collection
			useLinesCollection = true;
		}
		if(view == null) {
			useLinesCollection = true;
		} else if(!useLinesCollection) {
			// current view active, try the list
			ViewComponent c = view.get("DeliveryNoteLines");
			if(c == null) {
				useLinesCollection = true;
			} else if(c instanceof ParentComponent) {
				View subView = ((ParentComponent) c).getSubView();
				if(!((Object) subView instanceof EditListView)) {
					useLinesCollection = true;
				} else {
					EditListView listView = (EditListView)(Object)subView;
					// An empty list falls back to the collection; the loop below then runs zero
					// times.
					if(listView.size() < 1) {
						useLinesCollection = true;
					}
					for(int i = 0; i < listView.size(); i++) {
						try {
							Document line = ((EditListView)(Object) subView).getDocument(i);
							// Each line is rounded before it is added: with precision 2, lines of
							// 10.004 and 5.004 add up to 10.00 + 5.00 = 15.00, rather than
							// rounding the raw sum of 15.008.
							double amount = line.doubleValue("AmountExternal");
							
							// round the amount:
							Value amountRounded = new Value(amount);
							amountRounded.round(currencyPrecision);
							
							deliveryNoteLinesSum += amountRounded.doubleValue();
						} catch (DatastoreException ex) {
							// A line that cannot be read is logged and left out of the sum.
							application.log(ex);
						} catch (AccessException ex) {
							application.log(ex);
						}
					}									
				}					
			}
		}
		
		if(useLinesCollection) {
			//no view is available or we cannot use it, hence fall
			//back to lines collection (in doc)
			ValueList deliveryNoteLines = doc.collectionValue("DeliveryNoteLines");
			for(int i = 0; i < deliveryNoteLines.size(); i++) {
				Value lineKey = new Value(deliveryNoteLines.get(i).documentLinkValue());
				DocumentLink link = lineKey.documentLinkValue();
				Document deliveryNoteLineDoc = null;
				try {
					// Unlike the list branch, lines here are loaded with access control left as is
					// and failures go to handleException; such lines add nothing.
					deliveryNoteLineDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				
				if(deliveryNoteLineDoc != null) {
					double amount = deliveryNoteLineDoc.doubleValue("AmountExternal");
					
					// round the amount:
					Value amountRounded = new Value(amount);
					amountRounded.round(currencyPrecision);
					
					deliveryNoteLinesSum += amountRounded.doubleValue();
				}
			}
		}
		
		Value v= new Value(deliveryNoteLinesSum);
		// Rounding to 6 decimals trims binary noise left by the repeated additions.
		v.round(6);
		
		doc.getValue("DeliveryNoteAmount").setValue(v.doubleValue());
		double nettoAmount = 0.0;
		nettoAmount = doc.getValue("DeliveryNoteAmount").doubleValue();
		// The gross amount uses the VAT's TaxAmount as a percentage: a net of 200.00 with
		// TaxAmount 19 gives 200 * 119 / 100 = 238.00.
		double totalDouble = nettoAmount*(100 + taxAmountDouble)/100.0;
		v=new Value(totalDouble);
		v.round(6);
		doc.setValue("DeliveryNoteTotal", v);
		
		DocumentValidator validator = new DocumentValidator();
		// The validator's result may be null and is merged with any validity already on the
		// document; as the final return shows, null stands for no findings.
		DocumentValidity validity = validator.validate(doc);
		acceptChange(doc);
		if(validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		
		DateTime begin = null;
		DateTime end = null;		
		// check time span validity
		if(!doc.getValue("DateBegin").isNull()) {
			begin = new DateTime(doc.getValue("DateBegin").dateValue());
		}
		if(!doc.getValue("DateEnd").isNull()) {
			end = new DateTime(doc.getValue("DateEnd").dateValue());
		}

		// check time span
		if(begin != null && end != null && begin.compare(end) > 0) {
			// add error
			if(validity == null) {
				// A begin later than the end marks DateEnd invalid; a new validity is created when
				// nothing has been collected yet.
				validity = new DocumentValidity(doc, (byte) 2, null);
			} else {
				validity.add(doc.getValidity());
			}
			validity.invalidateField("DateEnd", (byte) 2, "Dates of begin and end of delivery note in wrong order");				
		}
		DateTime beginDate;
		DateTime endDate;
		if(!doc.getValue("DateBegin").isNull()) {
			beginDate = doc.dateValue("DateBegin");
		} else {
			beginDate = null;
		}
		if(!doc.getValue("DateEnd").isNull()) {
			endDate =  doc.dateValue("DateEnd");
		} else {
			endDate = null;
		}
			
		// Exactly one of the two dates being set is an error, so a begin with an empty end fails,
		// while both or neither pass.
		if((beginDate != null && endDate == null) 
				|| (beginDate == null && endDate != null)) {
			if(validity == null) {
				validity = new DocumentValidity(doc, (byte) 2, null);
			} else {
				validity.add(doc.getValidity());
			}
			// This message goes through getCaption, while the wrong-order message above is passed
			// as a literal.
			validity.invalidateField("DateBegin", (byte) 2, application.getCaption("Error", "If the begin of the delivery note is set, so has to be the end and vice versa"));				
			} 
		
		// check for overlapping delivery note
		Document overlapDeliveryNote = checkForDeliveryNoteOverlap(doc);
		// An overlap is reported on DateBegin with its own validity level, and the message names
		// the other note.
		if(overlapDeliveryNote != null) { 
			if(validity == null) {
				validity = new DocumentValidity(doc, (byte) 1, null);
			} else {
				validity.add(doc.getValidity());
			}
			validity.invalidateField("DateBegin", (byte) 1, new LocalizedString("Error", "The time span of this delivery note overlaps with another delivery note previously created: '$0'", overlapDeliveryNote.getDisplayName()));
		}
		
		if(validity == null) {
			return true;
		} else {
			// Any non-null validity fails the check, whatever its level.
			doc.setValidity(validity);
			
			return false;
		}
	}

	
	
	protected boolean acceptChange(Document project) {
		
		DocumentValidity validity = null;
				
		if(validity != null) {
			project.setValidity(validity);
			return false;
		} else {
			return true;
		}	
	}
	
	/**
	 * Runs when Project changes. With a loadable project it sets Rate, copies the customer's VAT,
	 * the last order and the trade discount, then creates rights again. A cleared project leaves
	 * all these fields unchanged.
	 */
	public void onChange_Project(ActionEvent e, Document doc) throws Exception {
		Application application=doc.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		//copy values and compute rate
		
		if(!doc.getValue("Project").isNull()) {
			
			Document project = null;
			try {
				DocumentLink l = (doc.getValue("Project")).documentLinkValue();
				l.setAccessControl(false);
				project = application.getDocument(l);	
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if(project!=null){
				// If the project's currency cannot be resolved, Rate is left untouched.
				Currency currency = projectile.getCurrencyByLink(project.getValue("Currency").documentLinkValue());            
				// Rate is recomputed only when compareTo against the stored project returns false.
				// For a document without a stored version, or when the reload fails, the stored
				// side is the empty value made by Value.create.
				Document oldDocument = loadOldVersion(doc);
				Value newProject = doc.getValue("Project");
				Value oldProject = Value.create((byte) 8);
				if(oldDocument != null) {
					oldProject = oldDocument.getValue("Project");
				}
				
				if(!oldProject.compareTo((byte) 0,newProject)&&(currency!=null)){

					double rate = 0.0;
					String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
					String toCurrency = currency.getPrintConstant();
					MoneyExchange moneyExchange = projectile.getMoneyExchange();
						
					// there might be an exception if the money
					//exchange is not configured properly.
					try {
						// Rate is the project-currency amount for one unit of the default currency
						// today: if one default unit is worth 1.08 project units, Rate becomes
						// 1.08. Without an exchange rate it stays 0.0 and is still written.
						rate = moneyExchange.convert(1d, fromCurrency, toCurrency, new DateTime());
					} catch(NoExchangeRateException ex) {
						application.log(ex);
					}
					doc.setValue("Rate", rate);
						
				}
		
			if(project.hasValue("Customer") && !(project.getValue("Customer")).isNull()){
				Document customer = null;
				try {
					DocumentLink l2 = project.getValue("Customer").documentLinkValue();
					l2.setAccessControl(false);
					customer = application.getDocument(l2);	
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if(customer!=null){
					if(customer.hasValue("ValueAddedTax") && !(customer.getValue("ValueAddedTax")).isNull()){
						Value vat = (customer.getValue("ValueAddedTax"));
						
						doc.setValue("ValueAddedTax",vat);
					}
				}
			}
			// copy Order
			if(project.hasValue("Orders")) {
				ValueList orders = new ValueListImpl(application);
				if(!(project.getValue("Orders")).isNull()) {
				// Orders is sorted and the element that ends up last is copied; a null Orders
				// keeps the empty list, so nothing is copied.
				orders = project.collectionValue("Orders");
				orders.sort();
				}
				int orderSize=orders.size();
				if(orderSize>0){
				Value lastOrder = orders.get(orderSize-1);	
					// Order is only set when this document defines that field.
					if(doc.hasValue("Order")&&lastOrder!=null){
						doc.setValue("Order", lastOrder);
					}
				}
			}
			 // TradeDiscount is copied only when both documents define the field.
			 if(project.hasValue("TradeDiscount")&&doc.hasValue("TradeDiscount")){
					doc.setValue("TradeDiscount", project.getValue("TradeDiscount"));
				}
			}
			
			// This uses the same state test as loadOldVersion, so a document in state 0 gets no
			// rights from here.
			if(doc.getState()!=0){
				if(doc.getValue("Project").documentLinkValue() != null) {
					try {
						new DeliveryNote(doc).createRights(false);
					} catch (DataNotFoundException ex) {
						// ignore
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
				}
			}
		}
	}

	/**
	 * Checks if there is another delivery note of the same project whose
	 * time span overlaps with the one of this document
	 * 
	 * @param deliveryNote The delivery note whose periods are to be checked
	 * 
	 * @return A delivery note that overlaps with the delivery note described
	 * with <code>deliveryNote</code>, or null if none was found
	 */
	public static Document checkForDeliveryNoteOverlap(Document deliveryNote) {
		Application application = deliveryNote.getApplication();
		
		DateTime begin = null;
		DateTime end = null;		
		Document overlapDeliveryNote = null;
		
		if(!deliveryNote.getValue("DateBegin").isNull()) {
			begin = deliveryNote.dateValue("DateBegin");
		}
		if(!deliveryNote.getValue("DateEnd").isNull()) {
			end = deliveryNote.dateValue("DateEnd");
		}
		
		Query query = new Query();
		// use absolute search, that we find these even if the user does not have access
		query.setAccessControl(false);
		query.setDocumentType("DeliveryNote");
		
		// Leaves out the note whose DeliveryNote value matches this one, using the same operator
		// as the cancelled filter, so a saved note does not find itself.
		query.addQueryExpression(new QueryExpression("DeliveryNote", (byte) 1, deliveryNote.getValue("DeliveryNote")));
		// compare only the ones of the same project
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, deliveryNote.getValue("Project")));
		// compare only the ones which are not cancelled
		query.addQueryExpression(new QueryExpression("DeliveryNoteStatus", (byte) 1, new Value(DeliveryNoteStatus.CANCELLED.toString())));
		
		// With no dates there is no query and the result is null. With only one date, an open side
		// is assumed: a begin alone matches any note ending on or after it, and an end alone
		// matches any note beginning on or before it.
		if(begin == null && end == null) {
			// can never overlap
			return null;
		} else if(end == null) {
			// only one time...
			query.add(Query.exp("DateEnd", ">=", new Value(begin)));
			
		} else if(begin == null) {
			// only one time...
			query.add(Query.exp("DateBegin", "<=", new Value(end)));
			
		} else {
			// begin and end checking for overlap
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			QueryExpression[] qesCompound = new QueryExpression[3];
			
			// 1. begin is in between begin and end of overlapDeliveryNote:
			qes1[0] = Query.exp("DateEnd", ">=", new Value(begin));
			// All comparisons include equality, so spans that share a day overlap: a note from 1
			// to 10 matches one from 10 to 20 through case 2, since 10 <= 10 and 20 >= 10.
			qes1[1] = Query.exp("DateBegin", "<=", new Value(begin));
			qesCompound[0] = new QueryExpression(true, qes1);
			
			// 2. end is in between begin and end of overlapDeliveryNote:
			qes2[0] = Query.exp("DateEnd", ">=", new Value(end));
			qes2[1] = Query.exp("DateBegin", "<=", new Value(end));
			qesCompound[1] = new QueryExpression(true, qes2);
			
			// 3. overlapDeliveryNote completely lies in 
			//   begin - end:
			
			qes3[0] = Query.exp("DateEnd", "<=", new Value(end));
			// Case 3 catches a stored span lying inside this one, which cases 1 and 2 miss because
			// neither endpoint of this note falls within it.
			qes3[1] = Query.exp("DateBegin", ">=", new Value(begin));
			qesCompound[2] = new QueryExpression(true, qes3);
			
			QueryExpression q = new QueryExpression(false, qesCompound);
			
			query.addQueryExpression(q);
			
		}
		
		CollectionDocument result = application.performQuery(query);
		
		// Only the first match is returned; with several overlapping notes, which one is reported
		// depends on the query's result order.
		if(result.getDocumentCount() > 0) {
			overlapDeliveryNote = result.getDocument(0);
		}
		
		return overlapDeliveryNote;
		
	}
	
	
	
	/**
	 * Returns a reloaded copy of the document when its state is not 0. It returns null for state
	 * 0, or when the reload fails, in which case the error is logged.
	 */
	private Document loadOldVersion(Document current) {
		if (current.getState() != 0) {
			Document old = new DocumentImpl(current, true, false);
			old.setNotifyOn(false);
			try {
				old.reload();
				return old;
			} catch (DatastoreException ex) {
				current.getApplication().log(ex);
				return null;
			}
		} else {
			return null;
		}
	}
	
}
