/*
 * Warns the defined recipients when no "BookingPeriod" document covers the current moment.
 * performAction does not use its document argument. It runs its own query for periods with
 * DateBegin <= now <= DateEnd, and only when that finds nothing does it queue one mail per
 * recipient naming the current month and year. getSources returns null rather than a document
 * collection.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderMissingBookingPeriod extends AbstractPlugin {
	
	public Plugin_ReminderMissingBookingPeriod( TimedActionPlugins timedActionPlugins ) {
		
		super( timedActionPlugins, "Reminder booking period missing", AbstractPlugin.RECIPIENTS_AS_DEFINED );
		
	}
	
	
	@Override
	public void performAction( Application application, PlannedAction plannedAction, Document plannedActionDoc, MailRecipient[] recipients, CollectedMails collectedMails ) {
		
		String subject = application.getCaption( "Application", "Booking period missing" );

		DateTime now = application.getLocalTime().now();
		now.setMidnight( false );
		
		Query query = Query.create( false, "BookingPeriod" );
		query.add( "DateBegin", "<=", new Value( now ) );
		query.add( "DateEnd", ">=", new Value( now ) );
		CollectionDocument matchingBookingPeriod = application.performQuery( query );
		
		// Only zero matches triggers the warning; two overlapping periods still count as covered.
		if( matchingBookingPeriod.getDocumentCount() < 1 ) {
			// Calendar.MONTH is zero-based, so in March the month caption is looked up under key
			// "2". $0 becomes the month caption and $1 the year.
			String text = new LocalizedString( "Application", "Booking period missing for $0 $1", application.getCaption( "Value.Month", "" + now.get( Calendar.MONTH) ), now.get( Calendar.YEAR ) ).toString( application );
			for( int i=0; i<recipients.length; i++ ) {
				MailRecipient recipient = recipients[ i ];
				collectedMails.add( recipient, subject, subject, text );
			}
		}
		
	}
	
	
	public void performAction( Application application, PlannedAction plannedAction, Document d, User r, CollectedMails collectedMails ) {
		
	}

	
	@Override
	public Collection getSources( Application application, PlannedAction plannedAction ) {
		
		return null;
		
	}
	
}
