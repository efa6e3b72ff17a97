/*
 * Displays the master "Default" time tracker config. Any exception while loading or showing it is
 * displayed to the user.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.config.ClientsDatastore;

/**
 * Shows default time tracker configuration
 * 
 */
public class ShowStandardConfig
    implements
      ApplicationComponent,
      InstantiatingComponent {
  
  /**Constructor
   * @param application
   * @param clientsDatastore
   */
  public ShowStandardConfig( Application application, ClientsDatastore clientsDatastore ) {
    
    try {
      application.show( clientsDatastore.getConfigDocument( "TimeTracker", "Default" ) );
    } catch ( Exception ex ) {
      application.show( ex );
    }
    
  }
  
}
