// Stand-in for the platform's exception for a vote by someone the ballot does not list as voter, written from
// the application's callers.
package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.VoteInvalidException;

public class UnregisteredVoterException extends VoteInvalidException
{
   public UnregisteredVoterException( String voter )
   {
      super( new LocalizedString( "Workflow", voter + " is not a voter of this ballot" ) );
   }
}
