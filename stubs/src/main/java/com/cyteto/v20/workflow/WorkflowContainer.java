// Stand-in for the platform's workflow engine and store. It keeps the workflow classes (registered by their
// constructors), the configs and groups of each client, and the workflow instances with their variables, ballots
// and steps. A workflow runs one ballot per level of its config; a won ballot opens the next level or approves the
// workflow, a lost one rejects it.
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.base.SimpleWorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkflowContainer
{
   private static final WorkflowContainer INSTANCE = new WorkflowContainer();

   private final Map<String, WorkflowClass> classes = new LinkedHashMap<String, WorkflowClass>();
   private final Map<String, WorkflowConfig> configs = new HashMap<String, WorkflowConfig>();
   private final Map<String, WorkflowGroup> groups = new HashMap<String, WorkflowGroup>();
   private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
   private final Map<Integer, WorkflowUser> users = new HashMap<Integer, WorkflowUser>();
   private long nextId = 1;

   /** One workflow instance: its variables, current ballot and the steps it went through. */
   public static class Instance
   {
      final String id;
      final String clientId;
      final WorkflowConfig config;
      final WorkflowClass workflowClass;
      final WorkflowUser initiator;
      final Map<String, Object> transientVars = new HashMap<String, Object>();
      final Map<String, com.cyteto.v20.document.Value> persisted =
         new LinkedHashMap<String, com.cyteto.v20.document.Value>();
      final PropertySet propertySet = new MemoryPropertySet();
      final List<String> steps = new ArrayList<String>();
      boolean notifyOnResult = true;
      int level;
      Ballot ballot;
      String result;

      Instance( String id, String clientId, WorkflowConfig config, WorkflowClass workflowClass, WorkflowUser initiator )
      {
         this.id = id;
         this.clientId = clientId;
         this.config = config;
         this.workflowClass = workflowClass;
         this.initiator = initiator;
         propertySet.init( new HashMap(), new HashMap() );
      }

      public String getId()
      {
         return id;
      }

      /** The steps of the instance, oldest first (e.g. "started", "level 1: UnitManagers", "approved"). */
      public synchronized List<String> getSteps()
      {
         return new ArrayList<String>( steps );
      }

      /** "approved", "rejected" or "cancelled" once the workflow has ended, else null. */
      public String getResult()
      {
         return result;
      }

      synchronized void step( String step )
      {
         steps.add( step );
      }
   }

   private WorkflowContainer()
   {
   }

   public static WorkflowContainer getInstance()
   {
      return INSTANCE;
   }

   private static String key( String clientId, String name )
   {
      return clientId + "\u0000" + name;
   }

   public synchronized void register( WorkflowClass workflowClass )
   {
      classes.put( workflowClass.getName(), workflowClass );
   }

   public synchronized WorkflowClass getWorkflowClassByName( String name )
   {
      return classes.get( name );
   }

   /** Stores a config of the client under its name. */
   public synchronized void addWorkflowConfig( String clientId, WorkflowConfig config )
   {
      configs.put( key( clientId, config.getName() ), config );
   }

   /**
    * The config of the client stored under the name, else the installation's config of that name: the document
    * of the type WorkflowConfig in the server's datastore WorkflowConfig whose field Name is the name (the name of
    * the workflow class it runs), its field Levels the voter groups of its ballot levels; or null.
    */
   public synchronized WorkflowConfig getWorkflowConfig( String clientId, String name )
   {
      WorkflowConfig config = configs.get( key( clientId, name ) );
      com.cyteto.v20.application.Server server = com.cyteto.v20.application.Server.getServer();
      com.cyteto.v20.datastore.Datastore datastore = server == null ? null : server.getDatastore( "WorkflowConfig" );
      if ( config != null || name == null || datastore == null )
         return config;
      com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create( false, "WorkflowConfig" );
      query.add( com.cyteto.v20.datastore.Query.exp( "Name", "=", new com.cyteto.v20.document.Value( name ) ) );
      com.cyteto.v20.document.CollectionDocument stored = datastore.query( query );
      if ( stored.getDocumentCount() == 0 )
         return null;
      com.cyteto.v20.workflow.base.SimpleWorkflowConfig installed = new com.cyteto.v20.workflow.base.SimpleWorkflowConfig( name, name );
      for ( com.cyteto.v20.document.Value group : stored.getDocument( 0 ).collectionValue( "Levels" ) )
         installed.addLevel( getWorkflowGroup( clientId, group.stringValue() ) );
      return installed;
   }

   /** The voter group of the client with the name; groups not stored are taken by their name. */
   public synchronized WorkflowGroup getWorkflowGroup( String clientId, String name )
   {
      WorkflowGroup group = groups.get( key( clientId, name ) );
      return group != null || name == null ? group : new SimpleWorkflowGroup( name );
   }

   /** Remembers a participant so that it is found by its id. */
   public synchronized void remember( WorkflowUser user )
   {
      if ( user != null && user.getId() != null )
         users.put( user.getId(), user );
   }

   public synchronized WorkflowUser getUser( Integer id )
   {
      return users.get( id );
   }

   // ---- instances

   public synchronized Instance getWorkflow( String workflowId )
   {
      return instances.get( workflowId );
   }

   /** All workflow instances of the client, oldest first. */
   public synchronized List<Instance> getWorkflows( String clientId )
   {
      List<Instance> result = new ArrayList<Instance>();
      for ( Instance instance : instances.values() )
         if ( clientId == null || clientId.equals( instance.clientId ) )
            result.add( instance );
      return result;
   }

   public synchronized void removeWorkflow( String workflowId )
   {
      instances.remove( workflowId );
   }

   public WorkflowClass getWorkflowClassById( String workflowId )
   {
      Instance instance = getWorkflow( workflowId );
      return instance == null ? null : instance.workflowClass;
   }

   public String getWorkflowName( String workflowId )
   {
      Instance instance = getWorkflow( workflowId );
      return instance == null ? null : instance.config.getName();
   }

   public PropertySet getPropertySet( String workflowId )
   {
      Instance instance = getWorkflow( workflowId );
      return instance == null ? null : instance.propertySet;
   }

   /** Whether the workflow exists and has not ended. */
   public boolean checkWorkflowStillExisting( String workflowId )
   {
      Instance instance = getWorkflow( workflowId );
      return instance != null && instance.result == null;
   }

   /** Whether a workflow of the class runs for the client with the given value in the variable. */
   public synchronized boolean isRunning( String clientId, WorkflowClass workflowClass, String variable, Object value )
   {
      for ( Instance instance : instances.values() )
         if ( instance.result == null && instance.workflowClass == workflowClass && instance.clientId.equals( clientId )
            && value.equals( instance.transientVars.get( variable ) ) )
            return true;
      return false;
   }

   // ---- ballots

   /** The ballot with the id (workflow id and ballot name), or null. */
   public synchronized Ballot getBallot( String ballotId )
   {
      for ( Instance instance : instances.values() )
         if ( instance.ballot != null && instance.ballot.getId().equals( ballotId ) )
            return instance.ballot;
      return null;
   }

   /** Stores the ballot as the current ballot of its workflow. */
   public synchronized void storeBallot( Ballot ballot ) throws WorkflowException
   {
      Instance instance = instances.get( ballot.getWorkflowId() );
      if ( instance == null )
         throw new WorkflowException( "No workflow " + ballot.getWorkflowId() + " for ballot " + ballot.getName() );
      instance.ballot = ballot;
   }

   /** The undecided ballots open for the user (all undecided ones for null), of the client. */
   public synchronized List<Ballot> getOpenBallots( String clientId, WorkflowUser user )
   {
      List<Ballot> result = new ArrayList<Ballot>();
      for ( Instance instance : instances.values() )
         if ( instance.result == null && instance.ballot != null && !instance.ballot.hasResult()
            && ( clientId == null || clientId.equals( instance.clientId ) )
            && ( user == null || instance.ballot.isOpenFor( user ) ) )
            result.add( instance.ballot );
      return result;
   }

   // ---- running

   /**
    * Starts a workflow of the config for the application's user, unless the workflow class says it has started
    * already on the arguments: stores the instance with the given variables (the comment it is started with,
    * "init_comment" and "comments", among its values), runs the first level of the config's workflow class and
    * opens its ballot.
    */
   public Instance start( Application application, WorkflowConfig config, Map<String, Object> args )
      throws WorkflowException
   {
      if ( config == null )
         throw new WorkflowException( "No workflow config" );
      WorkflowClass workflowClass = getWorkflowClassByName( config.getWorkflowName() );
      if ( workflowClass == null )
         throw new WorkflowException( "No workflow class " + config.getWorkflowName() );
      // the workflow class tells whether it runs already on its document
      if ( args != null && workflowClass.hasStarted( application, args ) )
         throw new WorkflowException( "Workflow " + config.getName() + " has started already" );
      WorkflowUser initiator = BsmWorkflowUser.of( application );
      remember( initiator );
      Instance instance;
      synchronized ( this )
      {
         instance = new Instance( String.valueOf( nextId++ ), application.getClientId(), config, workflowClass,
            initiator );
         if ( args != null )
            instance.transientVars.putAll( args );
         instances.put( instance.id, instance );
      }
      instance.step( "started " + config.getName() );
      // the comment the workflow is started with is kept among its values (its first comment)
      for ( String comment : new String[] { "init_comment", "comments" } )
         if ( args != null && args.get( comment ) != null )
            new ContextData( application, instance ).persist( comment,
               new com.cyteto.v20.document.Value( String.valueOf( args.get( comment ) ) ) );
      openLevel( application, instance, 1 );
      return instance;
   }

   private void openLevel( Application application, Instance instance, int level ) throws WorkflowException
   {
      List<WorkflowGroup> levels = instance.config.getLevels();
      ContextData contextData = new ContextData( application, instance );
      if ( level > Math.max( 1, levels.size() ) )
      {
         end( instance, contextData, "approved" );
         return;
      }
      instance.level = level;
      try
      {
         instance.workflowClass.initActions( contextData, level );
      }
      catch ( com.opensymphony.workflow.WorkflowException ex )
      {
         throw new WorkflowException( "Level " + level + " of workflow " + instance.id + " failed", ex );
      }
      WorkflowGroup group = level <= levels.size() ? levels.get( level - 1 ) : null;
      Set<Voter> voters = new LinkedHashSet<Voter>();
      if ( group != null && instance.workflowClass.getVoterResolver() != null )
         voters.addAll( instance.workflowClass.getVoterResolver().getVoters( group, application,
            realUser( instance.initiator ), contextData ) );
      String name = group != null ? group.getName() : instance.config.getName();
      Ballot ballot = new Ballot( null, instance.id, name, instance.config.getName(), voters, BallotMode.SOME,
         BallotMode.SOME, instance.initiator, null, new Date(), true, false );
      instance.ballot = ballot;
      instance.step( "level " + level + ": " + name );
      if ( ballot.hasResult() )
         decide( application, instance );
      else
         com.cyteto.v20.workflow.standard.BallotsAndMail.notifyVoters( contextData, ballot );
   }

   /** The platform user of the participant, or null. */
   public static com.cyteto.v20.access.User realUser( WorkflowUser user )
   {
      return user != null && user.getRealUser() instanceof com.cyteto.v20.access.User
         ? (com.cyteto.v20.access.User) user.getRealUser() : null;
   }

   /** Runs the result of the workflow's decided ballot: next level, approval or rejection. */
   void decide( Application application, Instance instance ) throws WorkflowException
   {
      Ballot ballot = instance.ballot;
      if ( ballot.isWon() )
         openLevel( application, instance, instance.level + 1 );
      else
         end( instance, new ContextData( application, instance ), "rejected" );
   }

   private void end( Instance instance, ContextData contextData, String result ) throws WorkflowException
   {
      try
      {
         if ( "approved".equals( result ) )
            instance.workflowClass.approvalActions( contextData );
         else if ( "rejected".equals( result ) )
            instance.workflowClass.rejectionActions( contextData );
         else
            instance.workflowClass.cancelActions( contextData );
      }
      catch ( com.opensymphony.workflow.WorkflowException ex )
      {
         instance.step( "failed: " + ex.getMessage() );
         throw new WorkflowException( "Workflow " + instance.id + " could not be " + result, ex );
      }
      instance.result = result;
      instance.step( result );
      if ( instance.notifyOnResult && !"cancelled".equals( result ) )
         com.cyteto.v20.workflow.standard.BallotsAndMail.sendApprovalRejectionNotifications( contextData,
            instance.config.getNotificationsOnApproval(), result );
   }

   /** Cancels a running workflow. */
   public void cancel( Application application, String workflowId ) throws WorkflowException
   {
      Instance instance = getWorkflow( workflowId );
      if ( instance == null || instance.result != null )
         throw new WorkflowHasEndedException( workflowId );
      end( instance, new ContextData( application, instance ), "cancelled" );
   }

   /** Ends the workflow at once, with no further actions (its ballot is closed). */
   public void close( String workflowId, String result )
   {
      Instance instance = getWorkflow( workflowId );
      if ( instance != null && instance.result == null )
      {
         instance.result = result;
         instance.step( result );
      }
   }

   /** Records a vote on the ballot and carries the workflow on when the ballot is decided. */
   public void vote( Application application, String ballotId, Vote vote ) throws WorkflowException
   {
      Ballot ballot = getBallot( ballotId );
      Instance instance = ballot == null ? null : getWorkflow( ballot.getWorkflowId() );
      if ( instance == null || instance.result != null || ballot.hasResult() )
         throw new WorkflowHasEndedException( ballotId );
      remember( vote.getVoter() );
      ContextData contextData = new ContextData( application, instance );
      try
      {
         instance.workflowClass.beforeVote( contextData, ballot, vote );
         ballot.vote( vote, contextData.getContext(), true );
         instance.step( "vote " + vote.getVoter() + ": " + ( vote.getAgree() ? "agree" : "disagree" ) );
         instance.workflowClass.afterVote( contextData, ballot, vote );
      }
      catch ( com.opensymphony.workflow.WorkflowException ex )
      {
         throw new WorkflowException( "Vote on " + ballotId + " failed", ex );
      }
      if ( ballot.hasResult() )
         decide( application, instance );
   }
}
