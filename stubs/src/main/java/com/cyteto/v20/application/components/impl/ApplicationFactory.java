// Stand-in for the platform's factory of applications (host program not in this repository): an
// application working for another user of the same server, e.g. a workflow's initiator.
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ServerComponent;

public class ApplicationFactory implements ServerComponent {

   public ApplicationFactory() {
   }

   public void reload() {
   }

   /** A new application of the client with no user (the system's), on the datastores of the server. */
   public Application create( String clientId ) {
      return new com.cyteto.v20.application.ComponentApplication( clientId );
   }

   /** A new application of the user, on the datastores of the server. */
   public Application create( User user ) {
      return new UserApplication( user );
   }

}
