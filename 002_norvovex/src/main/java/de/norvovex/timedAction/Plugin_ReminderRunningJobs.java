/*
 * Warns about timetracking entries that are still marked as running. getSources selects running
 * entries dated today or later, without access control and sorted by date, and each entry is
 * handed to performAction as the source. performAction looks up Job documents that match the
 * entry's Job value. If exactly one job matches, the configured recipients and the job's employee
 * are warned. Otherwise only the configured recipients are warned, with text that names the entry
 * instead of a job.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderRunningJobs extends AbstractPlugin {


    /**
     * @param timedActions Parent timed action plugins
     *  
     */
    public Plugin_ReminderRunningJobs( TimedActionPlugins timedActions ) {

        // The recipients array passed to performAction comes from the recipients defined on the
        // action.
        super( timedActions, "Reminder RunningJobs", RECIPIENTS_AS_DEFINED );

    }
    
    
    
    @Override
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               MailRecipient[] recipients,
                               CollectedMails mails ) {

        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        
        
        Query jobQuery = new Query();
        // Attention: setting accessControl to false means, this query is
        // performed without any access control, so the correct
        // employee to whom the job belongs is retrieved.

        jobQuery.setAccessControl( false );

        jobQuery.setDocumentType( "Job" );
        // Matches the entry's Job value using operator code 0, the same code that getSources uses
        // for Running = true.
        jobQuery.addQueryExpression( new QueryExpression( "Job",
                                                          (byte) 0,
                                                          source.getValue( "Job" ) ) );
		CollectionDocument allJobs = application.performQuery( jobQuery );
        
		// only one job can be the mail reason
		if( allJobs.getDocumentCount() == 1 ) {
		
	        // mail type of the first recipient decides for the job employee
	        boolean internalMail = true;

			// there is only one job document in this collection
			for( int i = 0; i < recipients.length; i++ ) {

			    // Only used to read the first recipient's mail type.
			    MailRecipient recipient = recipients[i];
			    
			    // Send mail to recipients with timetracking info
				mails.add( recipients[i],
			               application.getCaption( "TimedActions", "Reminder RunningJobs" ),
			               application.getCaption( "TimedActions", "Warning: job still running" ),
			               application.getCaption( "TimedActions", "Warning: job still running" ) +
			               ": " +
			               source.stringValue( "Date" ) +
			               ", " +
			               allJobs.getDocument( 0 ).getDisplayName() );
				
				// The first recipient's type decides the employee's mail type. With an empty
				// recipients array, internalMail keeps its default of true and the employee gets
				// internal mail.
				if( i == 0 ) {
					internalMail = recipient.isInternal();
				}
			}
			
			// Send mail to employee who makes the job.
			DocumentLink employeeLink = allJobs.getDocument( 0 ).documentLinkValue( "Employee" );
			// Access control on the link is turned off, as it is for the job query, so the
			// employee is resolved without access restrictions.
			employeeLink.setAccessControl( false );
			
			MailRecipient jobEmployeeRecipient = null;
			if( internalMail ) {
			    jobEmployeeRecipient = new EmployeeInternalMailRecipient( source.getClientId(),
			                                                              directoryService,
			                                                              application.getAccessManager(),
			                                                              employeeLink );
			}
			else {
			    jobEmployeeRecipient = new EmployeeExternalMailRecipient( directoryService,
			                                                              application.getClientId(),
			                                                              employeeLink );
			}
			
			// The employee receives the same subject and text as the configured recipients.
			mails.add( jobEmployeeRecipient,
			           application.getCaption( "TimedActions", "Reminder RunningJobs" ),
			           application.getCaption( "TimedActions", "Warning: job still running" ),
			           application.getCaption( "TimedActions", "Warning: job still running" ) +
			           ": " +
			           source.stringValue( "Date" ) +
			           ", " +
			           allJobs.getDocument( 0 ).getDisplayName() );
		}
		else {
			// Reached when no job or more than one job matches. The body then names the
			// timetracking entry, and no employee mail is sent.
			for( int i = 0; i < recipients.length; i++ ) {
				mails.add( recipients[i],
			               application.getCaption( "TimedActions", "Reminder RunningJobs" ),
			               application.getCaption( "TimedActions", "Warning: job still running" ),
			               application.getCaption( "TimedActions", "Warning: no job for still-running timetracking entry" ) +
			               ": " +
			               source.stringValue( "Date" ) +
			               ", " +
			               source.getDisplayName( false ) );
			}
		}
	}
    
    
    
    /**
     * Does nothing; mails are produced only by the overload that takes an array of recipients.
     */
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               User recipient,
                               CollectedMails mails ) {
        
        
    }
    
    
    /**
     * Collect all currently running timetracking entries, starting from today:
     * <pre>
     * Date &gt;= today
     * Running = true
     * </pre>
     * 
     * @return All relevant timetracking entries (source documents)
     */
    @Override
    public Collection getSources( Application application, 
                                  PlannedAction    action ) {
        
        
        // Access control is turned off so that running entries of all employees are found.
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( DocumentType.TIME_TRACKING_DONE );

        // Get only documents where Running=true
        q.addQueryExpression( new QueryExpression( "Running",
                                                   (byte) 0,
                                                   new Value( true ) ) );
        
        // Date >= today
        q.addQueryExpression( new QueryExpression( "Date", 
                                                   (byte) 2,
                                                   new Value( new DateTime(), 
                                                              Value.TYPE_DATE ) ) );

        // Sort by date
        Sorting sorting = new Sorting( application );
        sorting.sort( "Date", true );
        q.setSorting( sorting );
        // The matching entries are returned as a plain list.
        return application.performQuery( q ).toList();
        
    }
    

}
