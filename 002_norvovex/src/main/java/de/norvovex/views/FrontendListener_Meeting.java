/*
 * Handles the meeting form's actions: creating a linked project, creating follow-up actions for
 * customer attendees, filling the customer from the first attendee when a view opens, mailing
 * attendees and distribution contacts, and exporting to iCal. createActions opens a new view whose
 * action listener is this object, so that view's OK button arrives at oK. oK validates the dialog
 * data before CreateActionsDialog builds the actions. In the customer fill and mail steps,
 * failures to load a document are logged or printed instead of thrown.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.absence2ical.Absence2iCalModule;
import de.norvovex.modules.crm.CreateActionsDialog;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class FrontendListener_Meeting extends AbstractFrontendListener {

	private static final long serialVersionUID = 1L;


	/**
	 * The project is only created and shown, not saved. It gets a link to this meeting when it has
	 * a Meetings field, and the current Projectile user becomes a project manager.
	 */
	public void createProject( ActionEvent e, View view ) {

    	Application application = view.getApplication();
    	Document meeting = view.getDocument();

    	Document project = application.create( "Project" );
        if( project.hasValue( "Meetings" ) )
        {
        	project.collectionValue( "Meetings" ).add( new Value( meeting.createDocumentLink() ) );
        }
    	Projectile projectile = application.getComponentOfType( Projectile.class );
    	Document user = projectile.getUser();
    	if ( user != null )
        {
    		Value v = new Value( user.createDocumentLink() );
    		// Keeps the user from being listed twice.
    		if ( !project.collectionValue( "ProjectManagers" ).contains( v ) )
    		{
    			project.collectionValue( "ProjectManagers" ).add( v );
    		}
        }
    	try
        {
			application.show( project );
		}
        catch ( ApplicationException ex )
        {
        	// A failure to open the project is only logged.
        	application.log( ex );
		}
	}


	public void createActions( ActionEvent e, View view )
	throws Exception {

		Application application = view.getApplication();
		// Despite its name, this is the meeting shown in the view; only its AttendeesCustomer
		// contacts are passed on.
		Document campaign = view.getDocument();

		ValueList contacts = campaign.collectionValue( "AttendeesCustomer" );

		// With no customer attendees, a dialog is shown and no view is opened.
		if( contacts.size() < 1 )
		{
			view.showDialog( new ViewDialog( (byte) 1,
			 application.getCaption( "Application", "Campaign has no contacts" ), null )
			 );

			return;
		}

		View activeView = application.getViewManager().createView();

		activeView.setCaption( application.getCaption( "Application", "Create meeting actions" ) );

		CreateActionsDialog.createActions( activeView, application, contacts, null, null );

		// Sends the new view's button events back to this listener, which is how oK is reached.
		activeView.setActionListener( this );

		application.showView( activeView );
	}


	public void oK( ActionEvent e, View view )
	throws Exception {

		Application application = view.getApplication();
		Document dialogData = view.getDocument();

		String err = CreateActionsDialog.validateDialogData( dialogData, application );

		// A non-blank error string means invalid input and is shown in a dialog; null or a
		// whitespace-only string lets the actions be created and shown.
		if( err != null && err.trim().length() > 0 )
		{
			view.showDialog( new ViewDialog( (byte) 1, err, null ) );
		}
		else
		{
			CollectionDocument actions = CreateActionsDialog.processActions( dialogData, application );
			application.show( actions );
		}
	}


	public void afterViewCreation( ActionEvent e, View view ){
		initializeCustomerByContact( view );
	}


	private void initializeCustomerByContact( View view ) {
		Application application = view.getApplication();
		Document meeting = view.getDocument();
		// Acts only on a document in state 0 that has a Customers field and a non-null
		// AttendeesCustomer list.
		if ( meeting.getState() == 0
			&& meeting.hasValue( "Customers" )
			&& meeting.hasValue( "AttendeesCustomer" )
			&& !meeting.getValue( "AttendeesCustomer" ).isNull() )
		{
			ValueList contacts = meeting.collectionValue( "AttendeesCustomer" );

			// process only first entry
			DocumentLink contactLink = contacts.get( 0 ).documentLinkValue();
			try {
				Document contact = application.getDocument( contactLink );
				// get customer and add to meeting
				ValueList customers = meeting.collectionValue( "Customers" );
				customers.add( contact.documentLinkValue( "Customer" ) );
			}
			catch ( DataNotFoundException e ) {
				e.printStackTrace();
			}
			catch ( AccessException e ) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Builds and sends one mail. Recipients come from five attendee and distribution fields, the
	 * subject and text come from the meeting's display name and start, and the mail carries a
	 * reference back to the meeting.
	 */
	public void sendMail( ActionEvent actionEvent, View view ) {
		Application application = view.getApplication();
		Document meeting = view.getDocument();

		BsmMailer mailer = (BsmMailer) Server.getServer().getComponentOfType(
				BsmMailer.class );
		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
		PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );

		ValueList mailRecipients = new ValueList();
		if ( meeting.hasValue( "AttendeesCustomer" )
			&& !meeting.getValue( "AttendeesCustomer" ).isNull() )
		{
			ValueList attCustomer = meeting.getValue( "AttendeesCustomer" ).collectionValue();
			mailRecipients.add( attCustomer, true, (byte) 1 );
		}
		if ( meeting.hasValue( "AttendeesClient" )&& !meeting.getValue( "AttendeesClient" ).isNull() )
		{
			ValueList attClient = meeting.getValue( "AttendeesClient" ).collectionValue();
			mailRecipients.add( attClient, true, (byte) 1 );
		}
		if ( meeting.hasValue( "AttendeesPartner" )&& !meeting.getValue( "AttendeesPartner" ).isNull() )
		{
			ValueList attClient = meeting.getValue( "AttendeesPartner" ).collectionValue();
			mailRecipients.add( attClient, true, (byte) 1 );
		}
		if ( meeting.hasValue( "Distribution" )&& !meeting.getValue( "Distribution" ).isNull() )
		{
			ValueList distrib = meeting.getValue( "Distribution" ).collectionValue();
			mailRecipients.add( distrib, true, (byte) 1 );
		}
		if ( meeting.hasValue( "DistributionContacts" )&& !meeting.getValue( "DistributionContacts" ).isNull() )
		{
			ValueList distribCont = meeting.getValue( "DistributionContacts" ).collectionValue();
			mailRecipients.add( distribCont, true, (byte) 1 );
		}

		final MemoryLog log = new MemoryLog( application );
		// Recipients without an Email value are not added but are recorded as warnings in the
		// memory log. Documents that fail to load are logged to the application and skipped.
		for ( int l = 0; l < mailRecipients.size(); l++ )
		{
			final DocumentLink recipientLink = mailRecipients.get( l ).documentLinkValue();
			try
			{
				final Document recipientDoc = application.getDocument( recipientLink );
				if ( recipientDoc.hasValue( "Email" ) && !recipientDoc.getValue( "Email" ).isNull() )
				{
					mail.addRecipient( new EntityBasedExternalRecipient( directoryService, recipientDoc ) );
				}
				else
				{
					log.log( LogLevel.WARNING, new LocalizedString( "Mail", "Recipient $0 does not have a valid e-mail address", recipientDoc.toString() ) );
				}
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
			catch ( AccessException ex )
			{
				application.log( ex );
			}
		}

		// Stays null when the meeting has no start, and is passed that way as $1 to the text.
		DateTime start = null;
		if ( meeting.hasValue( "Start" ) && !meeting.getValue( "Start" ).isNull() )
		{
			start = meeting.dateTimeValue( "Start" );
		}
		final LocalizedString subjectLocalized = new LocalizedString( "Meetings", "Meeting '$0'", meeting.getDisplayName() );
		mail.addReference( new DocumentLink( meeting ) );
		mail.setSubject( subjectLocalized.toString( application.getLanguage() ) );
		final LocalizedString textLocalized = new LocalizedString( "Meetings", "Meeting '$0' at '$1'", meeting.getDisplayName(), start );
		mail.setText( textLocalized.toString( application.getLanguage() ) );
		mailer.send( mail, log );

		// The log is shown to the user in every case and is copied to the application log only
		// when it holds errors.
		view.showLog( log );
		if ( log.hasErrors() )
			application.log( log.toString( application ) );
	}


	public void iCalExport( ActionEvent actionEvent, View view )
	throws Exception {
		// Exports only a saved meeting, and only when an Absence2iCalModule instance exists.
		if ( checkSaved( view ) ) {
			Document document = view.getDocument();
			Application application = view.getApplication();
			Absence2iCalModule absence2ical = Absence2iCalModule.getInstance( application );
			if ( absence2ical != null ) {
				absence2ical.insert( document );
			}
		}
	}

}
