/*
 * Mail recipient backed by an employee entity, built on EntityBasedInternalRecipient. The
 * constructors chain into the four-argument one, which takes client ID, directory service, access
 * manager and entity link in that order. The Document form takes the client ID from the employee,
 * and the Projectile form takes client ID, directory service and access manager from its
 * application and the link from its user.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

public class EmployeeInternalMailRecipient
    extends
        EntityBasedInternalRecipient {

    public EmployeeInternalMailRecipient(
        String clientID,
        DirectoryService directoryService,
        AccessManager accessManager,
        DocumentLink entityLink) {
        super( clientID, directoryService, accessManager, entityLink );
    }
    
    public EmployeeInternalMailRecipient(
        DirectoryService directoryService, AccessManager accessManager, Document employee ) {
        this( employee.getClientId(), directoryService, accessManager, new DocumentLink( employee ) );
    }
    
    public EmployeeInternalMailRecipient( Projectile projectile ) {
        // Everything is pulled from the Projectile's application, so the recipient belongs to that
        // application's client and uses its access manager.
        this( projectile.getApplication().getClientId(), getDirectoryService( projectile ), projectile.getApplication().getAccessManager(), new DocumentLink( projectile.getUser() ) );
    }
    
    private static DirectoryService getDirectoryService( Projectile projectile ) {
        return projectile.getApplication().getComponentOfType( DirectoryService.class );
    }

}
