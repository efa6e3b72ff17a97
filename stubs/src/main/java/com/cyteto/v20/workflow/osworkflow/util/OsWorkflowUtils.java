// Stand-in for the platform's helpers of OSWorkflow functions, written from the application's callers.
package com.cyteto.v20.workflow.osworkflow.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Map;

public class OsWorkflowUtils
{
   private static final String LINK = "link:";

   /** The text under which a workflow value is kept in the workflow's property set. */
   public static String mapObjectToString( Value value )
   {
      if ( value == null || value.isNull() )
         return null;
      if ( value.getObject() instanceof DocumentLink )
      {
         DocumentLink link = (DocumentLink) value.getObject();
         return LINK + link.getDatastoreName() + "\t" + link.getType() + "\t" + link.getKey();
      }
      return value.stringValue();
   }

   /** The object of a text kept in a workflow's property set: a Value holding a document link, or the text. */
   public static Object mapStringToObject( String text )
   {
      if ( text == null || !text.startsWith( LINK ) )
         return text;
      String[] parts = text.substring( LINK.length() ).split( "\t", 3 );
      if ( parts.length < 3 )
         return text;
      Value key = parts[2].matches( "-?[0-9]+" ) ? new Value( Integer.parseInt( parts[2] ) ) : new Value( parts[2] );
      return new Value( new DocumentLink( "null".equals( parts[0] ) ? null : parts[0], parts[1], key ) );
   }

   /** The argument of the function with the name, or null. */
   public static String getArg( Object function, Map args, String name )
   {
      Object arg = args.get( name );
      return arg == null ? null : arg.toString();
   }

   /** The ballot of the name of the workflow entry in the variables ("entry"). */
   public static Ballot getBallot( Map transientVars, String name ) throws WorkflowException
   {
      WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
      if ( entry == null )
         throw new WorkflowException( "No workflow entry for ballot " + name );
      Ballot ballot = WorkflowContainer.getInstance().getBallot( entry.getId() + "/" + name );
      if ( ballot == null )
         throw new WorkflowException( "No ballot " + name + " in workflow " + entry.getId() );
      return ballot;
   }

   /**
    * Whether the ballot's workflow is still valid; a workflow its class finds no longer valid is cancelled, and
    * false returned.
    */
   public static boolean checkIsStillValid( Application application, Ballot ballot )
   {
      WorkflowContainer container = WorkflowContainer.getInstance();
      if ( !container.checkWorkflowStillExisting( ballot.getWorkflowId() ) )
         return false;
      ContextData contextData = new ContextData( application, ballot );
      if ( contextData.getWorkflowClass().isStillValid( contextData ) )
         return true;
      try
      {
         container.cancel( application, ballot.getWorkflowId() );
      }
      catch ( WorkflowException ex )
      {
         application.log( ex );
         container.close( ballot.getWorkflowId(), "cancelled" );
      }
      return false;
   }
}
