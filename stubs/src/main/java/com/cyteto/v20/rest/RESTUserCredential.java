// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): the
// permission a user needs to use the REST API (unless the call brings a valid application key or
// the system property bsm.rest.needCredential is false).
package com.cyteto.v20.rest;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class RESTUserCredential extends SimpleKey {

   public static final RESTUserCredential CREDENTIAL = new RESTUserCredential();

   private RESTUserCredential() {
      super( RootKey.ROOT, "RESTUser", new LocalizedString( "bsm.rest", "REST user" ) );
   }

   @Override
   public String toString() {
      return getId();
   }

}
