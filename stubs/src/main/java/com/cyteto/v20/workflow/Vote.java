// Stand-in for the platform's vote on a ballot, written from the application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Value;

import java.util.Map;

public interface Vote
{
   WorkflowUser getVoter();

   boolean getAgree();

   String getComment();

   /** The values the voter entered in the vote dialog (may be empty). */
   Map<String, Value> getDialogValues();
}
