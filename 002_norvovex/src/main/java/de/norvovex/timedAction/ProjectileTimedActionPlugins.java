/*
 * Routes every timed-action call to the first plugin in an AllPlugins list whose doesHandle
 * accepts the action. Recipient lookup and execution are both delegated this way. When nothing
 * matches, the result is a null plugin, an empty recipient array, or no action at all. The class
 * also fills the application collections used to set up actions: "TimedAction" gets plugin names
 * or names taken from a template, and "AllGroups" gets role groups and recipient groups.
 * createCollections ends by calling setAvailableActions with null, so all plugin names are listed
 * once the groups are rebuilt. The constructor needs a Projectile component in the application and
 * passes itself to AllPlugins.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.TimedActionPlugin;
import com.cyteto.v20.timedaction.impl.TimedActionsRecipientGroups;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.plugin.AllPlugins;

import java.util.Iterator;
import java.util.Map;

public class ProjectileTimedActionPlugins implements TimedActionPlugins{
	
	/**
	 * Taken from the server-wide singleton, not from the application passed to the constructor.
	 */
	protected TimedActionManager manager;
	private AllPlugins allPlugins;
	
	/**
	 * Read once at construction; createCollections looks the same collection up again by name
	 * instead of using this field.
	 */
	protected ValueList allCharts;
	
	
	
	public ProjectileTimedActionPlugins(Application application,DirectoryService directoryService){
		manager = Server.getServer().getTimedActionManager();
		
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		allPlugins = new AllPlugins(application,projectile,this,directoryService);
		
		allCharts = application.getCollectionManager().getCollection("AvailableCharts");
		
	}
	
	/**
	 * Scans in list order and returns the first match, so the order inside AllPlugins decides
	 * which plugin wins when two accept the same action; returns null when none do, which callers
	 * must check.
	 */
	public TimedActionPlugin getPlugin(PlannedAction action) {
		Iterator i = allPlugins.iterator();
		while (i.hasNext()){
			TimedActionPlugin plugin = (TimedActionPlugin)i.next();
			if (plugin.doesHandle(action))
				return plugin;
		}
		return null;
	}
	
	
	/**
	 * Same first-match rule as getPlugin, but a miss yields an empty array rather than null.
	 */
	public MailRecipient[] getRecipients(Application application,PlannedAction action,Document source,boolean internalMail,boolean externalMail){
		for (int i=0;i<allPlugins.size();i++){
			if (allPlugins.get(i).doesHandle(action)){					
				return allPlugins.get(i).getRecipients(application,action,source,internalMail, externalMail);
			}
		}
		return new MailRecipient[0];
	}
	
	/**
	 * An action no plugin accepts is dropped silently; the early return keeps a second matching
	 * plugin from also running.
	 */
	public void performAction(Application application, PlannedAction action,Document source,MailRecipient[] recipients,CollectedMails mails){
		for (int i=0;i<allPlugins.size();i++){
			if (allPlugins.get(i).doesHandle(action)){					
				allPlugins.get(i).performAction(application,action,source, recipients, mails);
				return;
			}
		}
		
	}
	
	
	public void performAction(Application application, PlannedAction action,Document source,MailRecipient recipient,CollectedMails mails){
		for (int i=0;i<allPlugins.size();i++){
			if (allPlugins.get(i).doesHandle(action)){					
				allPlugins.get(i).performAction(application,action,source, recipient, mails);
				return;
			}
		}
	}
	
	
	
	

	

	/**
	 * Returns without touching the collection when the application is a Server; otherwise the
	 * collection is cleared first so it holds only this call's names.
	 */
	public void setAvailableActions(Application application,String documentType){
		if (application instanceof Server) return;
		
		ValueList pluginNames = application.getCollectionManager().getCollection("TimedAction");
		pluginNames.clear();
		
		// With no document type, every plugin name is listed in AllPlugins order.
		if (documentType==null){
			Iterator i = allPlugins.iterator();
			while(i.hasNext()){
				TimedActionPlugin plugin = (TimedActionPlugin)i.next();
				pluginNames.add(new Value(plugin.getPluginName()));
			}
		}
		else{
			// Otherwise names come from the "Default" template of that type: each property key
			// starting with "Action_" contributes the rest of the key, so "Action_Send Report"
			// becomes "Send Report", and other keys are skipped; order follows the map's key
			// iteration.
			DocumentTemplate chartTemplate = Templates.getTemplate(application, "Default", documentType);
			
			
			Map properties = chartTemplate.getProperties();
			Iterator i = properties.keySet().iterator();
			while (i.hasNext()){
				String chartAction = (String)i.next();
				if (!chartAction.startsWith("Action_")) continue;
				// The length is never negative because the key starts with the seven-character
				// prefix; a key that is exactly "Action_" adds an empty name.
				char[] temp = new char[chartAction.length()-7];
				chartAction.getChars(7, chartAction.length(), temp, 0);
				chartAction = new String(temp);
				String action = chartAction;
				
				pluginNames.add(new Value(action));	
			
			}
		}
		
		
		
		
	}
	
	
	
	
	/**
	 * Rebuilds both collections from scratch on each call, so repeated calls do not pile up
	 * duplicates from earlier runs.
	 */
	public void createCollections(Application application){
		String clientId = application.getClientId();
				
		ValueList allGroups = application.getCollectionManager().getCollection("AllGroups");
		allGroups.clear();
		ValueList documentTypes = application.getCollectionManager().getCollection("AvailableDocumentTypesTimedAction");
		documentTypes.clear();
		// Every entry of "AvailableCharts" becomes a document-type choice.
		documentTypes.add(application.getCollectionManager().getCollection("AvailableCharts"),true, (byte) 3);
		
		Iterator<Group> i = application.getAccessManager().getGroups(clientId);
		while (i.hasNext()){
			Group group = i.next();
			// Only groups flagged as roles are offered, formatted like "Group:12 (Sales)" for id
			// 12 and name Sales.
			if (group.isRole()){
				allGroups.add(new Value("Group:"+group.getId()+" ("+group.getName()+")"),(byte) 3);
			}
		}
		
		// Names from this component are appended unchanged after the role entries.
		TimedActionsRecipientGroups groups = application.getComponentOfType(TimedActionsRecipientGroups.class);
		
		for (String group : groups.getGroups()){
		              allGroups.add(new Value(group),(byte) 3);
		}
		
		setAvailableActions(application, null);
	}
	
	
	/**
	 * A null or empty document type yields no document; actionType plays no part in the result.
	 */
	public Document createConfigurationDocument(Application application,String documentType,String actionType){
		if (documentType==null) return null;
		if (documentType.equals("")) return null;
		return application.createDocument(documentType);
	}
	
	
	
	
	
	
	

}
