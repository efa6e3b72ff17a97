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

   /**
    * The document the directory service maps the user to (the employee); null without one.
    */
   @Override
   public com.cyteto.v20.document.Document getUserDocument() {
      com.cyteto.v20.access.DirectoryService directoryService =
         getComponentOfType( com.cyteto.v20.access.DirectoryService.class );
      return directoryService == null ? null : directoryService.remapUser( user );
   }

   @Override
   protected Collection<Class<? extends Component>> getRegisteredClasses() {
      return Server.getServer() == null ? Collections.<Class<? extends Component>>emptyList() : super.getRegisteredClasses();
   }

}
