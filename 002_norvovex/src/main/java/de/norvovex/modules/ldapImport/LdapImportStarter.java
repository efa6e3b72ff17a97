/*
 * User action that runs the full LDAP import through runSaperion on the application's LdapImport
 * module, then shows a localized message that points to the log file, whether the run succeeded or
 * failed.
 */
package de.norvovex.modules.ldapImport;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Starts the <code>LdapImport</code> in the running Projectile Application.
 */
public class LdapImportStarter
        extends GeneralAction {

    public void perform(Object source) {
        LdapImport ldapImport =
                application.getComponentOfType( LdapImport.class );

        String message = null;
        // runSaperion returns only after the whole import finishes. An import already in progress
        // also throws LdapImportException, so the user sees the error message.
        try {
            ldapImport.runSaperion();
            message = "Der LDAP-Import wurde gestartet. Bitte schauen Sie in das Log-File 'ldapimport.log'.";
        }
        catch ( LdapImportException e ) {
            message = "Beim Ausführen des LDAP-Import wurden Fehler gemeldet. Bitte schauen Sie in das Log-File 'ldapimport.log'";
        }

        application.showMessage( new LocalizedString( "LdapImport", message ) );
    }

}
