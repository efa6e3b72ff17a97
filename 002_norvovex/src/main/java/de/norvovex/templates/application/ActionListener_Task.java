/*
 * Reacts to task document events by filling in defaults and sending internal mail about assignment
 * and status changes. Recipients come from three helpers: getEntitled and getTester use the task's
 * own employee lists and fall back to the lists on its linked modules, while getInfo always
 * gathers the modules' note readers. Before an update, a reloaded copy supplies the old state, and
 * getNew compares old and new lists so only added or removed people are mailed. Commands of the
 * form "Set...Note_<id>" reload the task, flip the Completed or Tested flag with the note id, save
 * it and then notify.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Task
    implements ExtendedActionListener {

    public ActionListener_Task() {
        super();
    }

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {

            // The event source must be a Document; any other source fails the cast with a
            // ClassCastException.
            final Document   job         = (Document)e.getSource();
            final Application application = job.getApplication();

            if( e.getActionCommand().equals( "AfterInsert" ) ) {

                sendMail( job,
                          getEntitled( job ),
                          new LocalizedString( "BugBook", "Ein neues Ticket wurde für Sie angelegt: $0", job.stringValue( "Name" ) ) );

                sendMail( job,
                          getInfo( job ),
                          new LocalizedString( "BugBook", "Ein neues Ticket ist angelegt worden: $0", job.stringValue( "Name" ) ) );

            }
            else if( e.getActionCommand().equals( "AfterCreate" ) ) {

                // On creation, FoundBy links to the user held by the Projectile component, and
                // TaskDate is set to the application's current time.
                job.setValue( "FoundBy", new DocumentLink( application.getComponentOfType( Projectile.class ).getUser() ) );
                job.setValue( "TaskDate", application.now() );

            }
            else if( !e.getActionCommand().equals( "BeforeDelete" ) &&
                     e.getActionCommand().equals( "BeforeUpdate" ) ) {

                // Only BeforeUpdate reaches this branch, since the first test is implied by the
                // second. orig is built from job and reloaded, serving as the state before the
                // pending edits, while job still carries them.
                final Document orig = new Document( job, true, false );
                orig.reload();

                // While the task is not completed, changes to the processing assignment are
                // mailed. Once it is completed but untested, changes to the testers are mailed
                // instead. When both flags are set, nothing is sent.
                if( job.booleanValue( "Completed" ) == false ) {

                    final ValueList entitledBefore = getEntitled( orig );
                    final ValueList entitledAfter  = getEntitled( job );

                    // getNew(before, after) yields people found only in the new list, and swapping
                    // the arguments yields those dropped. Example: before {A, B} and after {B, C}
                    // notify C of the assignment and A of the removal.
                    sendMail( job,
                              getNew( entitledBefore, entitledAfter, application ),
                              new LocalizedString( "BugBook", "Sie wurden zur Bearbeitung eines Tickets zugeteilt: $0", job.stringValue( "Name" ) ) );

                    sendMail( job,
                              getNew( entitledAfter, entitledBefore, application ),
                              new LocalizedString( "BugBook", "Sie sollen ein Ticket nicht mehr bearbeiten: $0", job.stringValue( "Name" ) ) );

                }
                else if( job.booleanValue( "Tested" ) == false ) {

                    final ValueList testerBefore = getTester( orig );
                    final ValueList testerAfter  = getTester( job );

                    sendMail( job,
                              getNew( testerBefore, testerAfter, application ),
                              new LocalizedString( "BugBook", "Sie wurden zum Testen eines Tickets zugeteilt: $0", job.stringValue( "Name" ) ) );

                    sendMail( job,
                              getNew( testerAfter, testerBefore, application ),
                              new LocalizedString( "BugBook", "Sie sollen ein Ticket nicht mehr testen: $0", job.stringValue( "Name" ) ) );

                }

            }
            else if( !e.getActionCommand().equals( "AfterDelete" ) ) {

                // Reached by every command other than AfterInsert, AfterCreate, BeforeUpdate and
                // AfterDelete. BeforeDelete also lands here and matches none of the tests below,
                // so it has no effect.
                if( e.getActionCommand().equals( "ValidityChecking" ) ) {
                    valid( job );
                }
                else if( e.getActionCommand().equals( "AcceptChange" ) ) {
                    acceptChange( job );
                }
                else if( e.getActionCommand().startsWith( "SetCompletedNote_" ) ) {

                    // Reloading discards unsaved edits, so the guard checks the stored flag. If
                    // the task is already completed the command does nothing, so repeating it
                    // sends no second round of mail.
                    job.reload();

                    if( job.booleanValue( "Completed" ) == false ) {

                        // The note id is the text after the 17-character prefix
                        // "SetCompletedNote_", so "SetCompletedNote_42" gives 42. A non-numeric
                        // suffix throws NumberFormatException before anything is changed.
                        final int noteID = new Integer( e.getActionCommand().substring( 17 ) );

                        job.setValue( "Completed",     true );
                        job.setValue( "CompletedNote", noteID );
                        // Saving happens before any mail, so a failed save throws and no
                        // notification goes out for a change that was not stored.
                        job.save( true );

                        sendMail( job,
                                  getInfo( job ),
                                  new LocalizedString( "BugBook", "Ein Ticket wurde fertiggestellt: $0", job.stringValue( "Name" ) ) );

                        sendMail( job,
                                  getTester( job ),
                                  new LocalizedString( "BugBook", "Ein Ticket ist zum Testen freigegeben: $0", job.stringValue( "Name" ) ) );

                    }

                }
                else if( e.getActionCommand().startsWith( "SetUncompletedNote_" ) ) {

                    job.reload();

                    // Only a completed task can be reopened. The note id is still written to
                    // CompletedNote, this time recording the reopening.
                    if( job.booleanValue( "Completed" ) ) {

                        // Skips the 19 characters of "SetUncompletedNote_" to reach the note id.
                        final int noteID = new Integer( e.getActionCommand().substring( 19 ) );

                        job.setValue( "Completed",     false );
                        job.setValue( "CompletedNote", noteID );
                        job.save( true );

                        sendMail( job,
                                  getEntitled( job ),
                                  new LocalizedString( "BugBook", "Bei einem Ticket wurde die Fertigstellung zurückgenommen: $0", job.stringValue( "Name" ) ) );

                        sendMail( job,
                                  getInfo( job ),
                                  new LocalizedString( "BugBook", "Bei einem Ticket wurde die Fertigstellung zurückgenommen: $0", job.stringValue( "Name" ) ) );

                        sendMail( job,
                                  getTester( job ),
                                  new LocalizedString( "BugBook", "Bei einem Ticket welches Sie testen sollten, wurde die Fertigstellung zurückgenommen: $0", job.stringValue( "Name" ) ) );

                    }

                }
                else if( e.getActionCommand().startsWith( "SetTestedNote_" ) ) {

                    job.reload();

                    if( job.booleanValue( "Tested" ) == false ) {

                        // Skips the 14 characters of "SetTestedNote_". Testers are not mailed on
                        // this transition; only the modules' note readers are.
                        final int noteID = new Integer( e.getActionCommand().substring( 14 ) );

                        job.setValue( "Tested",     true );
                        job.setValue( "TestedNote", noteID );
                        job.save( true );

                        sendMail( job,
                                  getInfo( job ),
                                  new LocalizedString( "BugBook", "Ein Ticket wurde als getestet gemeldet: $0", job.stringValue( "Name" ) ) );

                    }

                }
                else if( e.getActionCommand().startsWith( "SetUntestedNote_" ) ) {

                    job.reload();

                    if( job.booleanValue( "Tested" ) ) {

                        // Skips the 16 characters of "SetUntestedNote_" to reach the note id.
                        final int noteID = new Integer( e.getActionCommand().substring( 16 ) );

                        job.setValue( "Tested",     false );
                        job.setValue( "TestedNote", noteID );
                        job.save( true );

                        sendMail( job,
                                  getInfo( job ),
                                  new LocalizedString( "BugBook", "Bei einem Ticket wurde der \"Getestet\"-Status zurückgenommen: $0", job.stringValue( "Name" ) ) );

                        sendMail( job,
                                  getTester( job ),
                                  new LocalizedString( "BugBook", "Ein Ticket muß nochmals getestet werden: $0", job.stringValue( "Name" ) ) );

                    }
                }

            }
        }

    /**
     * Returns the entries of after that before does not contain, in after's order, matched by
     * ValueList.contains. An entry repeated in after is added each time, and an empty after gives
     * an empty list.
     */
    private ValueList getNew( ValueList before, ValueList after, Application application ){

        final ValueList result = new ValueListImpl( application );

        for( int i = 0; i < after.size(); i++ ) {

            if( before.contains( after.get( i ) ) == false ) {
                result.add( after.get( i ) );
            }

        }

        return result;
    }

    /**
     * Uses the task's EmployeesEntitled list as is when it has entries; only an empty list
     * triggers the merge of EntitledEmployees from every linked module. An AccessException yields
     * an empty list, so callers send no mail instead of failing, while a DatastoreException still
     * propagates.
     */
    private ValueList getEntitled( Document job )
    throws DatastoreException {

        final Application application = job.getApplication();

        try {

            ValueList users = job.collectionValue( "EmployeesEntitled" );

            if( users.size() == 0 ) {

                users = new ValueListImpl( application );
                final ValueList modules = job.collectionValue( "Modules" );

                for( int i = 0; i < modules.size(); i++ ) {

                    final DocumentLink moduleLink = modules.get( i ).documentLinkValue();
                    // The link's access control is set to false before the module is fetched
                    // through it.
                    moduleLink.setAccessControl( false );

                    final Document module = application.getDocument( moduleLink );

                    users.add( module.collectionValue( "EntitledEmployees" ), true, (byte) 1 );
                }
            }

            return users;

        }
        catch( final AccessException ex ) {
            return new ValueListImpl( application );
        }

    }


    /**
     * Same fallback as getEntitled, using EmployeesEntitledTest on the task and EmployeesForTest
     * on each module.
     */
    private ValueList getTester( Document job )
    throws DatastoreException {

        final Application application = job.getApplication();

        try {

            ValueList users = job.collectionValue( "EmployeesEntitledTest" );


            if( users.size() == 0 ) {

                users = new ValueListImpl( application );
                final ValueList modules = job.collectionValue( "Modules" );

                for( int i = 0; i < modules.size(); i++ ) {

                    final DocumentLink moduleLink = modules.get( i ).documentLinkValue();
                    moduleLink.setAccessControl( false );

                    final Document module = application.getDocument( moduleLink );
                    users.add( module.collectionValue( "EmployeesForTest" ), true, (byte) 1 );
                }
            }

            return users;

        }
        catch( final AccessException ex ) {

            return new ValueListImpl( application );
        }

    }

    /**
     * Unlike the other two helpers, there is no task-level list. The result is always the merged
     * EmployeesReadNotes of all linked modules, and it is empty when the task has no modules or
     * access is denied.
     */
    private ValueList getInfo( Document job )
    throws DatastoreException {

        final Application application = job.getApplication();

        try {

            final ValueList users = new ValueListImpl( application );
            final ValueList modules = job.collectionValue( "Modules" );

            for( int i = 0; i < modules.size(); i++ ) {

                final DocumentLink moduleLink = modules.get( i ).documentLinkValue();
                moduleLink.setAccessControl( false );

                final Document module = application.getDocument( moduleLink );

                users.add( module.collectionValue( "EmployeesReadNotes" ), true, (byte) 1 );
            }

            return users;

        }
        catch( final AccessException ex ) {

            return new ValueListImpl( application );
        }

    }

    /**
     * Addresses one internal mail to every user in the list and references the job. The job's
     * display name becomes the subject, and the message, localized for the application, becomes
     * the text. With an empty list nothing is addressed or sent.
     */
    private void sendMail( Document job, ValueList users, LocalizedString message ) {

        final Application       application = job.getApplication();
        final PersistentMail    mail        = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );

        if( users.size() > 0 ) {

            final DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

            for( int i = 0; i < users.size(); i++ ) {

                mail.addRecipient( new EntityBasedInternalRecipient( application.getClientId(),
                                                                     directoryService,
                                                                     application.getAccessManager(),
                                                                     users.get( i ).documentLinkValue() ) );

            }

            mail.addReference( new DocumentLink( job ) );
            mail.setSubject( job.getDisplayName() );
            mail.setText( message.toString( application ) );

            final MemoryLog log = new MemoryLog( application );
            // Send errors are collected in the memory log and written to the application log
            // rather than thrown from here.
            BsmMailer.getInstance().send( mail, log );

            if( log.hasErrors() ) {
                application.log( log.toString( application ) );
            }

        }
    }

    /**
     * Merges the framework validator's result with whatever validity the document holds after
     * acceptChange runs. Returns false and stores the merged validity when either is non-null.
     */
    protected boolean valid( Document document ) {

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity   = validator.validate( document );

        acceptChange( document );

        if( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;

    }

    protected boolean acceptChange( Document document ) {

        final DocumentValidity validity = null;

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;
    }


}
