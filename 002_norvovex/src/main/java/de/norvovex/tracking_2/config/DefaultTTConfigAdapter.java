package de.norvovex.tracking_2.config;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

import de.norvovex.projectile.ProjectileConfigRealm;

/**
 * Default time tracker config adapter for "normal" use in the time tracker
 * 
 */
public class DefaultTTConfigAdapter extends RoleBasedTTConfigAdapter {

  /**
   * Constructor
   * 
   * @param user
   * @param configRealm
   * @param accessManager
   * @param application
   */
  public DefaultTTConfigAdapter( User user, ProjectileConfigRealm configRealm, AccessManager accessManager, Application application ) {

    // Adds nothing to the role based lookup; it exists as a separate type for normal time tracker
    // use.
    super( user, configRealm, accessManager, application );
    
  }
  
}
