/*
 * Builds and shows, as soon as it is constructed, a dialog for choosing an employee, then a second
 * dialog that proposes or asks for a new password, and finally sets that password. One anonymous
 * listener handles both steps. On "OK" from the employee dialog it looks up the employee's user
 * and password configuration and opens the password dialog on the same view. On "PW_OK" it hands
 * over to newPassword, and any other command closes the view. The employee link stays in the
 * view's document between the two steps, which is how newPassword finds the employee again.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.HtmlUtils;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileDirectoryService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Set a new password for a user.
 *
 * Shows a dialog that asks for an employee, proposes a new password
 * and shows it to the user of this dialog. The password is then set
 * for the selected employee.
 */
public class ShowPasswordDialog
        implements ApplicationComponent, InstantiatingComponent {


    /**
     * All work happens in the constructor: it builds the dialog's data, wires the listener and
     * shows the dialog, so creating an instance is what opens the dialog.
     */
    public ShowPasswordDialog( Application application ) {

        // The form data holds a single "Employee" value whose "Query" property names the employee
        // query to pick from; the listener later reads it as a document link.
        Document dialogData = new Document( application );
        dialogData.addValue( "Employee", ( byte )8 );
        dialogData.setProperty( "Employee", "Query", new Value( "Employees" ) );

        LocalizedString employeePrompt = Phrase.pleaseEnter( Loc.name( "an Employee" ) );

        SimpleInputDialog dialog = new SimpleInputDialog(
                employeePrompt.toString( application ),
                dialogData,
                new ExtendedActionListener( ) {
                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // The view and application are taken from the event, not from the
                        // constructor parameter, so the listener works with whichever view fired
                        // it.
                        View view = ( View )e.getSource( );
                        Document data = view.getDocument( );
                        Application application = data.getApplication( );

                        if ( e.getActionCommand( ).equals( "OK" )) {
                            try {
                                // A failure here or in the lookups below ends in one of the catch
                                // blocks, which only log, so the employee dialog stays open and no
                                // password dialog appears.
                                Document employee =
                                        application.getDocument( data.documentLinkValue( "Employee" ));

                                PasswordManager passwordManager =
                                        application.getComponentOfType(
                                                PasswordManager.class );
                                User user = ProjectileDirectoryService.getUserIdForEmployee( employee );
                                // The configuration is per user, so the rules shown and whether a
                                // random proposal is made depend on the selected employee.
                                PasswordManagerConfig config =
                                        passwordManager.getConfig( user );
                                LocalizedString passwordPrompt =
                                        Phrase.pleaseEnter( Loc.name( "a Password" ));
                                String message = passwordPrompt.toString( application );
                                // Stays empty unless a random password is generated; this value is
                                // also what the password dialog starts with.
                                String newPassword = "";
                                if ( config.getNewRandomPassword( )) {
                                    newPassword = passwordManager.newRandomPassword( config );
                                    // The proposal goes through HtmlUtils.filterHtml only for the
                                    // message text, while the raw value is what goes into the
                                    // dialog.
                                    message =
                                            application.getCaption( "Document", "Proposal" ) + ": "
                                                    + HtmlUtils.filterHtml( newPassword ) + "\n\n";

                                }
                                if ( config.getCheckPasswordQuality( )) {
                                    // With quality checks on, this replaces any earlier message
                                    // with the proposal line followed by the six minimums from the
                                    // config, one per line, so the user sees the rules the new
                                    // password must meet.
                                    message =
                                            application.getCaption( "Document", "Proposal" ) + ": "
                                                    + HtmlUtils.filterHtml( newPassword ) + "\n\n"
                                                    + application.getCaption( "Document", "PWMinLength" ) + ": "
                                                    + config.getPWMinLength( ) + "\n"
                                                    + application.getCaption( "Document", "PWMinDigits" ) + ": "
                                                    + config.getPWMinDigits( ) + "\n"
                                                    + application.getCaption( "Document", "PWMinSpace" ) + ": "
                                                    + config.getPWMinSpace( ) + "\n"
                                                    + application.getCaption( "Document", "PWMinSpecialChar" ) + ": "
                                                    + config.getPWMinSpecialChar( ) + "\n"
                                                    + application.getCaption( "Document", "PWMinLowerCase" ) + ": "
                                                    + config.getPWMinLowerCase( ) + "\n"
                                                    + application.getCaption( "Document", "PWMinUpperCase" ) + ": "
                                                    + config.getPWMinUpperCase( );
                                }
                                // The dialog carries the password as its value and the command
                                // "actionEvent:PW_OK", which comes back to this listener through
                                // the "PW_OK" branch below.
                                view.showDialog( new ViewDialog(
                                        message, "actionEvent:PW_OK", new Value( newPassword ), true ));
                            }
                            catch ( AccessException ex ) {
                                application.log( ex );
                            }
                            catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                        }
                        else if ( e.getActionCommand( ).equals( "PW_OK" )) {
                            // Confirming the password dialog sets the password; a failure is
                            // logged and the view stays open.
                            try {
                                newPassword( e, view );
                            }
                            catch ( ApplicationException ex ) {
                                application.log( ex );
                            }
                        }
                        else {
                            // Any other command closes the view without changing a password.
                            application.close( view );
                        }
                    }
                },
                "selectEmployee" );
        application.show( dialog );
    }


    /**
     * Called when a new password should be assigned to an employee.
     * This is used to confirm the action after a password has been
     * proposed and displayed.
     */
    public void newPassword( ActionEvent actionEvent, View view )
            throws ApplicationException {
        // The employee is read back from the view's document, where the first dialog stored it,
        // and the password comes from the dialog value rather than from the earlier proposal
        // variable.
        Application application = view.getApplication( );
        Document dialog = view.getDocument( );
        Document employee = null;
        // A missing value or a null link leaves employee null, so nothing happens and the view
        // stays open; failures while following the link are only logged, with the same result.
        if ( dialog.hasValue( "Employee" ) && !dialog.getValue( "Employee" ).isNull( )) {
            try {
                employee = dialog.followLink( "Employee" );
            }
            catch ( AccessException ex ) {
                application.log( ex );
            }
            catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }
        if ( employee != null ) {
            // This list is handed to setPassword to collect quality problems, and a false result
            // from setPassword leads to showing them.
            List<PasswordQuality> passwordProblems = new ArrayList<>( );
            if ( !application.getComponentOfType( Projectile.class )
                    .setPassword(
                            employee.stringValue( "Employee" ),
                            view.getDialogValue( ).stringValue( ),
                            passwordProblems )) {
                // The problems are turned into a log using the employee's password configuration,
                // so the messages match the rules that apply to that user.
                PasswordManager passwordManager =
                        application.getComponentOfType(
                                PasswordManager.class );
                User user = ProjectileDirectoryService.getUserIdForEmployee( employee );
                view.showLog(
                        ( MemoryLog )PasswordUtils.createLog(
                                passwordProblems, passwordManager.getConfig( user ), application ),
                        true,
                        true );
            }
            // The view closes only when no problem was recorded, so a rejected password keeps the
            // dialog open.
            if (passwordProblems.isEmpty( )) {
                application.close( view );
            }
        }
    }
}
