/*
 * The constructor queries every TimeTracker config document except the one named "Default" and
 * displays the result as a list.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;

/**
 * Lists all role based time tracker configurations
 * 
 */
public class ShowRoleBasedConfigs
    implements
      ApplicationComponent,
      InstantiatingComponent {
  
  public ShowRoleBasedConfigs( WebBasedApplication application, ClientsDatastore clientsDatastore ) {
    
    Query query = Query.create( false, "TimeTracker" );
    query.add( Query.exp( "Name", "!=", new Value( "Default" ) ) );
    
    try {
      // An ApplicationException from the query or the display is shown to the user instead of
      // being thrown.
      application.show( clientsDatastore.query( query ) );
    } catch ( ApplicationException ex ) {
      application.show( ex );
    }
    
  } // Constructor() ..
  
}
