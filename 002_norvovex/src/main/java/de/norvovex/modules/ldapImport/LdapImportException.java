/*
 * Exception for import failures. Each constructor logs the localized message at error level to
 * LdapImport's logger as soon as the exception is created, even if it is never thrown.
 */
package de.norvovex.modules.ldapImport;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class LdapImportException
        extends
        BaseException {

    public LdapImportException( Throwable rootCause, LocalizedString localizedMessage ) {
        super( rootCause, localizedMessage );
        LdapImport.logger.error( localizedMessage.toString() );

    }

    public LdapImportException( LocalizedString localizedMessage ) {
        super( localizedMessage );
        LdapImport.logger.error( localizedMessage.toString() );
    }
}
