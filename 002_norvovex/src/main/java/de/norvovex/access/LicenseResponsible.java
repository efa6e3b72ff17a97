package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Projectile;
import de.norvovex.util.License;

/**
 * This access rule assigns rights to the logged in user, if
 * License.isResponsible states that he is responsible for the document.
 *
 */
public class LicenseResponsible implements AccessRule {

  private static final long serialVersionUID = 1L;

  private Value employee;
  private byte access;

  /**
   * Constructor.
   * 
   * @param application
   * @param access
   */
  public LicenseResponsible( Application application, byte access ) {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    // Wrapped as a Value here, whereas the other rules wrap the user in a DocumentLink.
    this.employee = new Value( projectile.getUser() );
    this.access = access;
  }

  @Override
  public byte evaluate( Document document ) {

    // The decision is left entirely to License.isResponsible.
    if( License.isResponsible( document, employee ) ) {
      return access;
    }

    return 0;
  }

}
