// Stand-in for the platform's background application of one client (host program not in this
// repository): creates the application repository's components for that client, on first use,
// and falls back to the server's components.
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.Component;

import java.util.Collection;

public class ComponentApplication extends Application {

   public ComponentApplication( String clientId ) {
      super( clientId );
   }

   @Override
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      return Server.getServer().getApplicationComponentClasses();
   }

   @Override
   protected Application getParent() {
      return Server.getServer();
   }

}
