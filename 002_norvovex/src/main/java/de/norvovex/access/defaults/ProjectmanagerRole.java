/*
 * Role component that resolves the user group named "Projectmanager" for each client.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;

public class ProjectmanagerRole extends AbstractProjectileRole {

    public ProjectmanagerRole( AccessManager accessManager ) {
        super( accessManager, "Projectmanager" );
    }

}
