/*
 * Supplies an ActionRecipients choice that notifies nobody: getRecipients ignores the application,
 * action, source and both mail flags and returns a new zero-length array.
 */
package de.norvovex.timedAction.recipients;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.PlannedAction;

import de.norvovex.timedAction.ActionRecipients;

public class NoRecipients implements ActionRecipients
{
	@Override
	public MailRecipient[] getRecipients (
        Application application,
        PlannedAction action,
        Document source,
        boolean internalMail,
        boolean externalMail )
    {
        return new MailRecipient[0];
    }

}
