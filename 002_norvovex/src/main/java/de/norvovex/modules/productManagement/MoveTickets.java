/*
 * Builds a dialog view that moves a set of tickets to one chosen module version. The constructor
 * defines two fields on the view's document: a ticket list filled from the caller, and a link to
 * the target version. It then lays the form out from a layout file. The move action loads each
 * listed ticket, sets its FixedVersion, saves it and logs one entry per ticket. It then shows the
 * log and refreshes the calling ticket view, if there is one. The cancel action closes the view
 * without changing anything.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class MoveTickets extends View {
	
	/**
	 * Dispatcher for this view's actions, such as move and cancel; the constructor installs it as
	 * the action listener before the layout is built.
	 */
	private ActionListenerHelper actions = new ActionListenerHelper( this );
	private Document document;
	/**
	 * Caller whose ticket list is reloaded after a move; it may be null, and move checks for that
	 * before using it.
	 */
	private ViewTicketsView productManagementView;

	public MoveTickets( Application application, ValueList tickets, ViewTicketsView productManagementView ) throws IOException {
		super( application );
		setActionListener( actions );
		
		this.productManagementView = productManagementView;
		this.document = getDocument();
		
		String ticketsField = "Tickets";
		document.addValue( ticketsField, (byte) 7 );
		// The ticket field accepts only Ticket documents, and its find and new controls are turned
		// off, so the form works on the tickets handed in.
		document.setProperty( ticketsField, "AllowedDocumentType", "Ticket" );
		document.setProperty( ticketsField, "ShowListTag", true );
		document.setProperty( ticketsField, "ShowFind", false );
		document.setProperty( ticketsField, "ShowNew", false );
		document.setValue( ticketsField, tickets );
		
		String targetVersionField = "TargetVersion";
		document.addValue( targetVersionField, (byte) 8 );
		document.setProperty( targetVersionField, "AllowedDocumentType", "ModuleVersion" );
		// Only versions whose VersionDate is today or later are offered as targets.
		document.setProperty( targetVersionField, "Query", "idql: ModuleVersion : VersionDate >= $today" );
		document.setProperty( targetVersionField, "ShowNew", false );

		// The layout is built only after both fields exist on the document.
		RapidView rapidView = new RapidView( application, this, "MoveTickets.rav" );
		rapidView.install( this );
	}
	
	public void move( ActionEvent e, View view ) {
		String targetVersionField = "TargetVersion";
		String ticketsField = "Tickets";
		
		Value targetVersion = document.get( targetVersionField );
		// Without a target nothing is loaded or saved; the user gets an error naming the missing
		// field.
		if ( targetVersion.isNull() ) {
			showError( Phrase.pleaseEnter( Loc.name( targetVersionField ).toString( application ) ) );
			return;
		}
		
		MemoryLog log = new MemoryLog( application );
		// Each ticket is handled on its own, so a failure is logged and the loop goes on; tickets
		// saved earlier in the loop stay saved.
		for ( Value value : document.collectionValue( ticketsField ) ) {
			try {
				Document ticket = application.load( value.documentLinkValue() );
				ticket.set( "FixedVersion", targetVersion );
				// A save returning false is logged as an error rather than as a move, so the log
				// shows every ticket's outcome.
				if ( ticket.save( false ) ) {
					log.log( LogLevel.INFO, new LocalizedString( 
						"ProductManagement", 
						"Ticket '$0' was moved to '$1'", 
						ticket, 
						application.getCaption( targetVersion.documentLinkValue() ) ) );
				}
				else {
					log.log( LogLevel.ERROR, new LocalizedString( 
						"ProductManagement", 
						"Ticket '$0' could not be moved to '$1'", 
						ticket, 
						application.getCaption( targetVersion.documentLinkValue() ) ) );
				}
			}
			catch ( Exception ex ) {
				// Logs the raw link value rather than the ticket, since the failure may have come
				// from loading it.
				log.log( LogLevel.ERROR, new LocalizedString( 
					"ProductManagement", 
					"Error moving ticket '$0'. Reason: $1", 
					value, 
					ex.getMessage() ), 
					ex );
			}
		}
		
		showLog( log );
		
		// Reloads the caller's ticket list so moved tickets show their new version.
		if ( productManagementView != null ) {
			productManagementView.getViewBuilder().ticketListManager.reload();
			productManagementView.updateView();
		}
		
	}
	
	public void cancel( ActionEvent e, View view ) {
		// Closes the view handed to the action, not necessarily this one.
		application.close( view );
	}
	
}
