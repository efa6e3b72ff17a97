// Stand-in for the platform's workflow class: what a workflow does when it starts, at each ballot level and when
// it is approved, rejected or cancelled. Written from the application's workflow classes and callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.util.List;
import java.util.Map;

public interface WorkflowClass
{
   /** The name under which workflow configs refer to the class. */
   String getName();

   VoterResolver getVoterResolver();

   List getActions();

   WorkflowProperties getWorkflowProperties();

   void reloadActionsAndFields( Application application, WorkflowUser delegator );

   /** The document type the workflow is about, or null. */
   String getRelatedDocumentType();

   DocumentLink getRelatedDocument( ContextData contextData );

   boolean hasStarted( Application application, Map<String, Object> args );

   boolean isStillValid( ContextData contextData );

   String createInstanceMarker( ContextData contextData );

   /** Runs when the ballot of the given level (1 for the first) is opened. */
   void initActions( ContextData contextData, int level ) throws com.opensymphony.workflow.WorkflowException;

   void beforeVote( ContextData contextData, Ballot ballot, Vote vote )
      throws com.opensymphony.workflow.WorkflowException, VoteInvalidException;

   void afterVote( ContextData contextData, Ballot ballot, Vote vote )
      throws com.opensymphony.workflow.WorkflowException;

   void approvalActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;

   void rejectionActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;

   void cancelActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;

   void performExtraAction( com.cyteto.v20.application.Action action, Ballot ballot, ContextData contextData );

   com.cyteto.v20.chart.ChartResult performChart( com.cyteto.v20.application.Action action, Ballot ballot,
      ContextData contextData );
}
