// Stand-in for the platform's BallotActionKey (com.cyteto.v20.workflow.access), written from the application's callers:
// the access list key of an extra action of a ballot (id "BallotAction.<name of the action>", below the root).
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Action;

public class BallotActionKey extends SimpleKey
{
   public BallotActionKey( Action action )
   {
      super( RootKey.ROOT, "BallotAction." + action.getName(), action.getCaption() );
   }
}
