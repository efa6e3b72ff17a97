/*
 * Builds one reminder mail per defined recipient that lists, for each active employee who tracks
 * time, the working days in the reminder period on which no time was tracked. performAction sets
 * the period from the action's first occurrence up to yesterday and lets the
 * additional-information document override it. It then queries the employees and joins one
 * getMessage block per employee. getMessage walks the period day by day, asking the employee's
 * contracts for the expected working time and the datastore for working times and time-tracking
 * entries. The text goes out as the mail body or, when the system config asks for internal mail,
 * as an attached temporary HTML file.
 */
package de.norvovex.timedAction;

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
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This TimedAction sends the defined recipients a list of the employees who have not tracked any time
 * on working days of the reminder period.
 * 
 */
public class Plugin_ReminderTimeEntry extends AbstractPlugin {


    /**
     * Creates a new plugin.
     */
    public Plugin_ReminderTimeEntry( TimedActionPlugins timedActions ) {
        super( timedActions, "Reminder TimeEntry", RECIPIENTS_AS_DEFINED );
    }




    /** {@inheritDoc} */
    @Override
    public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {
        
        DateTime startDate = new DateTime( ( (TimedAction) action ).getFirstOccurrence() );
        // The current time is wrapped in a Value and read back through dateValue, then moved back
        // one day, so the default period ends yesterday and the running day is not reported.
        DateTime endDate = new Value( new DateTime() ).dateValue();
        endDate.add( java.util.Calendar.DAY_OF_YEAR, -1 );
        
        // The optional additional-information document can redefine the period. Access control is
        // switched off on its link, and any exception during lookup leaves addInfo null, so the
        // default period stands.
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
            // A non-null Text01 is parsed by DateUtils.createPeriod and replaces both bounds.
            // Otherwise DateTime01 and DateTime02 each replace only the bound they hold, so with
            // only DateTime01 set the end stays yesterday.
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

        // Read once before the recipient loop; it decides below whether the text becomes an HTML
        // attachment or the plain mail body.
        boolean internalMail = false;
        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        if ( systemConfig.getTimedActionAsInternalMail() ) {
            internalMail = true;
        }

        // Defaults to false, so all active time-tracking employees are included unless the
        // Projectile customization holds OnlyActiveFixed, which then narrows the query to Status
        // Fixed.
        boolean onlyActiveFixed = false;

        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document projectileConfig = projectile.getCustomization( "Projectile" );
        if( projectileConfig.hasValue( "OnlyActiveFixed" ) ) {
            onlyActiveFixed = projectileConfig.booleanValue( "OnlyActiveFixed" );
        }

        // The employee query and every getMessage call run again for each recipient, and each
        // recipient gets the same text.
        for( int i = 0; i < recipients.length; i++ ) {

            StringBuffer message = new StringBuffer();

            // ask for all possibly affected employees
            Query q = new Query();
            // With access control off, the employee set does not depend on the rights of whoever
            // runs the action; the conditions require Active, TrackesTime and optionally Status
            // Fixed.
            q.setAccessControl( false );
            q.setDocumentType( "Employee" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Active", "=", new Value( true ) ) );
            if( onlyActiveFixed )
                q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
            q.add( Query.exp( "TrackesTime", "=", new Value( true ) ) );
            CollectionDocument emps = application.performQuery( q );

            for( int e = 0; e < emps.getDocumentCount(); e++ ) {
                // Each employee adds its block plus a newline. An employee with no empty days
                // returns an empty string and so leaves only a blank line.
                message.append( getMessage( emps.getDocument( e ), new PureDate( startDate ), new PureDate( endDate ) ) );
                message.append( "\n" );
            }
            if ( internalMail ) {
                try {
                    // For internal mail the text is written to a temporary .html file that Java
                    // deletes when the JVM exits, and it is attached through a Fileset with an
                    // empty body. An IOException is logged, and that recipient then gets no mail.
                    File tmpFile = File.createTempFile( "mail_text", ".html" );
                    tmpFile.deleteOnExit();
                    PrintWriter out = new PrintWriter( new FileWriter( tmpFile ) );
                    out.println( message.toString() );
                    out.close();
                    Fileset fileset = new Fileset( true );
                    fileset.add( tmpFile );
                    mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder TimeEntry" ), "", fileset );
                } catch ( IOException ex ) {
                    application.log( ex );
                }
            } else {
                // Otherwise the joined text becomes the mail body directly.
                mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder TimeEntry" ), "", message.toString() );
            }
        }
    }

    /** {@inheritDoc} */
    public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
    }




