/*
 * Reminds project managers of active and closed-live projects in which a required field for the
 * project's current state is unset. The number of days since the last change into that state is
 * computed, and mail goes out only when that number is a multiple of a repeat interval read from
 * the action text. Each entry of the project's ProjectManagers gets one mail per run, listing
 * caption and value of every required field for that state. The overload that takes a single User
 * does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Remind for set all required fields depends on current project state.
 * 
 */
public class Plugin_ReminderSetFields_ProjectStateChange extends AbstractPlugin {
    

    /**
     * @param timedActions      Parent timed action plugins
     *  
     */
    public Plugin_ReminderSetFields_ProjectStateChange( TimedActionPlugins timedActions ) {

        // The plugin name passed here is also its registered name; the action's recipients are not
        // read by performAction.
        super( timedActions, 
               "Plugin_ReminderSetFields_ProjectStateChange", 
               RECIPIENTS_AS_DEFINED );

    }



    @Override
    public void performAction( Application      application,
                               PlannedAction    action,
                               Document         source,
                               MailRecipient[]  recipients,
                               CollectedMails   mails ) {
        
        // Get repeat days from action text field
        String text = action.getText();
        // Defaults to 1, and only parsed values greater than 1 replace it, so 0, negatives and
        // text that is not a number leave it at 1. This keeps the modulo below from dividing by
        // zero; for example, "5" gives 5.
        int repeatDays = 1;
        if( J.notEmpty( text ) ) {
            try {
                int textInt = Integer.parseInt( text );
                if( textInt > repeatDays ) {
                    repeatDays = textInt;
                }
            }
            catch( NumberFormatException e ) {
                // Text that is not a number is logged and the default interval is kept.
                application.log( e );
            }
        }
        
        // Project fields needed for active projects
        List<String> neededFieldsActive = new ArrayList<String>();
        // Required fields for projects in the ACTIVE state.
        neededFieldsActive.add( "Ausgangssituation" );
        neededFieldsActive.add( "Projektbeschreibung" );

        // Project fields needed for closed projects
        List<String> neededFieldsClosedLive = new ArrayList<String>();
        // Required fields for projects in the CLOSED_LIVE state.
        neededFieldsClosedLive.add( "ProjCompletAndDoc1" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc2" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc3" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc4" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc5" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc6" );
        neededFieldsClosedLive.add( "ProjCompletAndDoc7" );

        // Map for fast dynamic choose on template field names from project state
        Map<String,List<String>> neededFields = new HashMap<String,List<String>>();
        // Keyed by state name; because the query only fetches these two states, looking up a
        // project's state here finds a list.
        neededFields.put( ProjectActivity.ACTIVE.getName(), neededFieldsActive);
        neededFields.put( ProjectActivity.CLOSED_LIVE.getName(), neededFieldsClosedLive);

        // Get all active and closed-live projects
        Query query = Query.create( false, "Project" );

        Collection<QueryExpression> stateExp = new ArrayList<QueryExpression>();
        stateExp.add( Query.exp( "Active", "=", 
                new Value( ProjectActivity.ACTIVE.getName() ) ) );
        stateExp.add( Query.exp( "Active", "=", 
                new Value( ProjectActivity.CLOSED_LIVE.getName() ) ) );
        // The two state expressions are combined with OR, so projects in either state are fetched.
        query.add( Query.or( stateExp ) );
        
        CollectionDocument projects = application.perform( query );

        // Read once, so every mail of this run uses the same kind of recipient.
        boolean internalMail = false;

        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        if( systemConfig.getTimedActionAsInternalMail() ) {
            internalMail = true;
        }
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        //Check every project document for missing values
        for( Document project : projects ) {
            boolean neededFieldsMissed = false;
            String active = project.stringValue( "Active" );
            // Checking stops at the first unset field; one is enough to trigger the reminder.
            for( String field : neededFields.get( active ) ) {
                // Boolean field
                if( project.getType( field ) == 3 ) {
                    // A boolean field counts as unset unless it is true; a field of any other type
                    // counts as unset only when it is null.
                    if( project.booleanValue( field ) != true ) {
                        neededFieldsMissed = true;
                        break;
                    }
                } else {
                    if( project.getValue( field ).isNull() ) {
                        neededFieldsMissed = true;
                        break;
                    }
                }
            }
            if( neededFieldsMissed ) {
                String lastStateChangeField;
                // ACTIVE projects are measured from LastActivityChangeActive; closed-live projects
                // from LastActivityChangeClosed.
                if( active.equals( ProjectActivity.ACTIVE.getName() ) ) {
                    lastStateChangeField = "LastActivityChangeActive";
                } else {
                    lastStateChangeField = "LastActivityChangeClosed";
                }
                // Projects with no recorded state change date are never reminded.
                if( project.getValue( lastStateChangeField ).isNull() ) {
                    continue;
                } else {
                    DateTime lastChangeActive = project.dateValue( lastStateChangeField );
                    // Days from the last state change to today's date. With repeatDays 5, a change
                    // 10 days ago sends mail and one 12 days ago does not; a change today gives 0
                    // and also sends mail.
                    double days = lastChangeActive.daysUntil ( application.now().dateOnly() );
                    // Remind only on specific days (e.g each 5 days)
                    if ( days % repeatDays == 0) {
                        // Each listed manager gets a separate mail; an empty list produces none.
                        ValueList projectManagersList = project.collectionValue( "ProjectManagers" );
                        Iterator i = projectManagersList.iterator();
                        while( i.hasNext() ) {
                            Value value = (Value)i.next();
                            DocumentLink managerLink = value.documentLinkValue();
                            MailRecipient recipient;
                            // Prepare mail for ProjectManager
                            if( internalMail ) {
                                recipient = new EmployeeInternalMailRecipient( application.getClientId(),
                                        directoryService,
                                        application.getAccessManager(),
                                        managerLink );
                            } else {
                                recipient = new EmployeeExternalMailRecipient( directoryService,
                                        application.getClientId(),
                                        managerLink );
                            }
                            // A subject set on the action takes precedence; otherwise the project
                            // display name is used.
                            String subject = action.getMailSubject() != null ?
                                    action.getMailSubject() :
                                        project.getDisplayName( false );
                            // The body lists every required field for the state, including fields
                            // that are already set, as caption and localized value.
                            String message = project.getDisplayName( false ) + "\n" + "\n";
                            for( String field : neededFields.get( active ) ) {
                                    message += project.getCaption( field ) + ": " + project.getLocalizedValue( field ) + "\n";
                            }
                            mails.add( recipient, 
                                    subject, 
                                    message, 
                                    project.createDocumentLink() );
                        }
                    }
                }
            }
        }    
    }


    /**
     * Does nothing; mails are produced only by the overload that takes an array of recipients.
     */
    public void performAction( Application  application,
                               PlannedAction action,
                               Document source,
                               User recipient,
                               CollectedMails mails ) {
    }
}
