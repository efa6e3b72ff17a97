/*
 * Access rule that grants the configured access byte on a "Contract" document when the current
 * user is listed in the "ProjectManagers" of the project that its "Project" field links to. The
 * user is resolved through the document's application on each evaluation, not at construction.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

/**
 * Grants access to a document of type "Contract" to the project managers
 * of the project linked in the contract.
 */
public class ProjectManagerAccessContract implements AccessRule {

  private byte access;

  public ProjectManagerAccessContract( byte access ) {
    this.access = access;
  }

  @Override
  public byte evaluate( Document document ) {
    if( document.getType().equals( "Contract" ) ) {
      Application application = document.getApplication();
      Projectile projectile = ProjectileImpl.getInstance( application );
      // Wrapped in a Value so it can be compared with entries of the ProjectManagers collection.
      Value currentUser = new Value( projectile.getUser() );
      if( document.hasValue( "Project" ) && !document.getValue( "Project" ).isNull() ) {
        Document project = null;
        try {
          // If following the link fails, a missing project is logged and a denied one is ignored;
          // in both cases project stays null and 0 is returned.
          project = document.followLink( "Project", false );
        } catch( DataNotFoundException e ) {
          application.log( e );
        } catch( AccessException ex ) {
          // Access denied
        }
        if( project != null ) {
          if( project.collectionValue( "ProjectManagers" ).contains( currentUser ) ) {
            return access;
          }
        }
      }
    }
    return 0;
  }

}
