// Stand-in for the platform's standard vote, written from the application's callers.
package com.cyteto.v20.workflow.ballot.base;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.HashMap;
import java.util.Map;

public class SimpleVote implements Vote
{
   private final WorkflowUser voter;
   private final boolean agree;
   private final String comment;
   private final Map<String, Value> dialogValues;

   public SimpleVote( WorkflowUser voter, String choice, boolean agree, String comment, Throwable cause,
      Object keyFigure, Object keyFigure2 )
   {
      this( voter, agree, comment, null );
   }

   public SimpleVote( WorkflowUser voter, boolean agree, String comment, Map<String, Value> dialogValues )
   {
      this.voter = voter;
      this.agree = agree;
      this.comment = comment;
      this.dialogValues = dialogValues != null ? dialogValues : new HashMap<String, Value>();
   }

   public WorkflowUser getVoter()
   {
      return voter;
   }

   public boolean getAgree()
   {
      return agree;
   }

   public String getComment()
   {
      return comment;
   }

   public Map<String, Value> getDialogValues()
   {
      return dialogValues;
   }
}
