/*
 * Role component that resolves the user group named "Manager" for each client.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;

public class ManagerRole extends AbstractProjectileRole {

    public ManagerRole( AccessManager accessManager ) {
        super( accessManager, "Manager" );
    }

}
