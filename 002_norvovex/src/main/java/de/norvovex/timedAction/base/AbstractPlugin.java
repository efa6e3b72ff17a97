/*
 * Base for plugins identified by one fixed name given at construction. doesHandle compares that
 * name against the action, and TimedActionPlugins dispatchers use it to pick a plugin. Recipient
 * lookup is delegated to the ActionRecipients passed in. The single-recipient performAction wraps
 * its recipient in an array and calls the array overload, which subclasses must supply.
 */
package de.norvovex.timedAction.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.TimedActionPlugin;
import com.cyteto.v20.timedaction.impl.ApplicationEventDocument;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.ActionRecipients;
import de.norvovex.timedAction.recipients.Recipients;

import java.util.Collection;

public abstract  class AbstractPlugin implements TimedActionPlugin, Recipients {
	
	

	protected TimedActionManager manager;
	
	protected TimedActionPlugins applicationTimedActionManager;
	
	
	
	
	
	private String pluginName;
	
	public AbstractPlugin(TimedActionPlugins timedActions,String pluginName, ActionRecipients actionRecipients){
				
		applicationTimedActionManager = timedActions;
			
	
					
		this.pluginName = pluginName;
		this.actionRecipients = actionRecipients;
		manager = Server.getServer().getTimedActionManager();
	}
	
	
	
	/**
	 * Defaults to no splitting; subclasses override to change it.
	 */
	public boolean getSplitByUser(){
		return false;
	}
	
	
	private ActionRecipients actionRecipients;
	
	public MailRecipient[] getRecipients(Application application,PlannedAction action,Document source,boolean internalMail,boolean externalMail){
		return actionRecipients.getRecipients(application, action, source, internalMail, externalMail);
	}
		
	/**
	 * Event documents match on their event name, and all other actions match on their plugin name;
	 * a null name never matches, and the comparison is case-sensitive.
	 */
	public boolean doesHandle(PlannedAction action){
		if (action instanceof ApplicationEventDocument){
			String eventName = ((ApplicationEventDocument)action).getEvent();
			
			if (eventName==null) return false;
			else return eventName.equals(pluginName);
		}
		
		String actionPluginName = action.getPluginName();
		if (actionPluginName==null) return false;
		return actionPluginName.equals(pluginName);
	}
	
	
	
	
	public String getPluginName() {
		return pluginName;
	}
	
	/**
	 * Lets subclasses implement only the array form; one recipient becomes a one-element array.
	 */
	public void performAction(Application application,PlannedAction action,Document source,MailRecipient recipient,CollectedMails mails){
		performAction(application, action, source, new MailRecipient[] {recipient}, mails);
	}
	
	/**
	 * Default of null, not an empty collection, for plugins that supply no source documents.
	 */
	public Collection<Document> getSources(Application application, PlannedAction action){
		return null;
	}
	
}
