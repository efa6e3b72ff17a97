/*
 * Mails each recipient, one call at a time, that a project was closed, using the source document
 * itself as the project and attaching a link to it.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.event.ProjectClosedEvent;
import de.norvovex.timedAction.recipients.AddProjectManagers;

import java.util.Collection;

public class Plugin_ProjectClosed extends AbstractPlugin
{
	public Plugin_ProjectClosed( TimedActionPlugins timedActions )
	{
		// Registers under the ProjectClosedEvent name with AddProjectManagers as the recipient
		// argument.
		super( timedActions, (new ProjectClosedEvent()).getName(), new AddProjectManagers() );
	}

	public boolean getSplitByUser()
	{
		return true;
	}

	public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] receipients, CollectedMails mails )
	{
	}

	public void performAction( Application application, PlannedAction action, Document source, MailRecipient recipient, CollectedMails mails )
	{
		// A null source or any document type other than Project returns silently without mail or
		// log.
		if ( ( source == null ) || !( source.getType().equals( "Project" ) ) )
		{
			return;
		}

		String subject = application.getCaption( "TimedActions", (new ProjectClosedEvent()).getName() );
		// Uses an HTML line break before the name, unlike the plain blank line in the team-member
		// notice.
		String messageBody = application.getCaption( "TimedActions", "The following Project was closed: " ) + "<br>\n" + source.getDisplayName();

		mails.add( recipient, subject, messageBody, source.createDocumentLink() );
	}

	public Collection getSources( Application application, PlannedAction action )
	{
		return null;
	}
}
