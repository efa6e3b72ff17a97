/*
 * Role component that resolves the user group named "Admin" for each client.
 */
package de.norvovex.access.defaults;

import com.cyteto.v20.access.AccessManager;

public class InvoiceRole extends AbstractProjectileRole {

    public InvoiceRole( AccessManager accessManager ) {
        super( accessManager, "Admin" );
    }

}
