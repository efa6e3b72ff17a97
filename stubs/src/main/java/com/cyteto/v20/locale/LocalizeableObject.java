// Stand-in for the platform's translatable object com.cyteto.v20.locale.LocalizeableObject (the
// platform is not available here).
package com.cyteto.v20.locale;

/**
 * Something shown to a user in the user's language.
 */
public interface LocalizeableObject {

   /**
    * The text as shown in the application's language.
    */
   public String toString( com.cyteto.v20.application.Application application );

}
