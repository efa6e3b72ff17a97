/*
 * Grants the given access byte on Project documents for which TeamAssignmentAccessManager reports
 * a team assignment of the user captured at construction; all other types get 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

public class TeamAssignmentAccess implements AccessRule {
    
    private static final long serialVersionUID = 1L;
    private DocumentLink               employee;
    private byte                       access;
    
    
    public TeamAssignmentAccess( Application application, byte _access )
    {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        
        employee = new DocumentLink( projectile.getUser() ).clean();
        
        access = _access;
        
    }
    
    
    
    public byte evaluate( Document document )
    {
        String type = document.getType();
        
        if ( type.equals("Project") )
        {
            // The answer may come from the manager's shared cache, which is keyed by client id and
            // the first key of this employee link.
            if ( TeamAssignmentAccessManager.getInstance().hasAccess( document, employee ) ) {
                return access;
            }
        }
        
        return 0;
    }
    
    

}
