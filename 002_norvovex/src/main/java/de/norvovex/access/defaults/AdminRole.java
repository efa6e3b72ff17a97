/*
 * Role component that resolves the user group named "Admin" for each client.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;

public class AdminRole extends AbstractProjectileRole {

    public AdminRole( AccessManager accessManager ) {
        super( accessManager, "Admin" );
    }

}
