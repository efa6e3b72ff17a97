// Stand-in for the platform's delegation manager com.cyteto.v20.access.delegation.DelegationManager
// (the platform is not available here): answers who stands in for whom through the backend handed
// in; without one nobody does.
package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;
import java.util.Collections;

public class DelegationManager {

   private static DelegationManager instance;

   private DelegationBackend backend;

   public static synchronized DelegationManager getInstance() {
      if( instance == null ) {
         instance = new DelegationManager();
      }
      return instance;
   }

   public synchronized void setDelegationBackend( DelegationBackend backend ) {
      this.backend = backend;
   }

   public Collection<User> getDelegators( User delegate, PureDate day ) {
      DelegationBackend b;
      synchronized( this ) {
         b = backend;
      }
      return b == null ? Collections.<User>emptyList() : b.getDelegators( delegate, day );
   }

   public Collection<UserId> getDelegations( User delegator, PureDate day ) {
      DelegationBackend b;
      synchronized( this ) {
         b = backend;
      }
      return b == null ? Collections.<UserId>emptyList() : b.getDelegations( delegator, day );
   }

}
