/*
 * Builds a notification mail for one recipient when a project or a job is activated, naming the
 * jobs added to that recipient's schedule. getSplitByUser returns true, and the recipient-array
 * overload is empty, so all mail building happens in the overload that takes one MailRecipient.
 * For a Project, each job of the project whose Employee link matches the recipient adds a line
 * with estimated hours and planned begin and end dates. A mail is sent only if at least one job
 * matched. For a Job, one mail is built directly from that job's fields.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.project.Project;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.timedAction.recipients.JobEmployeeAndProjectTeam;

import java.util.Collection;

public class Plugin_JobActivated extends AbstractPlugin {
	/**
	 * Passed to EmployeeUtils.employeeIsRecipient to match a job's Employee link against the
	 * recipient.
	 */
	private DirectoryService directoryService = null;
	
	public Plugin_JobActivated( TimedActionPlugins timedActions, DirectoryService directoryService ) {
		super( 
			timedActions, 
			( new JobActivatedEvent() ).getName(),
			new JobEmployeeAndProjectTeam() );
		this.directoryService = directoryService;
	}
	
	/**
	 * Returns true; the per-recipient performAction overload below carries the work.
	 */
	public boolean getSplitByUser() {
		return true;
	}
	
	/**
	 * The overload taking an array of recipients does nothing.
	 */
	@Override
	public void performAction( Application application, PlannedAction action, Document source,
			MailRecipient[] receipients, CollectedMails mails ) {
	}

	@Override
	public void performAction( Application application, PlannedAction action,
			Document source, MailRecipient recipient,
			CollectedMails mails ) {
		if ( source.getType().equals( "Project" ) ) {
			Project									project = new Project( source );					
			// getJobs is called with both flags false.
			CollectionDocument 						jobs = project.getJobs( false, false );
			// "<li>" is the separator of this list, so jobs A and B join to "A<li>B" and, with the
			// "<ul><li>" prefix added later, give "<ul><li>A<li>B</ul>".
			StringList								message = new StringList( "<li>" );
			StringList								subTitle = new StringList( ", " );
			
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document				job = jobs.getDocument( i );
				DocumentLink			employeeLink = job.documentLinkValue( "Employee" );
				
				// Only jobs whose employee matches this recipient, within the source's client, are
				// listed.
				if ( EmployeeUtils.employeeIsRecipient(
					directoryService, source.getClientId(), employeeLink, recipient ) )	{	
					message.add(						
						job.getDisplayName()
						+ ": "
						+ job.stringValue( "EstimatedTime" )
						+ " "
						+ application.getCaption( "TimedActions", "Hours" )
						+ " " 
						+ application.getCaption( "TimedActions", "From" )
						+ " " 
						+ job.stringValue( "BeginDatePlanning" )
						+ " " 
						+ application.getCaption( "TimedActions", "Till" )
						+ " "
						+ job.stringValue( "EndDatePlanning" ) );
					// The subtitle collects the matching job names joined by ", ", and is sent
					// after the project name.
					subTitle.add( job.getDisplayName() );
				}
			}
			
			String				messageBody = message.toString();
			String				subject = application.getCaption( "TimedActions", ( new JobActivatedEvent() ).getName() );
			
			// An empty body means no job matched, and then no mail is added for this recipient.
			if ( messageBody.length() != 0 ) { 
				messageBody = 
					application.getCaption( "TimedActions", "Since the following Project was activated, the following jobs were added to your schedule:" )
					+ "<br>\n"
					+ source.getDisplayName() + ":<br><ul><li>" + messageBody + "</ul><br>"; 
				
				mails.add( recipient, subject, source.getDisplayName() + ": " + subTitle.toString(), messageBody );
			}
		}
		else if ( source.getType().equals( "Job" ) ) {
			String				subject = application.getCaption( "TimedActions", ( new JobActivatedEvent() ).getName() );
				
			mails.add( recipient, subject,
				source.getDisplayName(),
				application.getCaption( "TimedActions", "The following job has been added to your schedule:" )
				+ "<br>\n"
				+ source.getDisplayName()
				+ ": "
				+ source.stringValue( "EstimatedTime" )
				+ " "
				+ application.getCaption( "TimedActions", "Hours" )
				+ " " 
				+ application.getCaption( "TimedActions", "From" )
				+ " " 
				+ source.stringValue( "BeginDatePlanning" )
				+ " " 
				+ application.getCaption( "TimedActions", "Till" )
				+ " "
				+ source.stringValue( "EndDatePlanning" ) );
		}
	}

	@Override
	public Collection getSources( Application application, PlannedAction action ) {
		// Returns null as its source collection.
		return null;
	}
}
