/*
 * Role component that resolves the user group named "Employee" for each client.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;

public class EmployeeRole extends AbstractProjectileRole {

    public EmployeeRole( AccessManager accessManager ) {
        super( accessManager, "Employee" );
    }

}
