// Stand-in for the platform's user profiles com.cyteto.v20.application.profiles.ProfileManager
// (the platform is not available here). Holds only the members the project calls; the stand-in
// keeps no profile images.
package com.cyteto.v20.application.profiles;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * Gives the profiles of the users of an application's client.
 */
public class ProfileManager {

   private final Application application;

   private ProfileManager( Application application ) {
      this.application = application;
   }

   public static ProfileManager getInstance( Application application ) {
      return new ProfileManager( application );
   }

   /**
    * The profile of the user of the application, or null without a user.
    */
   public UserProfile getCurrentProfile() {
      return application.getUser() == null ? null : createProfile( application.getUser() );
   }

   /**
    * The profile of the user, or null for an unknown user.
    */
   public UserProfile getProfile( UserId userId ) {
      User user = AccessManager.getInstance().getUserById( userId.getClientId(), userId.getId() );
      return user == null ? null : createProfile( user );
   }

   /**
    * The id is the key of the document the directory service maps the user to (else the login).
    */
   private UserProfile createProfile( User user ) {
      String id = user.getName();
      DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
      Document document = directoryService == null ? null : directoryService.remapUser( user );
      if( document != null ) {
         id = document.getKeyValue().stringValue();
      }
      String name = user.getDescription() == null || user.getDescription().length() == 0 ? user.getName() : user.getDescription();
      return new UserProfile( id, name, null );
   }

}
