/*
 * Finds projects in the workflow's active states and adds a project report reminder mail for each
 * project's leader or first manager. A run sends mail only on the day on which the manager's count
 * of working days so far this month equals a configured day number. The planned action's
 * additional information document supplies that day number and the number of working days the
 * manager has to finish the report. The due date comes from walking forward from today through the
 * branch calendar, and it is filled into the configured mail text together with the project name.
 * Whether recipients are internal or external mail targets depends on the system configuration,
 * and the overload that takes a single User does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Iterator;

/**
 * Timed action plugin to remind project managers to write their project report.
 * 
 *
 */
public class Plugin_ReminderProjectReport extends AbstractPlugin {


    /**
     * @param timedActions Parent timed action plugins
     *  
     */
    public Plugin_ReminderProjectReport( TimedActionPlugins timedActions ) {

        // Registers the plugin under the name "Reminder ProjectReportDialog", which also serves as
        // the fallback mail subject below.
        super( timedActions, "Reminder ProjectReportDialog", RECIPIENTS_AS_DEFINED );

    }
    
    
    
    /**
     * The source and recipients arguments are not read here; every recipient is derived from a
     * project's leader or managers.
     */
    @Override
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               MailRecipient[] recipients,
                               CollectedMails mails ) {
        
        // Pick projects
        DocumentTemplate projectTemplate = application.getTemplate( application.getDefaultDatastore(),
                                                                    "Project" );
        Query query = Query.create( false, "Project" );
        
        
        // Add constraint for project state to project query
        ProjectWorkflowConfig projectWorkflowConfig =
            application.getComponentOfType( ProjectWorkflowConfig.class );
        // Each active state becomes an "Active = state" expression, and the expressions are
        // combined into one QueryExpression.
        Collection activeStates = projectWorkflowConfig.getActiveStates();
        // With no active states defined, no state constraint is added and projects in every state
        // are fetched.
        if( activeStates.size() > 0 ) {
            // The array is sized to the collection, so the running index fills every slot exactly
            // once.
            QueryExpression[] stateExp = new QueryExpression[activeStates.size()];
            int index = 0;
            for( Object activeState : activeStates ) {
                stateExp[index++] = Query.exp( "Active",
                                               "=",
                                               (Value)activeState );
            }
            query.add( new QueryExpression( false, stateExp ) );
        }

        // Add constraint to project type to project query, if the template has these fields
        if ( projectTemplate.hasValue( "ProjectLeader" ) )
          if ( projectTemplate.hasValue( "Category8" ) )
           query.add( Query.exp( "Category8", "=", new Value( "Project" ) ) );
        
        // The early return skips loading the configuration, directory and calendar when there is
        // nothing to remind about.
        CollectionDocument projects = application.perform( query );
        if( projects.getDocumentCount() == 0 ) {
            return;
        }

        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        // Read once, so every mail of this run uses the same kind of recipient.
        boolean internalMail = systemConfig.getTimedActionAsInternalMail();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        
        // Get additional info that defines the day in month and days until 
        // the project report dialog has to be concludes
        DocumentLink addInfoLink = action.getAdditionalInformation();
        // A value of 0 disables the related step: monthDay 0 sends a mail on every run, and
        // daysUntil 0 leaves the due date at today.
        int monthDay = 0;
        int daysUntil = 0;
        Document addInfo = null;
        try {
            // If the document cannot be loaded, the failure is logged, addInfo stays null, and
            // both defaults apply.
            addInfo = application.load( addInfoLink );
        } catch( DataNotFoundException e ) {
            application.log( e );
        }
        if( addInfo != null ) {
            // A field overrides its default only when it exists on the document and holds a
            // non-null value.
            if(     addInfo.hasValue( "Number01" ) 
                && ! addInfo.getValue( "Number01" ).isNull() ) {
                monthDay = addInfo.intValue( "Number01" );
            }
            if(     addInfo.hasValue( "Number02" ) 
                && ! addInfo.getValue( "Number02" ).isNull() ) {
                daysUntil = addInfo.intValue( "Number02" );
            }
        }

        
        // Determine start of current month
        DateTime now = application.now();
        // Copies now and keeps its time of day, so the day-by-day walk below compares equal to now
        // once it reaches today.
        DateTime monthStart = new DateTime( now );
        monthStart.set( java.util.Calendar.DAY_OF_MONTH, 1 );

        // Prepare projectile infrastructure to calculate working-day of project managers
        Projectile projectile = ProjectileImpl.getInstance( application );
        ConfigDocument configDoc = projectile.getConfig();
        // One calendar, from the configured branch, is used for all managers; isWorkingDay still
        // receives each manager individually.
        String branch = configDoc.getFiliale();
        Calendar calendar = projectile.getCalendar( branch );
        
        // Now iterate projects and collect reminder mails.
        Iterator iterator = projects.iterator();
        while( iterator.hasNext() ) {
            
        	Document project = (Document)iterator.next();
            DocumentLink managerLink = null;
            // When the project has a ProjectLeader field, only that field is used, and a null
            // leader means the project is skipped. Otherwise the first entry of ProjectManagers is
            // taken.
            if (project.hasValue( "ProjectLeader" ) ) {
              if ( ! project.getValue ( "ProjectLeader" ).isNull() )
                managerLink = project.documentLinkValue ( "ProjectLeader" );
            } else {
              if ( ! project.getValue ( "ProjectManagers" ).isNull() ) {
                ValueList list = project.collectionValue( "ProjectManagers" );
                // Only the first listed manager receives the reminder.
                managerLink = list.get( 0 ).documentLinkValue();
              }
            }
            if( managerLink != null ) {
                Document projectManager = null;
                try {
                    projectManager = application.load( managerLink );
                } catch( DataNotFoundException e ) {
                    application.log( e );
                }
                // A manager that cannot be loaded is skipped without a mail.
                if( projectManager == null ) {
                    continue;
                }
                // Get working days until current day
                if( monthDay > 0 ) {
                    // Starts one day before the 1st, so the first increment lands on the 1st. The
                    // loop stops after it has checked today. For example, if today is the 3rd and
                    // the 1st to the 3rd all return 0 from isWorkingDay, the count is 3.
                    DateTime tempDate = new DateTime( monthStart );
                    tempDate.add( java.util.Calendar.DATE, -1 );
                    int days = 0;
                    while( tempDate.compare( now ) < 0 ) {
                        tempDate.add( java.util.Calendar.DATE, 1 );
                        // Only days for which isWorkingDay returns 0 are counted.
                        if(    projectile.isWorkingDay( calendar, 
                                                        projectManager, 
                                                        new PureDate( tempDate ),
                                                        null, null )
                               == 0 ) {
                            days++;
                        }
                    }
                    // Do nothing if managers working days is not equal to specified day-in-month
                    if( days != monthDay ) {
                        // The project is skipped unless the count matches. For example, monthDay 3
                        // sends the reminder on the day the third counted day is reached.
                        continue;
                    }
                }
                // Get date until the project report dialog has to be concluded
                DateTime dateUntil = new DateTime( now );
                if( daysUntil > 0 ) {
                    // Stepping back one day first lets today be the first day checked. For
                    // example, with daysUntil 2, a counted Friday and an uncounted weekend, the
                    // Friday counts 1 and the Monday counts 2, so the due date is Monday.
                    dateUntil.add( java.util.Calendar.DATE, -1 );
                    int days = 0;
                    while( days < daysUntil ) {
                        dateUntil.add( java.util.Calendar.DATE, 1 );
                        if(    projectile.isWorkingDay( calendar, 
                                                        projectManager, 
                                                        new PureDate( dateUntil ),
                                                        null, null )
                               == 0 ) {
                            days++;
                        }
                    }
                }

                // Create mail recipient for manager
                MailRecipient recipient;
                // Both kinds of recipient are built from the same managerLink; only the internal
                // one also receives the access manager.
                if( internalMail ) {
                    recipient = new EmployeeInternalMailRecipient( application.getClientId(),
                                                                   directoryService,
                                                                   application.getAccessManager(),
                                                                   managerLink );
                }
                else {
                    recipient = new EmployeeExternalMailRecipient( directoryService,
                                                                   application.getClientId(),
                                                                   managerLink );
                }

                // Mail subject
                String subject;
                // A subject set on the action takes precedence; otherwise the plugin name is
                // localized in the "Action" context.
                if( action.getMailSubject() != null ) {
                    subject = action.getMailSubject();
                }
                else {
                    subject = new LocalizedString( "Action", 
                                                   getPluginName() ).toString( application );
                }
                
                // Mail body
                String message;
                if( action.getMailMessage() != null ) {
                    // The action's message text is formatted with two arguments, in order: the
                    // project display name and the due date string.
                    LocalizedString localizedString = Loc.phrase( action.getMailMessage(),
                                                                  new Object[] { 
                                                                      project.getDisplayName( false ),
                                                                      dateUntil.getDateString()
                                                                  } );

                    message = localizedString.toString( application );
                }
                else {
                    // Without a configured message, the body is only the project name and the due
                    // date is left out.
                    message = project.getDisplayName();
                }
                
                // Add mail collection to mails
                mails.add( recipient, 
                           subject, 
                           message, 
                           project.createDocumentLink() );
            }
        }
    }
    
    
    
    /**
     * Does nothing; this plugin builds its mails only in the overload that takes an array of
     * recipients.
     */
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               User recipient,
                               CollectedMails mails ) {
    
    }

    
}
