// Stand-in for the platform's com.cyteto.v20.multiclient.ClientManager (host program not in this
// repository): the server component that knows the installation's clients. The clients are read from
// the setting "bsm.clients" ("id:description" separated by commas, a trailing "!" on the id forbids
// login; default "0:Default"). Holds only the members the project calls.
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.ArrayList;
import java.util.List;

public class ClientManager implements ServerComponent {

   private final List<Client> clients = new ArrayList<Client>();

   public ClientManager() {
      reload();
   }

   public synchronized void reload() {
      clients.clear();
      for( String entry : System.getProperty( "bsm.clients", "0:Default" ).split( "," ) ) {
         String id = entry.contains( ":" ) ? entry.substring( 0, entry.indexOf( ':' ) ).trim() : entry.trim();
         String description = entry.contains( ":" ) ? entry.substring( entry.indexOf( ':' ) + 1 ).trim() : id;
         boolean allowLogin = !id.endsWith( "!" );
         clients.add( new Client( allowLogin ? id : id.substring( 0, id.length() - 1 ), description, allowLogin ) );
      }
   }

   /** Whether the installation names its clients (setting "bsm.clients"), each with its own data. */
   public boolean getMultiClientEnabled() {
      return System.getProperty( "bsm.clients" ) != null;
   }

   public synchronized List<Client> getClients() {
      return new ArrayList<Client>( clients );
   }

}
