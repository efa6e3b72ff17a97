// Stand-in for the platform's application of a signed-in user com.cyteto.v20.application.UserApplication
// (host program not in this repository): an application of the user's client that runs with the
// user's access.
package com.cyteto.v20.application;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.Component;

import java.util.Collection;
import java.util.Collections;

public class UserApplication extends ComponentApplication {

   private final User user;

   public UserApplication( User user ) {
      super( user.getClientId() );
      this.user = user;
   }

   @Override
   public User getUser() {
      return user;
   }

   @Override
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      return Server.getServer() == null ? Collections.<Class<? extends Component>>emptyList() : super.getRegisteredClasses();
   }

}
