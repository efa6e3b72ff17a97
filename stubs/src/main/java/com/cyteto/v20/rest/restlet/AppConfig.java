// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): what a REST
// application is made of (its modules) and how it is presented and switched on.
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.Module;

import java.util.Collection;

public interface AppConfig {

   Collection<Module> getModules() throws SecurityException, NoSuchMethodException;

   String getAuthenticationRealmName();

   /** The system property that must be true for the API to answer. */
   String getSystemPropertyForActivation();

   String getTitle();

   Collection<String> getApiPackages();

   boolean getRedirectToWiki();

}
