/*
 * Reminds the defined recipients about running contracts that have no invoice covering today.
 * getSources selects "Contract" documents whose DateBegin..DateEnd range contains today, without
 * access control and with the "SQL_LoadAll" property set. performAction walks the contract's
 * "Invoices" links and stops at the first invoice whose range encloses today. If none does, each
 * recipient gets a text entry and a link to the contract.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderNewInvoiceForContract extends AbstractPlugin {

	public Plugin_ReminderNewInvoiceForContract( TimedActionPlugins timedActionPlugins ) {
		
		super( timedActionPlugins, "Reminder new invoice for contract", AbstractPlugin.RECIPIENTS_AS_DEFINED );
		
	}
	
	
	@Override
	public void performAction( Application application, PlannedAction plannedAction, Document contract, MailRecipient[] recipients, CollectedMails collectedMails ) {

		ValueList invoices = contract.collectionValue( "Invoices" );
		DateTime now = new Value( new DateTime() ).dateValue();
		boolean haveInvoice = false;
		for( int i=0; i<invoices.size(); i++ ) {
			DocumentLink invoiceLink = invoices.get( i ).documentLinkValue();
			invoiceLink.setAccessControl( false );
			try {
				Document invoice = application.getDocument( invoiceLink );
				// Both bounds are inclusive, so an invoice running from the 1st to the 31st covers
				// a run on the 31st. An invoice missing either date never counts as covering.
				if( invoice.dateValue( "DateBegin" ) != null && invoice.dateValue( "DateBegin" ).compare( now ) <= 0 && invoice.dateValue( "DateEnd" ) != null && invoice.dateValue( "DateEnd" ).compare( now ) >= 0 ) {
					haveInvoice = true;
					break;
				}
			}
			catch( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch( AccessException ex ) {
				// ignore
			}
		}
		
		if( !haveInvoice ) {
			// The message ends with today's date, formatted as a date value.
			String message = contract.getDisplayName() + " " + application.getCaption( "TimedActions", "has no invoice for" ) + " " + new Value( new DateTime(), Value.TYPE_DATE ).stringValue();
			for( int i=0; i<recipients.length; i++ ) {
				collectedMails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder new invoice for contract" ), contract.getDisplayName(), message );
				collectedMails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder new invoice for contract" ), contract.getDisplayName(), contract.createDocumentLink() );
			}
		}

	}
	
	
	public void performAction( Application application, PlannedAction plannedAction, Document d, User r, CollectedMails collectedMails ) {
		
	}

	
	@Override
	public Collection getSources( Application application, PlannedAction plannedAction ) {
		
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Contract" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		q.add( Query.exp( "DateBegin", "<=", new Value( new DateTime(), Value.TYPE_DATE ) ) );
		q.add( Query.exp( "DateEnd", ">=", new Value( new DateTime(), Value.TYPE_DATE ) ) );
		
		return application.performQuery( q ).toList();
		
	}

	
	
}
