/*
 * Imports bookings through the KHK component of Projectile as a timed action, then sends the
 * action's configured mail to each recipient.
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

public class Plugin_KHK_ImportDirectCosts extends AbstractPlugin {
	public Plugin_KHK_ImportDirectCosts( TimedActionPlugins timedActionPlugins ) {
		super( timedActionPlugins, "Import KHK Buchungen", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction( Application application, PlannedAction action, 
		Document nullSource,
		MailRecipient[] recipients, CollectedMails mails ) {
		Projectile 			projectile = application.getComponentOfType( Projectile.class );
		
		// An exception from the import is not caught here, so it leaves the method before any mail
		// is added.
		projectile.getKHK().importBuchungen();
				
		// The mail subject is used both as subject and subtitle, with the action's mail message as
		// body.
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
