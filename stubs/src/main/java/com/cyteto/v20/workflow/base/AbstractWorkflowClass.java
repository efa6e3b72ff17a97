// Stand-in for the platform's base of workflow classes, written from the application's workflow classes. A
// workflow class made by the host registers itself in the WorkflowContainer under its name.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractWorkflowClass implements WorkflowClass, ServerComponent
{
   /** Extra actions offered in the ballot (platform Action objects). */
   protected List extraActions = new ArrayList();

   protected WorkflowProperties workflowProperties = new SimpleWorkflowProperties();

   private final VoterResolver voterResolver;
   private final String name;
   private LocalizedString messagePattern;

   public AbstractWorkflowClass( VoterResolver voterResolver )
   {
      this( voterResolver, null, null );
   }

   public AbstractWorkflowClass( VoterResolver voterResolver, Application application, String name )
   {
      this.voterResolver = voterResolver;
      this.name = name != null ? name : getClass().getSimpleName();
      WorkflowContainer.getInstance().register( this );
   }

   /** Fields of the related document shown with a ballot (their names as values); null: none. */
   protected java.util.Collection<Value> additionalFields;

   /** Fields reached over links of the related document ("Link.Field"), shown with a ballot; null: none. */
   protected java.util.Collection<Value> linkedAdditionalFields;

   public java.util.Collection<Value> getAdditionalFields()
   {
      return additionalFields;
   }

   public java.util.Collection<Value> getLinkedAdditionalFields()
   {
      return linkedAdditionalFields;
   }

   public String getName()
   {
      return name;
   }

   public VoterResolver getVoterResolver()
   {
      return voterResolver;
   }

   public void reload()
   {
   }

   /** The pattern of the workflow's message; $name stands for the workflow field of that name. */
   protected void setMessagePattern( LocalizedString messagePattern )
   {
      this.messagePattern = messagePattern;
   }

   public List getActions()
   {
      return extraActions;
   }

   public WorkflowProperties getWorkflowProperties()
   {
      return workflowProperties;
   }

   public void reloadActionsAndFields( Application application, WorkflowUser delegator )
   {
   }

   /** The name of the workflow variable holding the link to the document the workflow is about, or null. */
   protected String getRelatedDocumentFieldName()
   {
      return null;
   }

   public String getRelatedDocumentType()
   {
      return null;
   }

   /** The link in the related document variable (stored or given at the start), or null. */
   public DocumentLink getRelatedDocument( ContextData contextData )
   {
      String field = getRelatedDocumentFieldName();
      if ( field == null )
         return null;
      try
      {
         Value value = contextData.unpersist( field );
         if ( value != null && !value.isNull() )
            return value.documentLinkValue();
      }
      catch ( com.opensymphony.workflow.WorkflowException ex )
      {
         // not stored: the start arguments tell
      }
      Object var = contextData.getTransientVars().get( field );
      return var instanceof DocumentLink ? (DocumentLink) var : null;
   }

   /** Loads the related document from its datastore, or null when the workflow has none. */
   public Document loadRelatedDocument( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException
   {
      DocumentLink link = getRelatedDocument( contextData );
      if ( link == null )
         return null;
      Application application = contextData.getApplication();
      Datastore datastore = link.getDatastoreName() != null ? application.getDatastore( link.getDatastoreName() ) : null;
      if ( datastore == null )
         datastore = application.getDefaultDatastore();
      try
      {
         return datastore.getDocument( link );
      }
      catch ( Exception ex )
      {
         throw new com.opensymphony.workflow.WorkflowException( "Cannot load " + link, ex );
      }
   }

   /** Whether an instance of this workflow runs on the related document given in the arguments. */
   public boolean hasStarted( Application application, Map<String, Object> args )
   {
      String field = getRelatedDocumentFieldName();
      return field != null && args.get( field ) != null
         && WorkflowContainer.getInstance().isRunning( application.getClientId(), this, field, args.get( field ) );
   }

   public boolean isStillValid( ContextData contextData )
   {
      return true;
   }

   public String createInstanceMarker( ContextData contextData )
   {
      DocumentLink link = getRelatedDocument( contextData );
      return link != null ? link.toString() : contextData.getWorkflowId();
   }

   public String createInstanceMarker( Application application, Map<String, Object> args )
   {
      String field = getRelatedDocumentFieldName();
      return field != null && args.get( field ) != null ? args.get( field ).toString() : null;
   }

   public void initActions( ContextData contextData, int level ) throws com.opensymphony.workflow.WorkflowException
   {
   }

   public void beforeVote( ContextData contextData, Ballot ballot, Vote vote )
      throws com.opensymphony.workflow.WorkflowException, VoteInvalidException
   {
   }

   public void afterVote( ContextData contextData, Ballot ballot, Vote vote )
      throws com.opensymphony.workflow.WorkflowException
   {
   }

   /** The chart of an extra action of the workflow that a voter chose in the ballot; null when it has none. */
   public com.cyteto.v20.chart.ChartResult performChart( com.cyteto.v20.application.Action action, Ballot ballot,
      ContextData contextData )
   {
      return null;
   }

   /** Runs an extra action of the workflow (one of getActions) that a voter chose in the ballot. */
   public void performExtraAction( com.cyteto.v20.application.Action action, Ballot ballot, ContextData contextData )
   {
   }

   public void approvalActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException
   {
   }

   public void rejectionActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException
   {
   }

   public void cancelActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException
   {
   }
}
