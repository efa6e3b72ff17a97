// Stand-in for the platform's ballot manager of an application: the ballots of the WorkflowContainer as seen by
// the application's user, and voting on them. Written from the application's callers.
package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BallotManager implements ServerComponent
{
   private final Application application;

   public BallotManager( Application application )
   {
      this.application = application;
   }

   public static BallotManager getInstance( Application application )
   {
      return new BallotManager( application );
   }

   public void reload()
   {
   }

   /** The ballot with the id; a ballot that no longer exists gives WorkflowHasEndedException. */
   public Ballot getBallot( String ballotId ) throws WorkflowException
   {
      Ballot ballot = WorkflowContainer.getInstance().getBallot( ballotId );
      if ( ballot == null )
         throw new WorkflowHasEndedException( ballotId );
      return ballot;
   }

   public void store( Ballot ballot ) throws WorkflowException
   {
      WorkflowContainer.getInstance().storeBallot( ballot );
   }

   /** The ids of the undecided ballots of the client on which the application's user has still to vote. */
   public List<String> getOpenBallots()
   {
      return getOpenBallots( BsmWorkflowUser.of( application ) );
   }

   /** The ids of the undecided ballots of the client on which the user has still to vote. */
   public List<String> getOpenBallots( User user )
   {
      return getOpenBallots( user == null ? null : new BsmWorkflowUser( user ) );
   }

   private List<String> getOpenBallots( WorkflowUser workflowUser )
   {
      List<String> ids = new ArrayList<String>();
      if ( workflowUser == null )
         return ids;
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( application.getClientId(), workflowUser ) )
         ids.add( ballot.getId() );
      return ids;
   }

   /**
    * The number of undecided ballots of the client on which the application's user has still to vote and that
    * were opened before the time.
    */
   public int getAllOpenBallotCount( DateTime before )
   {
      WorkflowUser user = BsmWorkflowUser.of( application );
      int count = 0;
      if ( user == null )
         return count;
      for ( Ballot ballot : WorkflowContainer.getInstance().getOpenBallots( application.getClientId(), user ) )
         if ( ballot.getInitiationDate() == null || ballot.getInitiationDate().before( before.getTime() ) )
            count++;
      return count;
   }

   /**
    * Votes on the ballot for the context's user, or for the delegate user when one is given, and carries the
    * workflow on when the ballot is decided.
    */
   public void vote( String comment, boolean agree, String ballotId, ActionContext context,
      WorkflowProperties properties, Map<String, Value> dialogValues, WorkflowUser delegateUser )
      throws WorkflowException, com.opensymphony.workflow.WorkflowException
   {
      WorkflowUser voter = delegateUser != null ? delegateUser : ( (BsmActionContext) context ).getCallingUser();
      WorkflowContainer.getInstance().vote( ( (BsmActionContext) context ).getApplication(), ballotId,
         new SimpleVote( voter, agree, comment, dialogValues ) );
   }
}
