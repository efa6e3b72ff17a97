// Stand-in for the platform's exception for a vote on a ballot whose workflow has ended, written from the
// application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.locale.LocalizedString;

public class WorkflowHasEndedException extends WorkflowException
{
   public static final LocalizedString MESSAGE = new LocalizedString( "Workflow", "The workflow has already ended" );

   public WorkflowHasEndedException( String ballotId )
   {
      super( MESSAGE + ": " + ballotId );
   }
}
