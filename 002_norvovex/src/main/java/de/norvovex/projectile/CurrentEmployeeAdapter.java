/*
 * Application-level component that hands out the current employee by asking the Projectile
 * instance it was built with on every call, without caching.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.ApplicationComponent;

import de.norvovex.pmkernel.Employee;

public class CurrentEmployeeAdapter
    implements
        ApplicationComponent {

    private Projectile projectile;

    public CurrentEmployeeAdapter( Projectile projectile ) {
        this.projectile = projectile;
    }

    public Employee getEmployee() {
        return projectile.getCurrentEmployee();
    }

}
