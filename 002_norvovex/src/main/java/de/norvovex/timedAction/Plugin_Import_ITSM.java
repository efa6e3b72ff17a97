/*
 * Scheduled action that triggers ITSMUtils.importTimes with the application alone. It adds no
 * mails and ignores its recipients, and the per-user overload and getSources do nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.itsm.ITSMUtils;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_Import_ITSM extends AbstractPlugin {

	public Plugin_Import_ITSM(Application application, TimedActionPlugins timedActions) {

		super(timedActions, "ImportITSM", RECIPIENTS_AS_DEFINED);

	}

	@Override
	public void performAction(Application application, PlannedAction plannedAction, Document source,
			MailRecipient[] mailRecipients, CollectedMails collectedMails) {

		// The planned action and recipients are not passed on, so nothing from the import reaches
		// collectedMails.
		ITSMUtils.importTimes(application);
	}

	public void performAction(Application application, PlannedAction plannedAction, Document source, User user,
			CollectedMails collectedMails) {

		// nothing to do

	}

	@Override
	public Collection getSources(Application application, PlannedAction plannedAction) {

		// Returns null because the import needs no source document.
		return null;

	}

}
