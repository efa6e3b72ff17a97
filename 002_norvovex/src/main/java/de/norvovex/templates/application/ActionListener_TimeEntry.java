/*
 * Handles the lifecycle and field-change events of a time-entry document, and keeps reminder mails
 * in step with that entry. On insert, a mail goes to every user. Before an update, the handler
 * compares the unsaved user list with a reloaded copy of the stored document and mails only users
 * who were added. Changing Date or Name on a saved entry reschedules the unsent mails already
 * linked to it. Deleting the entry removes those mails and the Absence2iCal entry, and
 * validityChecking rejects reversed dates and an empty user list.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.modules.absence2ical.Absence2iCalModule;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.List;

public class ActionListener_TimeEntry 
		extends DefaultTemplateActionListener {

	
	public void afterInsert( ActionEvent e, Document doc ) throws Exception {
		// Passing null for the scheduled mails sends sendMail into its branch that builds one new
		// mail addressed to every user.
		sendMail( doc, doc.collectionValue( "Users" ), null );
	}


	public void beforeUpdate( ActionEvent e, Document doc ) throws Exception {
		
		Application app = doc.getApplication();
		
		ValueList usersNow = doc.collectionValue( "Users" );
		
		// When the configuration asks for it, the inviter joins the user list before the
		// comparison, so an inviter not yet stored is mailed as a new user.
		if( doc.has( "Inviter" ) && TeamCalendarConfig.addAutomaticlyInviterToUsers( app ) ) {
			
			Value inviter = doc.getValue( "Inviter" );
			
			if( !usersNow.contains( inviter ) ) {
				usersNow.add( inviter );
			}
			
		} // if
		
		// docThen is refilled from doc and then reloaded, so it holds the persisted state that the
		// unsaved user list is compared against.
		Document docThen = new Document( doc, true, false );
		
		if( doc.getChangeState().isPersistent() ) {
			
			try {

				// Example: stored users A and B, unsaved users A, B and C gives newUsers = [C],
				// and only C is mailed.
				ValueList newUsers = new ValueListImpl( app );
				
				docThen.cloneFrom( doc, true, false, false );
				docThen.reload();
				
				if( docThen != null ) {

					ValueList usersThen = docThen.collectionValue( "Users" );
					
					for( int i = 0; i < usersNow.size(); i++ ) {
						
						Value user = usersNow.get( i );
						if( !usersThen.contains( user ) ) {
							newUsers.add( user );
						} // if
						
					}					
					
					
				} // if


				if( newUsers.size() > 0 ) {
					
					sendMail( doc, newUsers, null );
					
				}
				
				
			} catch( DataNotFoundException ex ) {
				// A failed reload is only logged, so the update itself goes ahead without mails.
				app.log( ex );
				
			} catch( DatastoreException ex ) {
				app.log( ex );
			} // try catch
			
							
			
		} // if
		
	}


	public void beforeDelete( ActionEvent e, Document doc ) throws Exception {
		
		// Linked mails aufräumen:
		List<PersistentMail> scheduledMails = BsmMailer.findScheduledMails( doc.getApplication(), new DocumentLink( doc ) );
		// Every scheduled mail linked to this entry is deleted while the entry still exists,
		// because findScheduledMails looks the mails up through a link to it.
		for( int i = 0; i < scheduledMails.size(); i++ ) {
			PersistentMail mailDoc = scheduledMails.get( i );
			mailDoc.delete( ArchiveManagerContainer.DEFAULT );
		}
		
	}	
	
	
	public void afterDelete( ActionEvent e, Document doc ) throws Exception {
		
		Application app = doc.getApplication();
		
		// The module lookup can return null, and then only the mail cleanup in beforeDelete has
		// happened.
		Absence2iCalModule a2iModul = Absence2iCalModule.getInstance( app );
		
		if( a2iModul != null ){
			a2iModul.delete( doc );
		}
	}
	
	
	public void afterUpdate( ActionEvent e, Document doc ) throws Exception {
	}
	
	
	
	/**
	 * Keeps Date no later than DateEnd by pulling the begin back. Example: Date on the 12th with
	 * DateEnd set to the 10th moves Date to the 10th.
	 */
	public void onChange_DateEnd( ActionEvent e, Document doc ) throws Exception {
		
		DateTime begin = doc.dateTimeValue( "Date" );
		DateTime end = doc.dateTimeValue( "DateEnd" );
		
		if( begin != null && end != null && begin.compare( end ) > 0 ) {
			doc.setValue( "Date", end );
		}
		
	}
	
	
	/**
	 * Mirrors onChange_DateEnd by pushing DateEnd forward to the new begin. A saved entry then has
	 * its linked mails rescheduled to the new time.
	 */
	public void onChange_Date( ActionEvent e, Document doc ) throws Exception {
		
		DateTime begin = doc.dateTimeValue( "Date" );
		DateTime end = doc.dateTimeValue( "DateEnd" );		
		
		if( begin != null && end != null && begin.compare( end ) > 0 ) {
			doc.setValue( "DateEnd", begin );
		}
		
		// If no scheduled mails are found, the empty list makes sendMail create a fresh mail to
		// all users instead of rescheduling.
		if( doc.getChangeState().isPersistent() 
				&& begin != null ) {
			
			List<PersistentMail> scheduledMails = BsmMailer.findScheduledMails( doc.getApplication(), new DocumentLink( doc ) );
			
			sendMail( doc, doc.collectionValue( "Users" ), scheduledMails );
			
		} // if
		
	}
	
	public void onChange_Name( ActionEvent e, Document doc ) throws Exception {
		
		// Only saved entries have linked mails. Their subject is reset to the display name, which
		// presumably reflects the new Name.
		if( doc.getChangeState().isPersistent() ) {
			
			String name = doc.stringValue( "Name" );
			if( name != null ) {
				
				List<PersistentMail> scheduledMails = BsmMailer.findScheduledMails( doc.getApplication(), new DocumentLink( doc ) );
				
				sendMail( doc, doc.collectionValue( "Users" ), scheduledMails );
				
			} // if
			
		} // if
		
	}
	
	
	
	/**
	 * Either updates existing unsent mails (non-empty scheduledMails) or builds, addresses and
	 * sends one new mail. In both cases the send time is Date minus the configured advance, and
	 * nothing happens when Date is empty.
	 */
	private void sendMail( Document timeEntry, ValueList users, List<PersistentMail> scheduledMails ) throws ApplicationException, DatastoreException {

		Application app = timeEntry.getApplication();

		// The advance stays 0 when the mailer has no config document or MinutesAdvanceWarning is
		// absent or null, so the mail is scheduled for the entry time itself.
		int minutesAdvance = 0;
		Document config = BsmMailer.getInstance().getConfig().getDocument();
		if( config != null 
				&& config.hasValue( "MinutesAdvanceWarning" )
				&& !config.getValue( "MinutesAdvanceWarning" ).isNull() ) {
			minutesAdvance = config.intValue( "MinutesAdvanceWarning" );
		}

		if( !timeEntry.getValue( "Date" ).isNull() ) { // Ein Termin mit Datum

			if( scheduledMails != null && scheduledMails.size() > 0 ) {

				DateTime mailDate = new DateTime( timeEntry.dateTimeValue( "Date" ) );
				// With an advance of 15 and a date of 10:00, the mail is scheduled for 09:45.
				mailDate.add( Calendar.MINUTE, 0 - minutesAdvance ); // E-Mails sollen X Minuten(Vorlauf) zum Termin selbst rausgehen
				
				for( int i = 0; i < scheduledMails.size(); i++ ) {
					
					PersistentMail mailDoc = scheduledMails.get( i );
					// Mails already sent are left as they are.
					if( !mailDoc.getSent() ) {  // Darf nicht bereits verschickt worden sein
						
						mailDoc.setScheduled( mailDate );
						mailDoc.setSubject( timeEntry.getDisplayName() );
						mailDoc.save();
						
					}
					
				}  // for


			} else {

				PersistentMail mail = PersistentMail.createNew( app, (byte)1, "DRAFTS" );

				// With no users, the new mail is created but neither addressed nor sent.
				if( users != null && users.size() > 0 ) {

					DirectoryService dir = app.getComponentOfType( DirectoryService.class );

					for( int i = 0; i < users.size(); i++ ) {
						mail.addRecipient( new EntityBasedInternalRecipient( app.getClientId(), dir, app.getAccessManager(), users.get( i ).documentLinkValue() ) );
					}  // for


					if( !timeEntry.getValue( "Date" ).isNull() ) {

						DateTime timeEntryDate = new DateTime( timeEntry.dateTimeValue( "Date" ) );
						timeEntryDate.add( Calendar.MINUTE, 0 - minutesAdvance ); // E-Mails sollen X Minuten(Vorlauf) zum Termin selbst rausgehen
						
						mail.setScheduled( timeEntryDate );

					} // if


					// Link zum TimeEntry:
					mail.addReference( new DocumentLink( timeEntry ) );

					mail.setSubject( timeEntry.getDisplayName() );


					// Text1 to Text3 are joined with a trailing space each, and null fields are
					// skipped. Example: Text1 "Call", Text2 null, Text3 "Room 4" gives "Call Room
					// 4 ".
					StringBuffer text = new StringBuffer();

					if( !timeEntry.getValue( "Text1" ).isNull() ) {
						text.append( timeEntry.stringValue( "Text1" ) );
						text.append( " " );
					}

					if( !timeEntry.getValue( "Text2" ).isNull() ) {
						text.append( timeEntry.stringValue( "Text2" ) );
						text.append( " " );
					}

					if( !timeEntry.getValue( "Text3" ).isNull() ) {
						text.append( timeEntry.stringValue( "Text3" ) );
						text.append( " " );
					}

					mail.setText( text.toString() );

					// Mail rausschicken:
					BsmMailer internalMailServer = app.getComponentOfType( BsmMailer.class );

					MemoryLog log = new MemoryLog( app );
					internalMailServer.send( mail, log );

					// Send errors are only logged, so the calling event is not aborted by a mail
					// failure.
					if( log.hasErrors() ) {
						app.log( log.toString( app ) );
					}

				} // if
				
			} // if
			
		} // if
		
	}
	
	
	
	/**
	 * Each check creates a validity only when nothing failed earlier, so at most one of the
	 * date-order and user errors is reported. Any validity already on the document is merged in,
	 * and a non-null result is stored on the document and makes the method return false.
	 */
	@Override
	public boolean validityChecking( ActionEvent e, Document timeEntry ) {
		
		/**
		 * Validierung ausführen:
		 */
		DocumentValidator validator = new DocumentValidator();

		DocumentValidity valid = validator.validate( timeEntry );
		
		DateTime begin = new DateTime( timeEntry.getValue("Date").dateTimeValue() );
		DateTime end = new DateTime( timeEntry.getValue("DateEnd").dateTimeValue() );
		
		if( begin.compare( end ) > 0 && valid == null ) {
			valid = new DocumentValidity( timeEntry, (byte)2, null );
			valid.invalidateField("DateEnd", (byte)2, "Dates of begin and end of time entry in wrong order"); //Todo: Loc
		}
		
		//Mitarbeitende:
		ValueList usersList = timeEntry.collectionValue( "Users" );
		
		if( usersList.size() < 1 && valid == null ) {
			valid = new DocumentValidity( timeEntry, (byte)2, null );
			valid.invalidateField("Users", (byte)2, "Time entry must at least have one user allocated to it"); //Todo: Loc
		}
				
		
		if (valid == null)
			valid = timeEntry.getValidity();
		else
			valid.add( timeEntry.getValidity() );

		if (valid != null) {
			timeEntry.setValidity( valid );
			return false;
		}

		return true;
	}
	

	
}
