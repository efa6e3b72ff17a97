/*
 * Resolves the time tracker configuration for one user. The user's role config is laid over the
 * client's master "Default" config through TimeTrackerImpl. The result is cached in config, so the
 * role lookup runs at most once per adapter for the user given to the constructor. findRoleConfig
 * also takes any user and returns the bare role config without the master, which
 * ShowMyRoleBasedConfig relies on.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.entity.Entity;

import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.impl.TimeTrackerImpl;

import java.util.Iterator;

public class RoleBasedTTConfigAdapter 
    implements
      TTConfigAdapter,
      ApplicationComponent {
  
  private User user;
  private ProjectileConfigRealm configRealm;
  private TimeTracker config;
  private AccessManager accessManager;
  private Application application;
  
  /**
   * Constructor
   * @param user
   * @param configRealm
   * @param accessManager
   * @param application
   */
  public RoleBasedTTConfigAdapter( User user, ProjectileConfigRealm configRealm, AccessManager accessManager, Application application ) {
    
    this.user = user;
    this.configRealm = configRealm;
    this.accessManager = accessManager;
    this.application = application;
    
  } // Constructor() ..
  
  
  /**
   * Gets the config for this user (master config enhanced by matching role based config).
   */
  public TimeTracker getConfig() {
    
    // A failure in getMasterConfig leaves config null, so the next call tries again.
    if ( config == null ) {
      
      TimeTracker masterConfig = getMasterConfig();
      
      config = findRoleConfig( user );
      // With no matching role config the master is returned unchanged. Otherwise the two are
      // merged into a new TimeTrackerImpl.
      if ( config == null ) config = masterConfig; else config = new TimeTrackerImpl( masterConfig, config );
      
    } // if() ..
    
    return config;
    
  } // getConfig() ..


  // Get master config ..
  public TimeTracker getMasterConfig() {
    // The master is found by the application's client id, not the user's.
    TimeTracker masterConfig = (TimeTracker) configRealm.find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
    if ( masterConfig == null ) {
      throw new RuntimeException( "No default time tracker configuration (config/clients/TimeTracker_Default.xml) found" );
    }
    return masterConfig;
  }
  
  
  /**
   * Finds configuration to be applied for specified user.
   * @param user
   * @return
   */
  public TimeTracker findRoleConfig( User user ) {
    
    TimeTracker roleBasedConfig = null;
    TimeTracker secondBest = null;
    
    String roleName = AccessUtils.getRoleName( accessManager, user );
    // A user with no role name gets null, so getConfig falls back to the master.
    if ( roleName != null ) {
      
      // Find all configs except the master config ..
      Iterator<Entity> i = configRealm.findAll( application, ProjectileConfigRealmType.TIME_TRACKER ).iterator();
      while ( i.hasNext() ) {
        TimeTracker timeTrackerConfig = (TimeTracker) i.next();
        // The master is skipped by name, so it can never be a role match.
        if ( !timeTrackerConfig.getName().equals( "Default" ) ) {
          
          try {
            
            String currentRoleName = null;
            
            // Get role name of role that is attached to this config ..
            DocumentLink roleLink = new DocumentLink( timeTrackerConfig.getRole() );
            // The config's role link is resolved to its first key, which is the group id, and
            // looked up within the user's client.
            int roleId = Value.toInt( Links.getFirstKey( application, roleLink ) );
            Group group = accessManager.getGroupById( user.getClientId(), roleId );
            if ( group != null ) {
              currentRoleName = group.getName();
            }
            
            if ( currentRoleName != null && currentRoleName.equals( roleName ) ) {
              
              // The loop does not stop here, so if several configs name the user's role, the last
              // one iterated wins.
              roleBasedConfig = timeTrackerConfig; // We found a perfect match
              
            } else if ( group != null ) {
              
              // A config whose group merely contains the user is a fallback. Only the first such
              // config is kept.
              if ( secondBest == null && accessManager.hasUser( group, user, true ) ) {
                secondBest = timeTrackerConfig;
              }
              
            }
            
          } catch ( Exception e ) {
            // Any failure while resolving one config, such as an unreadable role link, drops just
            // that config from the search.
            ; // Just go on
          }
          
        } // if() ..
      } // while() ..
      
    } // if() ..
    
    // An exact role-name match beats a group-membership match. With neither, the result is null.
    return roleBasedConfig != null ? roleBasedConfig : secondBest;
    
  } // findRoleConfig() ..
  
}
