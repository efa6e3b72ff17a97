/*
 * Sends time-tracking confirmation reminders. It chooses employees either from the stored query
 * named on the planned action, used only if that query is over Employee, or from all active
 * employees. An employee is reminded when TrackingRestriction is present but empty, or is earlier
 * than the last day of the previous month. For each reminded employee it queues mails to the
 * employee and to the unit managers of the employee's units, internally and/or externally as the
 * system config says. Subject and text come from the planned action, and mails are only added to
 * the given CollectedMails, not sent here.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;
import java.util.Calendar;

/**
 * achtet auf den Eintrag TrackingRestriction im Employee-Objekt
 * <p>&nbsp;</p>
 * Ziel dieses Plug-ins ist eine Gruppenreminder zu senden, an
 * <ul>
 * <li>die eigetragenen UnitManager</li>
 * <li>die Mitarbeiter, deren TrackingRestriction leer ist oder vor dem Ende des Vormonats liegt</li>
 * </ul>
 * <p>&nbsp;</p>
 */
public class Plugin_ReminderTimetrackingConfirmation extends AbstractPlugin {

    public Plugin_ReminderTimetrackingConfirmation( TimedActionPlugins timedActions ) {
        // The recipients array later handed to performAction is never read; every recipient is
        // taken from employee and unit documents instead.
        super( timedActions, "Reminder TimetrackingConfirmation", NO_RECIPIENTS );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {
        // Both flags are read once and applied to every employee and manager; if both are true
        // each person gets two mails, one internal and one external.
        SystemConfig systemConfig = application.getComponentOfType( SystemConfig.class );
        boolean internalMail = systemConfig.getTimedActionAsInternalMail();
        boolean externalMail = systemConfig.getTimedActionAsEmail();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

        // When a query name is set it replaces the default query for active employees.
        String queryName = action.getProfiquery();
        // Starts empty, so if parsing fails or the named query is not over Employee, the loop
        // below runs zero times and no reminder is queued.
        CollectionDocument employees = new CollectionDocument( application, false );
        if( queryName != null ) {
            try {
                String idql = QueryManager.getIdqlQuery( application, queryName );
                Query query = QueryManager.parse( idql, Server.getServer(), false );
                if( query.getType().equals( "Employee" ) ) {
                    employees = application.performQuery( query );
                }
            } catch (ParseException ex) {
                // A parse error is only logged; the action then finishes without reminders.
                application.log( ex );
            }

        } else {
            Query query = Query.create( false, "Employee" );
            query.add( Query.exp( "Active", "=", new Value( true ) ) );
            SQLDatastore.earlyLoad( query, "Active" );
            employees = application.performQuery( query );
        }
        // Feld 5 = Tag im Monat: letzter Tag des Vormonats
        DateTime endOfPreviousMonth = new DateTime();
        // Example: run on 15 March, setting the day to 1 gives 1 March and subtracting one day
        // gives 28 or 29 February, so Calendar handles month lengths and leap years.
        endOfPreviousMonth.set( Calendar.DAY_OF_MONTH, 1 );
        endOfPreviousMonth.add( Calendar.DAY_OF_MONTH, -1 );
        endOfPreviousMonth.setMidnight( false );

        for( Document employee : employees ) {

            boolean remindEmployee = false;
            // If the employee has no TrackingRestriction field at all, neither branch matches and
            // no reminder is sent.
            if( employee.hasValue( "TrackingRestriction" ) && J.isNull( employee.getValue( "TrackingRestriction" ) ) ) {
                // Mitarbeiter darf aktuell Leistungserfassung bestätigen
                remindEmployee = true;
            } else if( employee.hasValue( "TrackingRestriction" ) && J.notNull( employee.getValue( "TrackingRestriction" ) ) ) {
                // Mitarbeiter hat Settings für die Bestätigungen
                DateTime trackingRestrictionDate = employee.dateValue( "TrackingRestriction" );
                // Only a result of -1 counts, so a restriction date that compares equal to the
                // cutoff sends no reminder.
                if( trackingRestrictionDate.compare( endOfPreviousMonth ) == -1 ) { // TrackingRestrictionDate liegt vor dem Ende des Vormonats
                    remindEmployee = true;
                }
            }
            if( remindEmployee == true ) {
                // Empty defaults let a mail still be queued when the action has no subject or
                // message.
                String mailSubject = "";
                String mailText = "";

                // Missing names become empty strings, so the placeholders are removed rather than
                // left in the text.
                String firstName = "", surName = "";
                if( employee.hasValue( "FirstName" ) && J.notNull( employee.getValue( "FirstName" ) ) ) {
                    firstName = employee.stringValue( "FirstName" );
                }
                if( employee.hasValue( "Name" ) && J.notNull( employee.getValue( "Name" ) ) ) {
                    surName = employee.stringValue( "Name" );
                }
                if( action.getMailSubject() != null ) {
                    mailSubject = action.getMailSubject();
                }
                if( action.getMailMessage() != null ) {
                    mailText = action.getMailMessage();
                    // Placeholders are only replaced in the message text, never in the subject.
                    mailText = mailText.replace( "${Vorname}", firstName );
                    mailText = mailText.replace( "${Nachname}", surName );
                }
                if( internalMail == true ) {
                    // The internal mail goes out whether or not the employee has an Email value.
                    MailRecipient recipient = new EmployeeInternalMailRecipient( application.getClientId(), directoryService, application.getAccessManager(), employee.createDocumentLink() );
                    mails.add( recipient, mailSubject, "", mailText );
                }
                // External mail is only queued when the employee has an Email value.
                if( externalMail == true && J.notNull( employee.getValue( "Email" ) ) ) {
                    MailRecipient recipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), employee.createDocumentLink() );
                    mails.add( recipient, mailSubject, "", mailText );

                }
                // Managers are only reached for reminded employees and receive the same text with
                // that employee's names, so a manager of several reminded employees gets one mail
                // per employee.
                if( employee.hasValue( "Unit" ) && J.notNull( employee.getValue( "Unit" ) ) ) {
                    // Built fresh for each employee from the UnitManagers of all of that
                    // employee's units.
                    ValueList unitMangers = new ValueListImpl();
                    ValueList units = employee.collectionValue( "Unit" );
                    for( Value unit : units ) {
                        try {
                            Document unitDoc = application.load( unit.documentLinkValue() );
                            if( unitDoc.hasValue( "UnitManagers" ) && J.notNull( unitDoc.getValue( "UnitManagers" ) ) ) {
                                unitMangers.add( unitDoc.collectionValue( "UnitManagers" ), false, ( byte ) 1 );
                            }
                        } catch (DataNotFoundException e) {
                            // A unit that cannot be loaded is logged and the remaining units are
                            // still processed.
                            application.log( e );
                        }
                    }
                    for( Value unitManager : unitMangers ) {
                        // Document links are compared as strings, so an employee who manages their
                        // own unit does not get a second copy as manager.
                        if( !( employee.createDocumentLink().toString().equals( unitManager.documentLinkValue().toString() ) ) ) { // Mitarbeiter ist nicht der eigene UnitManager
                            if( internalMail == true ) {
                                MailRecipient recipient = new EmployeeInternalMailRecipient( application.getClientId(), directoryService, application.getAccessManager(), unitManager.documentLinkValue() );
                                mails.add( recipient, mailSubject, "", mailText );
                            }
                            if( externalMail == true ) {
                                try {

                                    // The manager document is only loaded for external mail, to
                                    // check its Email value; internal mail needs no load.
                                    Document unitManagerDoc = application.load( unitManager.documentLinkValue() );
                                    if( J.notNull( unitManagerDoc.getValue( "Email" ) ) ) {
                                        MailRecipient recipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), unitManager.documentLinkValue() );
                                        mails.add( recipient, mailSubject, "", mailText );
                                    }

                                } catch (DataNotFoundException e) {
                                    // A manager that cannot be loaded is logged and the loop goes
                                    // on with the next one.
                                    application.log( e );
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * This overload has an empty body, so calls made through it do nothing.
     */
    public void performAction( Application application, PlannedAction classDefinition, Document source, User recipient, CollectedMails mails ) {
    }


}
