/*
 * Base for role components that each bind to one user group, named by the subclass. getGroup looks
 * that group up per client through the AccessManager, and getRoleLink wraps the result in a
 * RoleLink.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.persistence.RoleLink;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;

public abstract class AbstractProjectileRole implements ServerComponent {

    private AccessManager accessManager;
    private String groupName;


    protected AbstractProjectileRole( AccessManager accessManager, String groupName ) {
        this.accessManager = accessManager;
        this.groupName = groupName;
    }


    @Override
    public void reload() {
        //  nothing to do here
    }


    public RoleLink getRoleLink( String clientId ) {
        return new RoleLink( getGroup( clientId ) );
    }


    public Group getGroup( String clientId ) {
        Group group = accessManager.getGroupByName( clientId, groupName );
        // A missing group is only logged as a warning and null is returned, so getRoleLink then
        // builds its RoleLink from null.
        if ( group == null ) {
            BsmLogger.logger.warn( "No user group named '" + groupName + "' available. Projectile may work not correctly." );
            return null;
        }
        else {
            return group;
        }
    }

}
