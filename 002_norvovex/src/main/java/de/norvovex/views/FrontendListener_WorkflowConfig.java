/*
 * Builds a help text for a workflow configuration document that lists the parameters usable in
 * mails. The workflow class is looked up by the document's Name, or by
 * AlternativeWorkflowClassName when that is non-blank. Its related document type and each workflow
 * property are written as "$name (caption)", followed by two template lines for linked fields. If
 * no class matches, nothing is shown.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;

import java.awt.event.ActionEvent;

public class FrontendListener_WorkflowConfig
extends AbstractFrontendListener
{

  private static final long serialVersionUID = 1L;


  /**
   * Show help for naming mail parameters
   */
  public void showMailParameters( ActionEvent event, View view )
  throws Exception
  {

    Application application = view.getApplication();
    Document document = view.getDocument();
      
    String workflowName = document.stringValue( "Name" );
    String alternativeName = document.stringValue( "AlternativeWorkflowClassName" );
    // A blank alternative name is ignored: "  " trims to length 0, so Name is still used.
    if ( alternativeName != null && alternativeName.trim().length() > 0 )
    {
      workflowName = alternativeName;
    }

    // Workflow classes are resolved through the shared WorkflowContainer instance; a name that
    // matches no class yields null.
    WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
    WorkflowClass workflowClass = 
      workflowContainer.getWorkflowClassByName( workflowName );
    
    if ( workflowClass != null )
    {
      WorkflowProperties workflowProperties =
        workflowClass.getWorkflowProperties();
      StringList message = new StringList( "\n" );
      // Labels and the related document type are localised for the current application through
      // Loc.
      message.add( Loc.name( "Related Document" ).toString( application ) 
                   +  ": " 
                   + Loc.name( workflowClass.getRelatedDocumentType() )
                     .toString( application ) );
      message.add( "" );
      message.add( "Parameter:" );
      // Properties are listed in the index order of WorkflowProperties.
      for ( int i = 0; i < workflowProperties.size(); i++ )
      {
        WorkflowField field = workflowProperties.get( i );
        String name = field.getPropertyName();
        String caption =
          field.getDocumentField().getCaption().toString( application );
        // A property "customer" whose field caption is "Customer" appears as "$customer
        // (Customer)".
        message.add( "$" + name + " (" + caption + ")" );
      }
      message.add( "" );
      message.add( Loc.name( "LinkedAdditionalFields" ).toString( application )
                   + ": " );
      // These two lines are literal template examples shown to the user, not evaluated here.
      message.add( "$document.getValue( \"FieldName\" )" );
      message.add( "$document.getLinked( \"FieldName.LinkedFieldName\" )" );
      message.add( "" );
      application.showMessage( message.toString() );
    }
    
  }


}
