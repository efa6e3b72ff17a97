/*
 * Imports addresses through the KHK component of Projectile as a timed action, then sends the
 * action's configured mail to each recipient. If the import throws, the error is handled and each
 * recipient first gets an error mail built from captions, followed by the regular mail.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_KHK_ImportAdresses extends AbstractPlugin {
	public Plugin_KHK_ImportAdresses( TimedActionPlugins timedActions ) {
		super( timedActions, "Import KHK Adresses", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction( Application application, PlannedAction action,
			Document source, MailRecipient[] recipients, CollectedMails mails ) {
		Projectile 			projectile = application.getComponentOfType( Projectile.class );
		
		try {
			projectile.getKHK().importAdresses();
		}
		catch ( Exception ex ) {
			// After a failure each recipient gets the error mail here, and the loop below still
			// sends the regular mail as well.
			application.handleException( ex );
			
			for ( int i = 0; i < recipients.length; i++ ) {
				mails.add( recipients[ i ], action.getMailSubject(), action.getMailSubject(),
					application.getCaption( "An Error has occurred during the import of the KHK adresses" )
					+ "\n"
					+ application.getCaption( "Please check the log for further informations" ) 
				);
			}
		}	
		
		// Runs whether or not the import succeeded, with the action's mail subject used both as
		// subject and subtitle.
		for ( int i = 0; i < recipients.length; i++ ) {
			mails.add( 
				recipients[ i ], 
				action.getMailSubject(),
				action.getMailSubject(),
				action.getMailMessage() );
		}
	}

	/**
	 * The overload taking a single User does nothing.
	 */
	public void performAction( Application application, PlannedAction action,
			Document source, User recipient,
			CollectedMails mails ) {
	}
	
	@Override
	public Collection getSources( Application application, PlannedAction action ) {
	 	// Returns null as its source collection.
	 	return null;
	}
}
