/*
 * Registry of ProjectileClientData keyed by client id. get creates an entry on the first request,
 * so each id maps to one instance until reload clears the map; after that, all per-client caches
 * are rebuilt on demand.
 */
package de.norvovex.multiclient;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.HashMap;
import java.util.Map;

//======================================================================
//== Clientdata
//======================================================================
public class ProjectileClients
implements ServerComponent {

  /** Keys are the clientIds */
  private Map<String, ProjectileClientData> clients = new HashMap<String, ProjectileClientData> ();




  public synchronized ProjectileClientData get (String clientId) {
    ProjectileClientData clientData = clients.get (clientId);
    if (clientData == null) {
      clientData = new ProjectileClientData (clientId);
      clients.put (clientId, clientData);
    }
    return clientData;
  }




  @Override
  public void reload () {
    synchronized (clients) {
      clients.clear ();
    }
  }

}
