/*
 * Mail recipient backed by an employee entity. All three constructors reduce their input to a
 * directory service, a client ID and an employee link for EntityBasedExternalRecipient: from
 * explicit values, from an employee Document, or from a Projectile, whose application supplies the
 * directory service and client ID and whose user supplies the link.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;

public class EmployeeExternalMailRecipient
    extends
        EntityBasedExternalRecipient {

    public EmployeeExternalMailRecipient(
        DirectoryService directoryService,
        String clientID,
        DocumentLink entity ) {
        super( directoryService, clientID, entity );
    }
    
    public EmployeeExternalMailRecipient(
        DirectoryService directoryService, Document employee ) {
        super( directoryService, employee.getClientId(), new DocumentLink( employee ) );
    }
    
    public EmployeeExternalMailRecipient( Projectile projectile ) {
        super( getDirectoryService( projectile ), projectile.getApplication().getClientId(), new DocumentLink( projectile.getUser() ) );
    }
    
    /**
     * Static because it runs inside a super(...) argument, before the instance exists.
     */
    private static DirectoryService getDirectoryService( Projectile projectile ) {
        return projectile.getApplication().getComponentOfType( DirectoryService.class );
    }

}
