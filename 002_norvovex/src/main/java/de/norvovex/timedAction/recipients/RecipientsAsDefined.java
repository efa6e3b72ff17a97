/*
 * Supplies recipients exactly as the planned action itself defines them. It hands the application
 * and both mail flags to the action and returns the action's array unchanged, without looking at
 * the source document.
 */
package de.norvovex.timedAction.recipients;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.PlannedAction;

import de.norvovex.timedAction.ActionRecipients;

public class RecipientsAsDefined implements ActionRecipients
{

	@Override
	public MailRecipient[] getRecipients (
		Application application,
		PlannedAction action,
		Document source,
		boolean internalMail,
		boolean externalMail )
	{
		return action.getRecipients( application, internalMail, externalMail );
	}

}
