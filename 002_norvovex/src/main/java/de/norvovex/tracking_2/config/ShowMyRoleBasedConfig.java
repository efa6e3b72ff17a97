/*
 * The constructor shows the current user's role-based config on its own, without merging in the
 * master. If no config matches, it shows a localized message naming the role.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectile.TimeTracker;

/**
 * Shows config of the time tracker that is matching currently logged on user.
 * 
 */
public class ShowMyRoleBasedConfig
    implements
      ApplicationComponent,
      InstantiatingComponent {
  
  /**Constructor
   * @param application
   * @param accessManager
   * @param configAdapter
   */
  public ShowMyRoleBasedConfig( WebBasedApplication application, AccessManager accessManager, RoleBasedTTConfigAdapter configAdapter ) {
    
    User user = application.getUser();
    // findRoleConfig is used rather than getConfig so that the bare role config is shown, not the
    // merged view.
    TimeTracker myConfig = configAdapter.findRoleConfig( user );
    
    if ( myConfig == null ) {
      // The role name fills $0. The "" + prefix turns a null role name into the text "null"
      // instead of failing.
      application.showMessage( new LocalizedString( "TimeTracker", "No role based configuration available for role '$0'", "" + AccessUtils.getRoleName( accessManager, user ) ) );
    } else {
      application.show( myConfig.createView( application ) );
    }
    
  } // Constructor() ..
  
}
