// Stand-in for the platform's exception for a vote the ballot does not accept, written from the application's
// callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

public class VoteInvalidException extends WorkflowException
{
   private final LocalizedString reason;

   public VoteInvalidException( LocalizedString reason )
   {
      super( String.valueOf( reason ) );
      this.reason = reason;
   }

   /** The reason in the user's language. */
   public String getLocalizedMessage( Application application )
   {
      return String.valueOf( reason );
   }
}
