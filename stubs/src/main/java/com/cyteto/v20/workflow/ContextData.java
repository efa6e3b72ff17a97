// Stand-in for the platform's view of a running workflow instance given to workflow classes: the application,
// the instance's variables (given at the start), its stored values and its config. Written from the
// application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public class ContextData implements ExecutionContext
{
   private final Application application;
   private final WorkflowContainer.Instance instance;

   /** The context of the workflow the ballot belongs to. */
   public ContextData( Application application, Ballot ballot )
   {
      this( application, WorkflowContainer.getInstance().getWorkflow( ballot.getWorkflowId() ) );
   }

   ContextData( Application application, WorkflowContainer.Instance instance )
   {
      if ( instance == null )
         throw new IllegalStateException( "The workflow of the ballot does not exist" );
      this.application = application;
      this.instance = instance;
   }

   public Application getApplication()
   {
      return application;
   }

   /** The application that shows the dialogs of the workflow (the one it runs in). */
   public Application getDialogApplication()
   {
      return application;
   }

   /** The directory service registered with the application, or null. */
   public DirectoryService getDirectoryService()
   {
      return application.getComponentOfType( DirectoryService.class );
   }

   /** The action context of the application's user. */
   public BsmActionContext getContext()
   {
      return new BsmActionContext( application );
   }

   public String getWorkflowId()
   {
      return instance.id;
   }

   public String getWorkflowName()
   {
      return instance.config.getName();
   }

   public WorkflowConfig getWorkflowConfig()
   {
      return instance.config;
   }

   public WorkflowClass getWorkflowClass()
   {
      return instance.workflowClass;
   }

   public WorkflowUser getInitiator()
   {
      return instance.initiator;
   }

   /** The variables the workflow was started with. */
   public Map<String, Object> getTransientVars()
   {
      return instance.transientVars;
   }

   public PropertySet getPropertySet()
   {
      return instance.propertySet;
   }

   /** Stores a value of the workflow under the name. */
   public void persist( String name, Value value )
   {
      synchronized ( instance )
      {
         instance.persisted.put( name, value );
      }
      String text = OsWorkflowUtils.mapObjectToString( value );
      if ( text != null )
         instance.propertySet.setString( name, text );
   }

   /** Stores the start variable of that name as a value of the workflow. */
   public void persistVar( String name )
   {
      Object var = instance.transientVars.get( name );
      persist( name, var instanceof Value ? (Value) var : Value.create( var ) );
   }

   public Value unpersist( String name ) throws com.opensymphony.workflow.WorkflowException
   {
      synchronized ( instance )
      {
         return instance.persisted.get( name );
      }
   }

   /** Whether the standard notices are sent when the workflow is approved or rejected. */
   public void setStandardApprovalRejectionNotifications( boolean send )
   {
      instance.notifyOnResult = send;
   }
}
