// Stand-in for the platform's recipient groups of timed actions (host program not in this
// repository); the product implements it to offer its own groups (e.g. units) as recipients.
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.User;

import java.util.Collection;

public interface TimedActionsRecipientGroups {

   /** The names of the groups offered, e.g. "Unit: Sales". */
   public Collection<String> getGroups();

   /** The users of the group of the given type and name. */
   public Collection<? extends User> getUsers( String groupType, String groupName );

}
