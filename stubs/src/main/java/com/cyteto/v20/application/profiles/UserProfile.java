// Stand-in for the platform's user profile com.cyteto.v20.application.profiles.UserProfile (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.application.profiles;

/**
 * What others see of a user: the id the application knows the user by, the shown name and the
 * address of the profile image (null when the user has none).
 */
public class UserProfile {

   private final String id;
   private final String name;
   private final String image;

   public UserProfile( String id, String name, String image ) {
      this.id = id;
      this.name = name;
      this.image = image;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getImage() {
      return image;
   }

}
