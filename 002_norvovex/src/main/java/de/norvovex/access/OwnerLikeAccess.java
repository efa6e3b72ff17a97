package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

import java.util.Map;
import java.util.Set;

/**
 * Use this code to generalize the concept of gaining read/write right to an entity because of a field.
 * Define a set with the field names, that signal the employee and his rights to the document.
 * If one of the employees is the user, the user gets the owner access of the document.
 */
public class OwnerLikeAccess implements AccessRule {

  private static final long serialVersionUID = 1L;

  private Map<String, Set<String>> documentEmployeeFields;

  private DocumentLink employee;

  public OwnerLikeAccess( Application application, Map<String, Set<String>> documentEmployeeFields ) {
    this.documentEmployeeFields = documentEmployeeFields;
    Projectile projectile = application.getComponentOfType( Projectile.class );
    this.employee = new DocumentLink( projectile.getUser() );
  }

  @Override
  public byte evaluate( Document document ) {
    String type = document.getType();
    Set<String> employeeFields = null;

    // Types without an entry get no access from this rule.
    if( this.documentEmployeeFields != null && this.documentEmployeeFields.containsKey( type ) ) {
      employeeFields = this.documentEmployeeFields.get( type );
    }

    if( employeeFields != null ) {
      for( String employeeField : employeeFields ) {
        // Grants the document's own owner access rather than a fixed value, so the matching user
        // gains exactly what the owner has.
        if( !document.getValue( employeeField ).isNull() && document.documentLinkValue( employeeField ).equals( employee ) ) {
          return document.getAccessRights().getOwnerAccess();
        }
      }
    }
    return 0;
  }

}
