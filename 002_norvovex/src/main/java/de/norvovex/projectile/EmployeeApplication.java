/*
 * User-scoped application built either from a User directly or from an employee link, which is
 * resolved to a User through the application's DirectoryService for the given client ID. The
 * two-argument form uses the application's own client ID. When no user is found, a
 * DataNotFoundException is thrown before any instance exists.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

public class EmployeeApplication
    extends
        UserApplication {

    public EmployeeApplication( User user ) {
        super( user );
    }
    
    public EmployeeApplication( Application application, String clientID, DocumentLink employee ) throws DataNotFoundException {
        super( getUser( application, clientID, employee ) );
        
    }
    
    public EmployeeApplication( Application application, DocumentLink employee ) throws DataNotFoundException {
        this( application, application.getClientId(), employee );
        
    }
    
    /**
     * Static because it runs inside the super(...) argument, before the object is constructed.
     */
    private static User getUser( Application application, String clientID, DocumentLink employee ) throws DataNotFoundException {
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        User user = directoryService.getUser( clientID, employee );
        if ( user == null ) {
            // The message includes the employee's caption, so a failed lookup shows which employee
            // had no user.
            throw new DataNotFoundException( employee, new LocalizedString( "Error", "Cannot find user for employee '"
                                                        + application.getCaption( clientID, employee, false ) + "'" ) );

        }
        return user;

    }

}
