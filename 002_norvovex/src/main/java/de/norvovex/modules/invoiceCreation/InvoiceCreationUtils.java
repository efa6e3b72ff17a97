/*
 * Builds and fills invoice headers. createInvoices walks the given projects and reuses every
 * stored InvoiceHeader for the same project and period whose status is NO_INVOICE, or creates and
 * saves a new one. It then runs includeAllCosts on each header and deletes the ones left without
 * InvoiceLines. includeAllCosts asks InvoiceHeader for each kind of invoiceable item and turns
 * each item into a saved position on the header. CreateInvoiceFromOffer works on its own, copying
 * an OfferHeader's fields and chosen offer lines into a new InvoiceHeader with InvoiceLines, with
 * errors logged or handed to the application per step.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.projectile.Projectile;

public class InvoiceCreationUtils
{
	
	/** Creates or reuses invoices for the given projects and period,
	 * includes all invoiceable costs and deletes invoices without InvoiceLines.
	 */
	public static CollectionDocument createInvoices (Application application,
	                                                 CollectionDocument projects,
	                                                 DateTime start,
	                                                 DateTime end)
	{
		// Holds reused and new headers in project order; the second loop trims it to headers that
		// end up with lines.
		CollectionDocument invoices = new CollectionDocument (application);
		
		// Create header
		for (int p = 0; p < projects.getDocumentCount(); p++)
		{
			Document project = projects.getDocument(p);
			Document invoice = null;
			
			// Query for existing unbilled invoices of the same project and period
			Query query = new Query();
			query.setDocumentType("InvoiceHeader");
			// Access control is turned off, so the match is not filtered by the current user's
			// rights.
			query.setAccessControl(false);
			query.add (Query.exp("Project", "=", new Value(project.createDocumentLink())));
			query.add (Query.exp("DateBegin", "=", new Value(start)));
			query.add (Query.exp("DateEnd", "=", new Value(end)));
			// Only headers still at NO_INVOICE match, so a header in any other status for the same
			// period is left alone and a fresh header is created beside it.
			query.add (Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.NO_INVOICE.toString())));
			CollectionDocument previousInvoices = application.performQuery(query);
			
			// Reuse existing invoices or create a new one
			if (previousInvoices.getDocumentCount() > 0)
			{
				// Every match is added, so two open headers for one project and period both go
				// through cost inclusion.
				invoices.add(previousInvoices, false);
			}
			else
			{
				invoice = application.create ("InvoiceHeader");
				invoice.setValue ("Project", project.createDocumentLink());
				invoice.setValue ("DateBegin", start);
				invoice.setValue ("DateEnd", end);
				// The invoice date is set to the end of the period.
				invoice.setValue ("InvoiceDate", end);
				
				// A failed save is only logged; the header is still added and still goes through
				// cost inclusion below.
				try { invoice.save(true, false); }
				catch (ApplicationException ex) {application.log(ex);}
				catch (DatastoreException ex) {application.log(ex);}
				
				invoices.addDocument(invoice);
			}
		}
		
		// Include all costs, drop invoices that stay empty
		for (int i = 0; i < invoices.getDocumentCount(); )
		{
			Document invoice = invoices.getDocument(i);
			includeAllCosts (application, invoice);
			try
			{
				// Reload reads the stored header again after includeAllCosts has saved positions
				// against it, so the emptiness check sees the current InvoiceLines.
				invoice.reload();
				// A null InvoiceLines value and an empty list both count as empty.
				if (invoice.getValue("InvoiceLines") != null &&
				    invoice.collectionValue("InvoiceLines").size() != 0)
					i++;
				else
				{
					// The header is taken out of the result before it is deleted with "Shredder",
					// so callers never receive a deleted header.
					invoices.removeDocument(invoice);
					invoice.delete("Shredder");
				}
			}
			catch (Exception ex) {application.log(ex);}
		}
		
		return (invoices);
	}
	
	
	/** Include all invoiceable jobs, drives, foreign invoice lines,
	 * item sheets, receipts, travels and payment plans of the invoice.
	 */
	public static void includeAllCosts( Application application,
	                                    Document invoice )
	{
		// All seven candidate collections are fetched before any position is written to the
		// invoice.
		CollectionDocument jobs = InvoiceHeader.findInvoiceableJobs (invoice, false, true, null, null);
		CollectionDocument drives = InvoiceHeader.showInvoiceableDrives (invoice);
		CollectionDocument foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines (invoice);
		CollectionDocument itemSheets = InvoiceHeader.showInvoiceableItemSheets (invoice);
		CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts (invoice);
		CollectionDocument travels = InvoiceHeader.showInvoiceableTravels (invoice);
		CollectionDocument paymentPlans = InvoiceHeader.showInvoiceablePaymentPlans(invoice,false);
		
		// Jobs and travels go through Position helpers. Drives, foreign invoice lines, item
		// sheets, receipts and payment plans go through InvoiceLine.
		for( int j = 0; j < jobs.getDocumentCount(); j++ )
		{
			Document job = jobs.getDocument (j);
			try
			{
				// The Projectile component is looked up again for each job, and its computation
				// cache is passed to Position.addJobData.
				Projectile projectile = application.getComponentOfType
				                                             (Projectile.class);
				Position.addJobData (job, invoice, projectile.getComputationCache());
			}
			catch (Exception ex) {application.log(ex);}
			
		} // for (j)
		
		for( int d = 0; d < drives.getDocumentCount(); d++ )
		{
			Document drive = drives.getDocument (d);
			
			// Each item has its own try block, so a failing item is logged and the remaining items
			// are still processed.
			try
			{
				// Each source kind is wrapped with its own byte code (4 here; 7, 6, 3 and 17
				// below), and the document from getBobData is saved as the position.
				InvoiceLine line = new InvoiceLine (invoice, drive, (byte) 4);
				Document position = line.getBobData();
				position.save(true, false);
			}
			catch (Exception ex) {application.log(ex);}
		} // for (d)
		
		for( int f = 0; f < foreignInvoiceLines.getDocumentCount(); f++ )
		{
			Document forInvLine = foreignInvoiceLines.getDocument (f);
			
			try
			{
				InvoiceLine line = new InvoiceLine (invoice, forInvLine, (byte) 7);
				Document position = line.getBobData();
				position.save(true, false);
			}
			catch (Exception ex) {application.log(ex);}
		} // for (f)
		
		for( int i = 0; i < itemSheets.getDocumentCount(); i++ )
		{
			Document itemSheet = itemSheets.getDocument (i);
			
			try
			{
				InvoiceLine line = new InvoiceLine (invoice, itemSheet, (byte) 6);
				Document position = line.getBobData();
				position.save(true, false);
			}
			catch (Exception ex) {application.log(ex);}
		} // for (i)
		
		for( int r = 0; r < receipts.getDocumentCount(); r++ )
		{
			Document receipt = receipts.getDocument (r);
			
			try
			{
				InvoiceLine line = new InvoiceLine (invoice, receipt, (byte) 3);
				Document position = line.getBobData();
				position.save(true, false);
			}
			catch (Exception ex) {application.log(ex);}
		} // for (r)
		
		for( int t = 0; t < travels.getDocumentCount(); t++ )
		{
			Document travel = travels.getDocument (t);
			
			// Travels are handed to Position.addTravelData; no save happens here.
			try { Position.addTravelData (travel, invoice); }
			catch (Exception ex) {application.log(ex);}
		} // for (t)
		
		for( int p = 0; p <paymentPlans.getDocumentCount(); p++)
		{
			Document paymentPlan = paymentPlans.getDocument (p);
			
			try
			{
				InvoiceLine line = new InvoiceLine (invoice, paymentPlan, (byte) 17);
				Document position = line.getBobData();
				position.save(true, false);
			}
			catch (Exception ex) {application.log(ex);}
			
		} // for (p)		

	}
	
	/** Create InvoiceHeader document from an Offer
	 * with all fields set and related InvoiceLine
	 * documents if desired.
	 *
	 * @param offer Offer to be billed.
	 * @param offerLines List of offer lines to be billed or <I>null</I>
	 *   if all offer lines shall be included.
	 */
	public static Document CreateInvoiceFromOffer( Application application, 
	                                               Document offer,
	                                               ValueList offerLines )
	{
		//Create the new invoice document
		Document newInvoice = null;
		// A null offer, or a document whose type is not OfferHeader, returns null and nothing is
		// created.
		if (offer != null)
		{
			String headerType = offer.getType();
			if (headerType.equals("OfferHeader")==true)
			{
				// create the new invoice
				newInvoice = application.createDocument("InvoiceHeader");
				
				try
				{
					// copy the offer fields values to the invoice fields values
					Value generateDescriptionOnBilling = newInvoice.getProperty
					                                     ("Description", "GenerateDescriptionOnBilling");
					// Description is copied only when the field's GenerateDescriptionOnBilling
					// property is missing or false.
					if( generateDescriptionOnBilling == null
					    || !generateDescriptionOnBilling.booleanValue() )
					{
						newInvoice.setValue("Description", offer.get("Description"));
					}
					newInvoice.setValue("Project", offer.get("Project"));
					newInvoice.setValue("InvoiceAmount", offer.get("Amount"));
					newInvoice.setValue("ValueAddedTax", offer.get("ValueAddedTax"));
					// Totals are taken from the offer's Amount, ValueAddedTax and OfferTotal as
					// they stand, not recomputed from lines.
					newInvoice.setValue("InvoiceTotal", offer.get("OfferTotal"));
					newInvoice.setValue("Employee", offer.get("Employee"));
					newInvoice.setValue("Offer", new Value(new DocumentLink(offer)));
					// InvoiceDate is the current time at creation, not a date from the offer.
					newInvoice.setValue("InvoiceDate", new Value(new DateTime()));
					newInvoice.setValue("Rate", offer.get("Rate"));
					newInvoice.setValue("Note", offer.get("Note"));
					newInvoice.setValue("BillingPeriod",new Value("Fixed Price based on Offer"));
					
					//Fill the values Customer and InvoiceAddress, if offer has a project
					if( offer.hasValue("Project")
					    && J.notNull(offer.getValue("Project")))
					{
						Document project = null;
						try
						{		
							// An AccessException is logged and leaves project null, which skips
							// the customer block below.
							project = offer.followLink("Project", false);
						}
						catch (AccessException e) {application.log(e);}
						
						//get the Customer reference from related project
						if(project != null &&
						   J.notNull(project.getValue("Customer")))
						{						  
							Value customer = project.getValue("Customer");
							// Customer is written only when the new invoice has that field.
							if( newInvoice.hasValue("Customer") )
								newInvoice.setValue("Customer", customer);
							
							if( newInvoice.hasValue("InvoiceAddress"))
							{
								CollectionDocument address = new CollectionDocument(application);
								Query query = new Query();
								query.setDocumentType("Address");
								query.add (Query.exp("Customer", "=", customer));
								query.add (Query.exp("AddressType", "=", new Value("Fakturaanschrift")));
								// The query result replaces the empty collection created above.
								// The first address of type Fakturaanschrift is linked, and if
								// there is none the field is left as it was.
								address = application.perform(query);
							
								if(address.getDocumentCount()>0)
								{
									newInvoice.setValue("InvoiceAddress", address.getDocumentLink(0));
								}
							}// end of "if newInvoice.hasValue("InvoiceAddress"
						}// if project
					}// end of if offer.hasValue("Project")

					// store the newInvoice
					newInvoice.save(true);
				}
				catch (DataNotFoundException ex)
				{
					application.log (ex);
				}
				catch (DatastoreException ex)
				{application.handleException (ex);
				}
				catch (ApplicationException e){application.log(e);}
				
				//copy the offer lines to invoice lines
				if(offerLines == null)
					offerLines = offer.collectionValue("OfferLines");
				
				// offerLines falls back to the offer's own OfferLines when the caller passed null.
				for (int i=0; i<offerLines.size(); i++)
				{
					// create a new invoice line
					Document newInvoiceLine = application.createDocument("InvoiceLine");
					// Each entry is rewrapped in a Value and read as a DocumentLink to load the
					// offer line.
					Value oldLineKey = new Value (offerLines.get(i).documentLinkValue());
					
					//get the old offer line document
					DocumentLink link = oldLineKey.documentLinkValue();
					Document oldLineDoc = null;
					try
					{
						// If loading fails, oldLineDoc stays null and this entry gets no copied
						// content and no save.
						oldLineDoc = application.getDocument(link);					
					}
					catch (DatastoreException ex) {application.handleException(ex);}
					catch (AccessException ex) {application.handleException(ex);}
					
					//copy content
					if (oldLineDoc !=null)
					{
						// The line links back to the new header.
						newInvoiceLine.setValue("Invoice", new Value (new DocumentLink (newInvoice)));
						
						//copy the needed values from OfferLine to InvoiceLine
						newInvoiceLine.setValue("Description", new Value(oldLineDoc.get("Description")));
						newInvoiceLine.setValue("AmountExternalOriginal", new Value(oldLineDoc.get("AmountExternalOriginal")));
						newInvoiceLine.setValue("TradeDiscount", new Value(oldLineDoc.get("TradeDiscount")));
						newInvoiceLine.setValue("AmountExternal", new Value(oldLineDoc.get("AmountExternal")));
						newInvoiceLine.setValue("Hours", new Value (oldLineDoc.get("Hours")));
						newInvoiceLine.setValue("AmountInternal", new Value (oldLineDoc.get("AmountInternal")));
						newInvoiceLine.setValue("Cost", new Value (oldLineDoc.get("Cost")));
						newInvoiceLine.setValue("Note", new Value (oldLineDoc.get("Note")));
						// Source is copied only when the offer line has one set.
						if (! oldLineDoc.get("Source").isNull())
						{
							newInvoiceLine.setValue("Source", new Value (oldLineDoc.get("Source")));
						}
						try
						{	
							//mark the offer line with the new invoice line
							if (oldLineDoc.hasValue("OfferBillingDocument"))
							{									
								// When the offer line has an OfferBillingDocument field, it is
								// pointed at the new invoice line and saved before the invoice
								// line itself is saved.
								oldLineDoc.setValue("OfferBillingDocument", newInvoiceLine.createDocumentLink());
								oldLineDoc.save(true);									
							}
						
							// store the document
							newInvoiceLine.save(true);
						
							// set the link in the newInvoice
							newInvoice.collectionValue("InvoiceLines").add(new Value(new DocumentLink(newInvoiceLine)));
						}
						catch (DataNotFoundException ex){}
						catch (DatastoreException ex) {application.handleException (ex);}
						catch (ApplicationException e){application.log(e);}
					
					} // if
				}
				// The header is saved again so the InvoiceLines links added in the loop are
				// stored.
				try
				{				
					newInvoice.save(true);	
				}
				catch (DataNotFoundException ex){application.log( ex );}
				catch (DatastoreException ex) {application.handleException (ex);}
				catch (ApplicationException e) {application.log (e);}				
			}
		}
		// Returns the header even when a save failed; it is null only for a null or non-offer
		// input.
		return newInvoice;
	}
	
}
