/*
 * Represents the "New Project Team Member" application event. Its name, plugin name and event name
 * share one constant, so a plugin registered under that name accepts it whether matching goes by
 * event or by plugin name. All other getters return null or false, and notifyFinished does
 * nothing, so the object only identifies the event and marks it as user-executed.
 */
package de.norvovex.timedAction.event;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.ApplicationEvent;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;

import java.util.List;

public class NewProjectTeamMemberEvent implements ApplicationEvent{

	private static final String NAME = "New Project Team Member";

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Compares names only; any planned action named "New Project Team Member" is equal to this
	 * one, and a null argument throws NullPointerException.
	 */
	@Override
	public boolean equals(PlannedAction other) {
		return NAME.equals(other.getName());
	}

	@Override
	public User getUser() {
		return null;
	}

	@Override
	public List<User> getRecipientUsers() {
		return null;
	}

	@Override
	public TimedActionExecutionType getExecutionType() {
		return TimedActionExecutionType.User;
	}

	@Override
	public String getPluginName() {
		return NAME;
	}
	
	/**
	 * Returns null, not an empty array, so callers must guard against it.
	 */
	@Override
	public MailRecipient[] getRecipients(Application application,
			boolean internalMail, boolean externalMail) {
		return null;
	}

	@Override
	public String getMailSubject() {
		return null;
	}

	@Override
	public String getMailMessage() {
		return null;
	}

	@Override
	public DocumentLink getAdditionalInformation() {
		return null;
	}

	@Override
	public String getDocumentType() {
		return null;
	}

	@Override
	public DocumentLink getConfiguration() {
		return null;
	}

	@Override
	public String getAdditionalChartResultDirectory() {
		return null;
	}


	@Override
	public String getText() {
		return null;
	}

	@Override
	public void notifyFinished() {
		
	}

	/**
	 * Same constant as the plugin name, keeping event-based and name-based matching in step.
	 */
	@Override
	public String getEvent() {
		return NAME;
	}

	@Override
	public String getProfiquery() {
		return null;
	}

	@Override
	public boolean getIgnoreEmptyResult() {
		return false;
	}


}
