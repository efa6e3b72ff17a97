/*
 * Access rule that grants the configured access byte to the "Employee" document whose "Employee"
 * string equals the current user's "Employee" string, which is read once at construction.
 */
package de.norvovex.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import de.norvovex.projectile.Projectile;

/**
 * Returns access to the employee, if it is the logged in Employee.
 *
 */
public class EmployeeOwner implements AccessRule {

  private static final long serialVersionUID = 1L;

  private String employee;
  private byte access;

  /**
   * Constructor.
   * 
   * @param application
   * @param access
   */
  public EmployeeOwner( Application application, byte access ) {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    // Matching is by this string value rather than by a document link, as the coach and job rules
    // use.
    this.employee = projectile.getUser().stringValue("Employee");
    this.access = access;
  }

  @Override
  public byte evaluate( Document document ) {
    String type = document.getType();
    if( type.equals(	"Employee" ) && J.equal( employee, document.stringValue("Employee") ) ) {
      return access;
    }
    return 0;
  }

}
