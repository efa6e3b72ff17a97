// Stand-in for the platform's background application of one client (host program not in this
// repository): creates the application repository's components for that client, on first use,
// and falls back to the server's components.
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.Component;

import java.util.Collection;
import java.util.Collections;

public class ComponentApplication extends WebBasedApplication {

   public ComponentApplication( String clientId ) {
      super( clientId );
   }

   @Override
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      // Without a running server there is no repository to create from.
      Server server = Server.getServer();
      return server == null ? Collections.<Class<? extends Component>>emptyList() : server.getApplicationComponentClasses();
   }

   @Override
   protected Application getParent() {
      return Server.getServer();
   }

}
