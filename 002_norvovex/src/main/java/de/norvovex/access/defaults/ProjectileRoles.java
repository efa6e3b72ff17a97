/*
 * Package-private string constants holding five role group names, visible only to classes in this
 * package.
 */
package de.norvovex.access.defaults;

public class ProjectileRoles {

    final static String ADMIN_ROLENAME = "Admin";
    final static String EMPLOYEE_ROLENAME = "Employee";
    final static String MANAGER_ROLENAME = "Manager";
    final static String PROJECTMANAGER_ROLENAME = "Projectmanager";
    final static String INVOICE_ROLENAME = "Invoice";

}
