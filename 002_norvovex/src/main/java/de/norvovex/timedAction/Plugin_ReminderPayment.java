/*
 * Reminds the defined recipients about billed invoices that still have an open balance. getSources
 * runs one query for "ForeignInvoice" documents with status BILLED, switches the same query to
 * "InvoiceHeader", and merges both results. performAction sums invoiced amounts and receipts over
 * the invoice's payment documents. When the rounded difference is positive, it queues one message
 * per recipient listing the invoice, the customer or supplier, the total, the amount received and
 * the difference, all in the default currency.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderPayment extends AbstractPlugin {
	
	public Plugin_ReminderPayment( TimedActionPlugins timedActionPlugins ) {
		
		super( timedActionPlugins, "Reminder Payment", AbstractPlugin.RECIPIENTS_AS_DEFINED );
		
	}
	

	@Override
	public void performAction( Application application, PlannedAction plannedAction, Document source, MailRecipient[] recipients, CollectedMails collectedMails ) {
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		String currency = projectile.getDefaultCurrency().getPrintConstant();
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		
		Value paymentValue = null;
		// Foreign invoices keep their payments under "ForeignPayments"; every other type uses
		// "Payments".
		if( source.getType().equals( "ForeignInvoice" ) ) {
			paymentValue = source.getValue( "ForeignPayments" );
		}
		else {
			paymentValue = source.getValue( "Payments" );
		}
		ValueList payments = paymentValue.collectionValue();
		double amount = 0.0; // InvoiceTotal
		double paid = 0.0; // Receipt
		// A "Payment" contributes Sum and a "ForeignPayment" contributes InvoiceTotals; any other
		// type adds nothing. A failure loading any payment is handled and ends the run for this
		// invoice, so no partial total is mailed.
		for( int p=0; p<payments.size(); p++ ) {
			DocumentLink paymentLink = payments.get( p ).documentLinkValue();
			paymentLink.setAccessControl( false );
			Document payment = null;
			try {
				payment = application.getDocument( paymentLink );
				if( payment.getType().equals( "Payment" ) ) {
					amount += payment.doubleValue( "Sum" );
					paid += payment.doubleValue( "Receipt" );
				}
				else if( payment.getType().equals( "ForeignPayment" ) ) {
					amount += payment.doubleValue( "InvoiceTotals" );
					paid += payment.doubleValue( "Receipt" );
				}
			}
			catch( Exception ex ) {
				application.handleException( ex );
				return;
			}
		}
		// Both sums are rounded to two places before subtracting, and the result is rounded again.
		// For example, amount 100.0 and paid 99.999 give 100.00 - 100.00 = 0, so no reminder;
		// amount 250.0 and paid 200.0 give 50.0 and trigger one.
		double diff = Value.round( amount, 2 ) - Value.round( paid, 2 );
		diff = Value.round( diff, 2 );

		if( diff > 0.0 ) {
			
			for( int i=0; i<recipients.length; i++ ) {
				
				// The counterparty name is resolved inside the loop, once per recipient. For an
				// InvoiceHeader it comes from getCustomer. Otherwise it comes from the "Supplier"
				// link, where a missing link, no access, a null result or a logged datastore error
				// leave the name empty.
				String customerDescription = "";
				if( source.getType().equals( "InvoiceHeader" ) ) {
					InvoiceHeader invUtil = new InvoiceHeader( source );
					Document customerDoc = invUtil.getCustomer();
					if( customerDoc != null ) {
						customerDescription = customerDoc.getDisplayName( false );
					}
				}
				else {
					if( !source.getValue( "Supplier" ).isNull() ) { // ForeignInvoice
						try {
							Document supplierDoc = source.followLink( "Supplier", false );
							if( supplierDoc != null ) {
								customerDescription = supplierDoc.getDisplayName( false );
							}
						}
						catch( AccessException ex ) {
							// ignore
						}
						catch( DatastoreException ex ) {
							application.log( ex );
						}
					}
				}

				// Only InvoiceHeader documents get a customer line and only ForeignInvoice
				// documents a supplier line; the money lines are shared.
				String message = source.getDisplayName() + "\n";
				if( source.getType().equals( "InvoiceHeader" ) ) {
					message += application.getCaption( "Chart", "CustomerOffer" ) + ": " + customerDescription + "\n";
				}
				else if( source.getType().equals( "ForeignInvoice" ) ) {
					message += application.getCaption( "Document", "Supplier" ) + ": " + customerDescription + "\n";
				}
				message += application.getCaption( "Document", "InvoiceTotal" ) + ": " + moneyExchange.format( amount, moneyExchange.getDefaultCurrency() ) + " " + currency + "\n"
						+ application.getCaption( "TimedActions", "Received" ) + ": " + moneyExchange.format( paid, moneyExchange.getDefaultCurrency() ) + " " + currency + "\n"
						+ application.getCaption( "Document", "Difference" ) + ": " + moneyExchange.format( amount - paid, moneyExchange.getDefaultCurrency() ) + " " + currency + "\n";
				
				collectedMails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder Payment" ), source.getDisplayName(), message );
				
			}
			
		}
		
	}
	
	
	public void performAction( Application application, PlannedAction plannedAction, Document d, User r, CollectedMails collectedMails ) {
		
	}

	
	@Override
	public Collection getSources( Application application, PlannedAction plannedAction ) {
		
		Query q = new Query();
		q.setAccessControl( false );
		q.setType( "ForeignInvoice" );
		q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		CollectionDocument allDocuments = application.performQuery( q );
		q.setType( "InvoiceHeader" );
		// The second result is merged into the first collection.
		allDocuments.add( application.performQuery( q ), false );
		
		return allDocuments.toList();
	}
	
}
