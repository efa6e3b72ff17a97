/*
 * Mails each recipient, one at a time, a notice that they were added to a project's team, with the
 * project reached through the source document's Project link and attached as a document link.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.event.NewProjectTeamMemberEvent;
import de.norvovex.timedAction.recipients.AddedProjectTeamMembers;

import java.util.Collection;

public class Plugin_NewProjectTeamMember extends AbstractPlugin
{
	public Plugin_NewProjectTeamMember( TimedActionPlugins timedActions )
	{
		// Registers under the NewProjectTeamMemberEvent name and passes an AddedProjectTeamMembers
		// instance as the recipient argument to the base class.
		super( timedActions, (new NewProjectTeamMemberEvent()).getName(), new AddedProjectTeamMembers() );
	}

	public boolean getSplitByUser()
	{
		// Returns true, as Plugin_ProjectClosed does; both build their mail only in the
		// single-recipient overload.
		return true;
	}

	public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] receipients, CollectedMails mails )
	{
	}

	public void performAction( Application application, PlannedAction action, Document source, MailRecipient recipient, CollectedMails mails )
	{
		// An AccessException ends the method with no mail and no log entry, while a
		// DatastoreException is logged and also sends nothing.
		try
		{
			Document project = source.followLink( "Project", false );
			String subject = application.getCaption( "TimedActions", (new NewProjectTeamMemberEvent()).getName() );
			// The body is the translated sentence, a blank line, then the project's display name.
			String messageBody = application.getCaption( "TimedActions", "You have been added to the team of the following project:" ) + "\n\n" + project.getDisplayName();

			mails.add( recipient, subject, messageBody, project.createDocumentLink() );
		}
		catch ( AccessException ex )
		{
		}
		catch ( DatastoreException ex )
		{
			application.log( ex );
		}
	}

	public Collection getSources( Application application, PlannedAction action )
	{
		return null;
	}
}
