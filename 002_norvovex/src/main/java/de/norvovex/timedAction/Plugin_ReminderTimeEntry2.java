/*
 * Reminds one employee, given as the source document, and the defined recipients of the working
 * days in the reminder period on which that employee tracked no time. getSources queries all
 * active employees, and performAction handles a single employee document. It sets the period from
 * the action's first occurrence to yesterday, lets the additional-information document override
 * it, and walks the days checking expected working time, working times and time-tracking entries.
 * When days are missing, the same text is added once per defined recipient. It is added once more
 * for the employee through internal mail, external mail or both, as the system config enables.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This TimedAction reminds each active employee (and the defined recipients) of the working days
 * in the reminder period on which the employee has not tracked any time.
 * 
 */
public class Plugin_ReminderTimeEntry2 extends AbstractPlugin {


    /**
     * Creates a new plugin.
     */
    public Plugin_ReminderTimeEntry2( TimedActionPlugins timedActions ) {
        super( timedActions, "Reminder TimeEntry Employee", RECIPIENTS_AS_DEFINED );
    }




    /** {@inheritDoc} */
    @Override
    public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

        // Employees whose TrackesTime is explicitly false get no reminder; an employee with no
        // TrackesTime value is still checked.
        if ( source != null && source.hasValue( "TrackesTime" ) && ! source.booleanValue( "TrackesTime" ) ) {
            return;
        }
        
        Projectile projectile = application.getComponentOfType( Projectile.class );
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        
        // Both bounds go through Value.dateValue. The end is then moved back one day, so the
        // default period runs from the first occurrence up to yesterday inclusive.
        DateTime startDate = new Value( new DateTime( ( (TimedAction) action ).getFirstOccurrence() ) ).dateValue();
        DateTime endDate = new Value( new DateTime() ).dateValue();
        endDate.add( java.util.Calendar.DAY_OF_YEAR, -1 );
        
        // Access control is switched off on the link, and any lookup exception is ignored, so the
        // default period stays in place.
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;
        if ( addInfoLink != null ) {
            addInfoLink.setAccessControl( false );
            try {
                addInfo = application.getDocument( addInfoLink );
            } catch ( Exception ex ) {
                // ignored
            }
        }
        if ( addInfo != null ) {
            // A Text01 period string replaces both bounds through DateUtils.createPeriod; without
            // it, DateTime01 and DateTime02 override only the bounds they hold.
            String period = addInfo.stringValue( "Text01" );
            if ( period == null ) {
                if ( addInfo.dateTimeValue( "DateTime01" ) != null )
                    startDate = addInfo.dateTimeValue( "DateTime01" );
                if ( addInfo.dateTimeValue( "DateTime02" ) != null )
                    endDate = addInfo.dateTimeValue( "DateTime02" );
            } else {
                TimePeriod timePeriod = DateUtils.createPeriod( period );
                startDate = timePeriod.getStart();
                endDate = timePeriod.getEnd();
            }
        }

        // The scan starts no earlier than the hire date: a period from day 1 with DateHired on day
        // 10 is checked from day 10.
        if ( source.dateTimeValue( "DateHired" ) != null && startDate.compare( source.dateTimeValue( "DateHired" ) ) < 0 ) {
            startDate = source.dateTimeValue( "DateHired" );
        }
        
        // get all jobs the employee can track time on.
        Query jobQuery = new Query();
        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        jobQuery.addQueryExpression( new QueryExpression( "Employee",
                (byte) 0, new Value( new DocumentLink( source ) ) ) );
        
        // The jobs decide the entry condition. One job gives one Job condition on its link and
        // several give one per job. None leave the expression null, so every working day without
        // working time is reported without querying entries.
        CollectionDocument allJobs = application.performQuery( jobQuery );
        
