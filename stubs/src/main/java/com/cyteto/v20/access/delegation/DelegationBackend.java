// Stand-in for the platform's source of delegations com.cyteto.v20.access.delegation.DelegationBackend
// (the platform is not available here); the product hands its own in.
package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;

public interface DelegationBackend {

   /** The users the delegate stands in for on the day. */
   public Collection<User> getDelegators( User delegate, PureDate day );

   /** The delegates of the delegator on the day. */
   public Collection<UserId> getDelegations( User delegator, PureDate day );

}