    /** {@inheritDoc} */
    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        // No source documents are supplied; performAction ignores its source argument and finds
        // employees through its own query.
        return null;
    }




    /**
     * Returns the reminder text for one employee over start to end inclusive, or an empty string
     * when no day is reported. The scan starts no earlier than DateHired: a start on day 1 with a
     * hire date on day 5 begins at day 5.
     */
    private String getMessage( Document employee, PureDate start, PureDate end ) {
        Application application = employee.getApplication();
        
        DateTime startDate = new DateTime( start );
        DateTime endDate = new DateTime( end );
        Projectile projectile = application.getComponentOfType( Projectile.class );
        
        String message = "";
        
        if ( employee.dateTimeValue( "DateHired" ) != null && startDate.compare( employee.dateTimeValue( "DateHired" ) ) < 0 ) {
            startDate = employee.dateTimeValue( "DateHired" );
        }
        
        // get all jobs the employee can track time on.
        Query jobQuery = new Query();
        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        // Collects the Job documents linked to this employee; their count decides how
        // time-tracking entries are matched.
        jobQuery.addQueryExpression( new QueryExpression( "Employee",
                (byte) 0, new Value( new DocumentLink( employee ) ) ) );
        
        CollectionDocument allJobs = application.performQuery( jobQuery );
        
        QueryExpression timeTrackingsExpression = null;
        // One job gives a single Job condition and several give one condition per job. No jobs
        // leave the expression null, so the entry query is skipped and every working day without
        // working time counts as empty.
        if ( allJobs.getDocumentCount() == 1 ) {
            timeTrackingsExpression = new QueryExpression( "Job", (byte) 0, new Value( allJobs.getDocument( 0 ) ) );
        } else if ( allJobs.getDocumentCount() > 1 ) {
            QueryExpression[] subArray = new QueryExpression[ allJobs.getDocumentCount() ];
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                subArray[ i ] = new QueryExpression( "Job", (byte) 0, new Value( allJobs.getDocument( i ) ) );
            }
            timeTrackingsExpression = new QueryExpression( false, subArray );       // "OR" of all jobs 
        }
        
        // The calendar is looked up by the employee's Filiale; if there is none, the check in the
        // loop fails every day and nothing is reported.
        Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
        Vector emptyDays = new Vector();
        // The contract cache comes from the current transaction, and projectsCache is a fresh
        // sorted map. Both are handed to getEstimatedWorkingTime for every day of this employee.
        EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

        Employee empUtil = new Employee( employee );
        
        // actualDay is a separate copy stepped forward one day at a time, so startDate is left
        // unchanged; endDate itself is still checked.
        DateTime actualDay = new DateTime( startDate );
        while ( actualDay.compare( endDate ) <= 0 ) {
            // determine the estimated working time for this day:
            double estimatedWorkingTime = 8;
            try {
                // If the contract lookup throws a DatastoreException, it is logged and the 8-hour
                // default stays, so the day is still treated as a working day.
                estimatedWorkingTime = empUtil.getEstimatedWorkingTime( actualDay, contractsCache, projectsCache );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            // A day is checked only when a calendar exists and positive working time is expected.
            // Time-tracking entries are queried only if findWorkingTimes for that single day
            // returns 0 or less.
            if ( ( calendar != null ) && ( estimatedWorkingTime > 0 ) ) {
                // if the employee has to work, check whether he/she has tracked time on this day:
                if ( ! ( empUtil.findWorkingTimes( actualDay, actualDay, false, false, application ) > 0 ) ) {

                    if ( timeTrackingsExpression != null ) {
                        // check whether the employee has tracked any time
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl( false );
                        timeTrackings.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                        timeTrackings.addQueryExpression( timeTrackingsExpression );
                        // Matches entries on any of the employee's jobs with this day's Date and
                        // the Time condition against 0; any hit marks the day as covered.
                        timeTrackings.addQueryExpression( new QueryExpression( "Date",
                                (byte) 0, new Value( actualDay ) ) );
                        timeTrackings.addQueryExpression( new QueryExpression( "Time",
                                (byte) 4, new Value( 0D ) ) );
                        
                        if ( application.performQuery( timeTrackings ).getDocumentCount() != 0 ) {
                            // The day must be advanced here because continue skips the increment
                            // at the loop's end; without it the same day would be checked forever.
                            actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
                            continue;
                        }
                    }
                        
                    // A copy is stored because actualDay keeps being advanced in place.
                    emptyDays.addElement( new DateTime( actualDay ) );
                }
            }
            
            actualDay.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        }
        
        if ( emptyDays.size() != 0 ) {
            
            // A header with the display name and the translated caption, followed by one date
            // string per empty day in ascending order.
            message += employee.getDisplayName() + " " + application.getCaption( "TimedActions", "has tracked no time on the following days:" ) + "\n\n";
            
            for ( int i = 0; i < emptyDays.size(); i++ ) {
                message += ( (DateTime) emptyDays.elementAt( i ) ).getDateString() + "\n";
            }
        }
        
        return message;
    }


}
