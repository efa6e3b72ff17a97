// Stand-in for the platform's standard workflow messages, notices and log entries, written from the
// application's callers.
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.functions.SendMail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BallotsAndMail
{
   /**
    * The short message of the workflow: its name and id, then the stored values of the fields shown in short
    * messages (all fields for the long form).
    */
   public static String createWorkflowShortMessage( ContextData contextData, boolean longForm )
   {
      StringBuilder text = new StringBuilder( contextData.getWorkflowName() ).append( " #" )
         .append( contextData.getWorkflowId() );
      WorkflowProperties properties = contextData.getWorkflowClass().getWorkflowProperties();
      for ( int i = 0; properties != null && i < properties.size(); i++ )
      {
         WorkflowField field = properties.get( i );
         Value value;
         try
         {
            value = contextData.unpersist( field.getPropertyName() );
         }
         catch ( com.opensymphony.workflow.WorkflowException ex )
         {
            value = null;
         }
         if ( value != null && ( field.getShowInShortMessage() || longForm && field.getShowInLongMessage() ) )
            text.append( ", " ).append( field.getPropertyName() ).append( ": " ).append( value );
      }
      return text.toString();
   }

   /** Writes an event log entry about the person's document for the workflow. */
   public static void workflowLogEntry( DocumentLink person, String type, String start, String note,
      ContextData contextData )
   {
      Map<String, Value> values = new HashMap<String, Value>();
      values.put( "Workflow", new Value( contextData.getWorkflowId() ) );
      WorkflowUser initiator = contextData.getInitiator();
      Object user = initiator == null ? null : initiator.getRealUser();
      new EventLog().log( user, String.valueOf( user ), type, contextData.getWorkflowName(), start, note, null, person,
         null, values );
   }

   /** Writes an event log entry about the workflow's related document. */
   public static void workflowLogEntry( String type, String start, String note, ContextData contextData )
   {
      workflowLogEntry( contextData.getWorkflowClass().getRelatedDocument( contextData ), type, start, note,
         contextData );
   }

   /**
    * Sends the message to the users of the groups (as resolved by the resolver for the initiator and context),
    * in their internal mail boxes.
    */
   public static void sendNotifications( Application application, List<WorkflowGroup> groups, String subject,
      String text, Object attachment, VoterResolver voterResolver, User initiator, ExecutionContext context,
      Object extra ) throws WorkflowException
   {
      Set<Object> users = new LinkedHashSet<Object>();
      for ( WorkflowGroup group : groups )
         if ( group != null )
            for ( Voter voter : voterResolver.getVoters( group, application, initiator, context ) )
               users.addAll( realUsers( voter ) );
      SendMail.sendMail( application, users, new ArrayList<DocumentLink>(), subject, text != null ? text : subject,
         NotificationType.INTERNAL_MAIL );
   }

   private static Collection<Object> realUsers( Voter voter )
   {
      List<Object> users = new ArrayList<Object>();
      if ( voter instanceof WorkflowUserGroup )
      {
         for ( WorkflowUser user : ( (WorkflowUserGroup) voter ).getUsers() )
            users.add( user.getRealUser() );
      }
      else if ( voter instanceof WorkflowUser )
         users.add( ( (WorkflowUser) voter ).getRealUser() );
      return users;
   }

   /** Tells the voters of a newly opened ballot that their vote is asked for. */
   public static void notifyVoters( ContextData contextData, Ballot ballot )
   {
      Set<Object> users = new LinkedHashSet<Object>();
      for ( Voter voter : ballot.getRegisteredVoters() )
         users.addAll( realUsers( voter ) );
      List<DocumentLink> references = new ArrayList<DocumentLink>();
      DocumentLink related = contextData.getWorkflowClass().getRelatedDocument( contextData );
      if ( related != null )
         references.add( related );
      String message = createWorkflowShortMessage( contextData, false );
      SendMail.sendMail( contextData.getApplication(), users, references, message,
         message + "\n" + ballot.getName() + ": " + ballot.getId(), NotificationType.INTERNAL_MAIL );
   }

   /** Tells the initiator and the groups' users that the workflow was approved or rejected, and why. */
   public static void sendApprovalRejectionNotifications( ContextData contextData, List<WorkflowGroup> groups,
      String reason ) throws WorkflowException
   {
      Application application = contextData.getApplication();
      String subject = createWorkflowShortMessage( contextData, false );
      List<WorkflowGroup> notified = groups == null ? new ArrayList<WorkflowGroup>() : groups;
      Set<Object> users = new LinkedHashSet<Object>();
      if ( contextData.getInitiator() != null )
         users.add( contextData.getInitiator().getRealUser() );
      VoterResolver resolver = contextData.getWorkflowClass().getVoterResolver();
      for ( WorkflowGroup group : notified )
         if ( group != null && resolver != null )
            for ( Voter voter : resolver.getVoters( group, application,
               WorkflowContainer.realUser( contextData.getInitiator() ), contextData ) )
               users.addAll( realUsers( voter ) );
      List<DocumentLink> references = new ArrayList<DocumentLink>();
      DocumentLink related = contextData.getWorkflowClass().getRelatedDocument( contextData );
      if ( related != null )
         references.add( related );
      SendMail.sendMail( application, users, references, subject, subject + ": " + reason,
         NotificationType.INTERNAL_MAIL );
   }
}
