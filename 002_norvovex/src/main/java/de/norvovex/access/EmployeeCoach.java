/*
 * Access rule that grants the configured access byte to "Employee" documents whose "Coach" field
 * links to the user taken at construction; every other document gets 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

/**
 * Returns access to the employee, if its coach is the logged in user.
 *
 */
public class EmployeeCoach implements AccessRule {

  private DocumentLink employee;
  private byte access;

  /**
   * Constructor.
   * 
   * @param application
   * @param access
   */
  public EmployeeCoach( Application application, byte access ) {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    this.employee = new DocumentLink( projectile.getUser() );
    this.access = access;
  }

  @Override
  public byte evaluate( Document document ) {
    String type = document.getType();
    // The checks run left to right and stop at the first false one, so a document without a set
    // Coach value returns 0 before any link is compared.
    if( type.equals(	"Employee" ) && document.hasValue("Coach") && !document.getValue( "Coach" ).isNull() && document.documentLinkValue( "Coach" ).equals( employee ) ) {
      return access;
    }
    return 0;
  }

}
