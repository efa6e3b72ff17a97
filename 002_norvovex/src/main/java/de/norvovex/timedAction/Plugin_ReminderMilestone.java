/*
 * Reminds the defined recipients and the team of the top-level project about a milestone whose
 * "Date" matches seven days from now. getSources queries "Milestone" documents without access
 * control against that target date. performAction loads the milestone's project and stops if the
 * project's "Active" value is not one of the workflow's active states. It then queues the same
 * reminder for every defined recipient and for every member of the top project's "ProjectTeam".
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderMilestone extends AbstractPlugin {
	
	public Plugin_ReminderMilestone( TimedActionPlugins timedActionPlugins ) {
		
		super( timedActionPlugins, "Reminder Milestone", AbstractPlugin.RECIPIENTS_AS_DEFINED );
		
	}
	
	
	@Override
	public void performAction( Application application, PlannedAction plannedAction, Document milestone, MailRecipient[] recipients, CollectedMails collectedMails ) {
		
		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
		
		DocumentLink linkProject = milestone.documentLinkValue( "Project" );
		
		Document project = null;
		// Access control is turned off on the link before loading. A load failure is logged and
		// nothing is queued for this milestone.
		linkProject.setAccessControl( false );
		try {
			project = application.getDocument( linkProject );
		}
		catch( Exception ex ) {
			application.log( ex );
			return;
		}
		
		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();
		if( !activeStates.contains( project.getValue( "Active" ) ) ) {
			return;
		}

		// The team comes from the topmost project, not the milestone's own project, so a
		// sub-project milestone notifies the whole top-level team.
		Document topProject = new Project( project ).getTopProject( false );
		ValueList team = topProject.collectionValue( "ProjectTeam" );
		
		// the first defined recipient decides whether team members get internal or external mail
		boolean internalMail = true;
		// With no defined recipients, internalMail stays true and team members get internal mail.
		for( int i=0; i<recipients.length; i++ ) {
			MailRecipient recipient = recipients[ i ];
			collectedMails.add( recipient, application.getCaption( "TimedActions", "Reminder Milestone" ), milestone.getDisplayName(), application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + milestone.getDisplayName() + "<br>" );
			if( i == 0 ) {
				internalMail = recipient.isInternal();
			}
		}

		// Internal recipients need the milestone's client id and the access manager. External ones
		// use the application's client id.
		for( int i=0; i<team.size(); i++ ) {
			DocumentLink linkEmployee = new DocumentLink( team.get( i ).documentLinkValue() );
			linkEmployee.setAccessControl( false );
			
			MailRecipient recipient = null;
			if( internalMail ) {
				recipient = new EmployeeInternalMailRecipient( milestone.getClientId(), directoryService, application.getAccessManager(), linkEmployee );
			}
			else {
				recipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), linkEmployee );
			}
			
			collectedMails.add( recipient, application.getCaption( "TimedActions", "Reminder Milestone" ), milestone.getDisplayName(), application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + milestone.getDisplayName() + "<br>" );
		}
		
	}
	
	
	public void performAction( Application application, PlannedAction plannedAction, Document milestone, User recipient, CollectedMails collectedMails ) {
		
	}

	
	@Override
	public Collection getSources( Application application, PlannedAction plannedAction ) {
		
		Query q = new Query();
		q.setDocumentType("Milestone");
		q.setAccessControl( false );

		// The target is a date-typed Value set to now plus seven days. DAY_OF_YEAR rolls over
		// month and year ends, so a run on 28 January looks for milestones dated 4 February.
		Value time = new Value( new DateTime(), Value.TYPE_DATE );
		DateTime week = time.dateTimeValue();
		week.add( Calendar.DAY_OF_YEAR, 7 );
		time.setValue( week );
		q.addQueryExpression( new QueryExpression( "Date", (byte) 0, time ) );
		
		return application.performQuery( q ).toList();
	}
	
}
