/*
 * The constructor does all the work. It makes a new time tracker config document, seeds it from
 * the master "Default" config and opens it for editing.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.document.Document;

/**
 * Creates a new role based time tracker configuration
 * 
 */
public class CreateRoleBasedConfig
    implements
      ApplicationComponent,
      InstantiatingComponent {

  /**Constructor
   * @param application
   * @param clientsDatastore
   */
  public CreateRoleBasedConfig( WebBasedApplication application, ClientsDatastore clientsDatastore ) {
    
    Document master = clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
    Document child = application.create( "Clients", "TimeTracker" );

    // Only fields present in both documents are copied, by name. Fields the master lacks keep the
    // values given by create.
    for ( int i = 0; i < child.size(); i++) {
      String name = child.getName( i );
      if ( master.hasValue( name ) ) {
        child.setValue( name, master.getValue( name ) );
      }
    }
    
    // The name copied from the master is cleared and left for the user to enter. Elsewhere the
    // name "Default" is what marks the master config.
    child.setValue( "Name", "" );
    
    try {
      application.show( child );
    } catch ( ApplicationException ex ) {
      application.show( ex );
    }
    
  }
  
}
