/*
 * Builds and stores a workflow ballot for one workflow entry. It resolves the pro and contra
 * ballot modes by name and takes the voters from the arguments and the initiator from the context.
 * It then creates a Ballot keyed by the entry id and stamped with the application's local time,
 * and stores it through the context's BallotManager. Framework WorkflowExceptions raised inside
 * are wrapped in AdapterWorkflowException.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Date;
import java.util.Set;

public class CreateBallot {


  public static void perform(
      Application application,
      BsmActionContext context,
      String name,
      String description,
      String proModeName,
      String contraModeName,
      final String postVoteActionName,
      String votersName,
      Set<Voter> voters,
      int minAgree,
      int minDisagree,
      WorkflowEntry entry
  ) throws WorkflowException {

    try {

      // The post-vote action is optional. A null or non-numeric postVoteActionName makes parseInt
      // throw, the exception is swallowed, and the ballot gets a null action. For example "12"
      // gives action id 12, and "approve" gives null.
      SimpleWorkflowAction action = null;
      try {
        action = new SimpleWorkflowAction(
            Integer.parseInt( postVoteActionName ), "noname" );
      } catch ( Exception ignored ) {
      }


      BallotManager ballotManager = context.getBallotManager();

      WorkflowUser initiator = context.getCallingUser();
      BallotMode proMode = null;
      try {
        // An unknown mode name surfaces as a WorkflowException that carries the name and keeps the
        // ClassNotFoundException as its cause.
        proMode = BallotMode.forName( proModeName );
      } catch ( ClassNotFoundException e ) {
        throw new WorkflowException(
            "Invalid ballot pro mode '" + proModeName + "'", e );
      }

      // Get the contra mode
      BallotMode contraMode = null;
      try {
        contraMode = BallotMode.forName( contraModeName );
      } catch ( ClassNotFoundException e ) {
        throw new WorkflowException(
            "Invalid ballot contra mode '" + contraModeName + "'", e );
      }

      // Get the voters
      Set<Voter> voterSet = voters;
      // votersName only appears in this error text; the voters themselves always come from the
      // voters argument.
      if ( voterSet == null ) {
        throw new WorkflowException(
            "No voters found in transientVars for name '" + votersName + "'" );
      }

      Ballot ballot = null;
      Date now = application.getLocalTime().now().getTime();
      // Only the SOME pro mode uses the constructor that takes minAgree and minDisagree; for every
      // other mode those thresholds are ignored.
      if ( proMode == BallotMode.SOME ) {
        ballot = new Ballot(
            ballotManager, "" + entry.getId(), name, description,
            voterSet, proMode, contraMode, initiator, action,
            minAgree, minDisagree, now, true, false );
      } else {
        ballot = new Ballot(
            ballotManager, "" + entry.getId(), name, description,
            voterSet, proMode, contraMode, initiator, action,
            now, true, false );
      }
      ballotManager.store( ballot );

    } catch ( com.cyteto.v20.workflow.WorkflowException ex ) {
      throw new AdapterWorkflowException( ex );
    }

  }


}
