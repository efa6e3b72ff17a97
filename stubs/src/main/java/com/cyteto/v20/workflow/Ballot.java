// Stand-in for the platform's ballot of a workflow: its voters vote, and the pro and contra modes decide when it
// is won or lost. Written from the application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Ballot
{
   private final String workflowId;
   private final String name;
   private final String description;
   private final Set<Voter> voters;
   private final BallotMode proMode;
   private final BallotMode contraMode;
   private final WorkflowUser initiator;
   private final WorkflowAction action;
   private final int minAgree;
   private final int minDisagree;
   private final Date initiationDate;
   private final List<Vote> votes = new ArrayList<Vote>();

   public Ballot( BallotManager ballotManager, String workflowId, String name, String description, Set<Voter> voters,
      BallotMode proMode, BallotMode contraMode, WorkflowUser initiator, WorkflowAction action, int minAgree,
      int minDisagree, Date initiationDate, boolean notifyVoters, boolean notifyInitiator )
   {
      this.workflowId = workflowId;
      this.name = name;
      this.description = description;
      this.voters = new LinkedHashSet<Voter>( voters );
      this.proMode = proMode;
      this.contraMode = contraMode;
      this.initiator = initiator;
      this.action = action;
      this.minAgree = Math.max( 1, minAgree );
      this.minDisagree = Math.max( 1, minDisagree );
      this.initiationDate = initiationDate;
   }

   public Ballot( BallotManager ballotManager, String workflowId, String name, String description, Set<Voter> voters,
      BallotMode proMode, BallotMode contraMode, WorkflowUser initiator, WorkflowAction action, Date initiationDate,
      boolean notifyVoters, boolean notifyInitiator )
   {
      this( ballotManager, workflowId, name, description, voters, proMode, contraMode, initiator, action, 1, 1,
         initiationDate, notifyVoters, notifyInitiator );
   }

   /** The id of the ballot: the workflow's id and the ballot's name. */
   public String getId()
   {
      return workflowId + "/" + name;
   }

   public String getWorkflowId()
   {
      return workflowId;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   public Set<Voter> getRegisteredVoters()
   {
      return voters;
   }

   public WorkflowUser getInitiator()
   {
      return initiator;
   }

   public Date getInitiationDate()
   {
      return initiationDate;
   }

   public WorkflowAction getAction()
   {
      return action;
   }

   /** Whether the user is a voter of the ballot and has not voted yet. */
   public synchronized boolean isOpenFor( WorkflowUser user )
   {
      return !hasResult() && voterOf( user ) != null && !hasVoted( user );
   }

   private Voter voterOf( WorkflowUser user )
   {
      for ( Voter voter : voters )
         if ( voter.isVoter( user ) )
            return voter;
      return null;
   }

   private boolean hasVoted( WorkflowUser user )
   {
      for ( Vote vote : votes )
         if ( vote.getVoter().equals( user ) )
            return true;
      return false;
   }

   /**
    * Records the vote of a voter of the ballot. A user votes once; no vote is taken once the ballot is decided.
    */
   public synchronized void vote( Vote vote, BsmActionContext context, boolean notify )
      throws UnregisteredVoterException, VoteInvalidException
   {
      if ( hasResult() )
         throw new VoteInvalidException( new LocalizedString( "Workflow", "The ballot is already decided" ) );
      if ( voterOf( vote.getVoter() ) == null )
         throw new UnregisteredVoterException( String.valueOf( vote.getVoter() ) );
      if ( hasVoted( vote.getVoter() ) )
         throw new VoteInvalidException( new LocalizedString( "Workflow", "You have already voted" ) );
      votes.add( vote );
   }

   /** The number of voters for whom a vote of the given kind was cast. */
   private int count( boolean agree )
   {
      int count = 0;
      for ( Voter voter : voters )
         for ( Vote vote : votes )
            if ( vote.getAgree() == agree && voter.isVoter( vote.getVoter() ) )
            {
               count++;
               break;
            }
      return count;
   }

   private boolean reached( BallotMode mode, int count, int min )
   {
      return mode == BallotMode.ALL ? count >= voters.size() : count >= min;
   }

   /** Whether the ballot is decided: a ballot without voters is won at once. */
   public synchronized boolean hasResult()
   {
      return voters.isEmpty() || isWon() || reached( contraMode, count( false ), minDisagree );
   }

   public synchronized boolean isWon()
   {
      return voters.isEmpty()
         || ( reached( proMode, count( true ), minAgree ) && !reached( contraMode, count( false ), minDisagree ) );
   }

   public String toString()
   {
      return getId() + " " + description;
   }
}