        QueryExpression timeTrackingsExpression = null;
        if ( allJobs.getDocumentCount() == 1 ) {
            timeTrackingsExpression = new QueryExpression( "Job", (byte) 0, new Value( allJobs.getDocument( 0 ).createDocumentLink() ) );
        } else if ( allJobs.getDocumentCount() > 1 ) {
            QueryExpression[] subArray = new QueryExpression[ allJobs.getDocumentCount() ];
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                subArray[ i ] = new QueryExpression( "Job", (byte) 0, new Value( allJobs.getDocument( i ).createDocumentLink() ) );
            }
            timeTrackingsExpression = new QueryExpression( false, subArray );       // "OR" of all jobs 
        }
        
        // Without a calendar for the employee's Filiale, no day qualifies and no mail is produced.
        Calendar calendar = projectile.getCalendar( source.stringValue( "Filiale" ) );
        // The transaction's contract cache and a fresh sorted projectsCache are reused for every
        // day passed to getEstimatedWorkingTime.
        EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

        Employee empUtil = new Employee( source );
        
        List<DateTime> emptyDays = new ArrayList<DateTime>();
        DateTime actualDay = new DateTime( startDate );
        while ( actualDay.compare( endDate ) <= 0 ) {
            // determine the estimated working time for this day:
            double estimatedWorkingTime = 8;
            try {
                // A DatastoreException from the contract lookup is logged, and the 8-hour default
                // keeps the day counted as a working day.
                estimatedWorkingTime = empUtil.getEstimatedWorkingTime( actualDay, contractsCache, projectsCache );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            // Entries are queried only for working days on which findWorkingTimes finds nothing;
            // any matching entry on one of the employee's jobs for that Date marks the day as
            // covered.
            if ( ( calendar != null ) && ( estimatedWorkingTime > 0 ) ) {
                // if the employee has to work, check whether he/she has tracked time on this day:
                if ( ! ( empUtil.findWorkingTimes( actualDay, actualDay, false, false, application ) > 0 ) ) {

                    if ( timeTrackingsExpression != null ) {
                        // check whether the employee has tracked any time
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl( false );
                        timeTrackings.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                        timeTrackings.addQueryExpression( timeTrackingsExpression );
                        timeTrackings.addQueryExpression( new QueryExpression( "Date",
                                (byte) 0, new Value( actualDay ) ) );
                        timeTrackings.addQueryExpression( new QueryExpression( "Time",
                                (byte) 4, new Value( 0D ) ) );
                        
                        if ( application.performQuery( timeTrackings ).getDocumentCount() != 0 ) {
                            // The increment is repeated here because continue skips the one at the
                            // end of the loop, which would otherwise recheck the same day forever.
                            actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
                            continue;
                        }
                    }
                        
                    // A copy is stored because actualDay is advanced in place.
                    emptyDays.add( new DateTime( actualDay ) );
                }
            }
            
            actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        }
        
        // Nothing is sent, to anyone, when every working day is covered.
        if ( emptyDays.size() != 0 ) {
            
            String message = source.getDisplayName() + " " + application.getCaption( "TimedActions", "has tracked no time on the following days:" ) + "\n\n";
            
            for ( int i = 0; i < emptyDays.size(); i++ ) {
                message += emptyDays.get( i ).getDateString() + "\n";
            }
            
            // Every defined recipient gets the same subject caption and text, with the employee's
            // display name as the third argument.
            for ( int i = 0; i < recipients.length; i++ ) {
                MailRecipient recipient = recipients[ i ];
                mails.add( recipient, application.getCaption( "TimedActions", "Reminder TimeEntry" ), source.getDisplayName(), message );
            }

            // The employee is also addressed directly. The internal and e-mail flags are checked
            // separately, so with both set the employee gets two entries, and with neither set
            // only the defined recipients are notified.
            SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
            
            DocumentLink employeeLink = source.createDocumentLink();
            // Access control is switched off on the employee link before it is given to the
            // recipient objects.
            employeeLink.setAccessControl( false );
            
            MailRecipient recipient = null;
            if ( systemConfig.getTimedActionAsInternalMail() ) {
            	recipient = new EmployeeInternalMailRecipient( source.getClientId(),
            			directoryService, 
            			application.getAccessManager(), 
            			employeeLink );
            	mails.add( recipient, application.getCaption( "TimedActions", "Reminder TimeEntry" ), source.getDisplayName(), message );
            }
            if ( systemConfig.getTimedActionAsEmail() ) {
            	recipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), employeeLink );
            	mails.add( recipient, application.getCaption( "TimedActions", "Reminder TimeEntry" ), source.getDisplayName(), message );
            }
        }
    }

    /** {@inheritDoc} */
    public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
    }




    /** {@inheritDoc} */
    @Override
    public Collection getSources( Application application, PlannedAction action ) {
    	// Lists every Active employee with access control off; inactive employees are not
    	// included.
    	Query q = new Query();
    	q.setAccessControl( false );
    	q.setDocumentType( "Employee" );
    	q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    	q.addQueryExpression( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );
    	return application.performQuery( q ).toList();
    }




}
