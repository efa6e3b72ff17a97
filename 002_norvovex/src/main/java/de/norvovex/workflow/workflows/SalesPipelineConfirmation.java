/*
 * Runs a vote on one controlling sheet, whose link is kept in the context variable "document".
 * Each vote is recorded on the sheet in a per-voter result record for the commercial or technical
 * group. The record advances through a first and a second turn, and the sheet's group state is
 * updated to match. Approval and rejection both set the sheet's Status to "X1", and cancellation
 * sets it to "A". Save errors in these hooks are swallowed, and the workflow stays valid only
 * while the sheet can still be loaded.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

public class SalesPipelineConfirmation
  extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {


  /**
   * The voter list comes from the application's Voters component and is passed to the superclass
   * with the workflow type name.
   */
  public SalesPipelineConfirmation( Application application ) {
    super(
      application.getComponentOfType( Voters.class ),
      application,
      ProjectileWorkflow.Type.SalesPipelineConfirmation.name()
    );

    // --- add fields.

    SimpleDocumentField documentField = new SimpleDocumentField();
    documentField.setType( ( byte ) 8 );
    documentField.setName( "document" );
    documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
    documentField.setCaption( Loc.name("Document" ) );

    // The workflow field name "document" matches getRelatedDocumentFieldName and the variable
    // persisted in initActions. loadRelatedDocument relies on that match to find the sheet.
    SimpleWorkflowField workflowField = new SimpleWorkflowField( "document", documentField );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );

    workflowProperties.addField( workflowField );
  }


  public List < Action > getActions() {

    return extraActions;
  }
  
  public WorkflowProperties getWorkflowProperties() {

    return workflowProperties;
  }

  /**
   * Name of the field which stores the document in question...
   */
  protected String getRelatedDocumentFieldName() {

    return "document";
  }

  public void initActions( ContextData contextData, int level ) throws WorkflowException {

    // The document variable is persisted only at level 1.
    if( level == 1 ) {
      contextData.persistVar( "document" );
    }
  }

  public void afterVote(
    ContextData contextData,
    Ballot ballot,
    Vote vote
  ) throws WorkflowException {

    String groupName = ballot.getName();
    String note = vote.getComment();
    // Agreement is stored as "1" and disagreement as "0" in the vote result.
    String reply = vote.getAgree() ? "1" : "0";
    User user = ( User ) vote.getVoter().getRealUser();

    Document sheet = loadRelatedDocument( contextData );

    if( sheet != null && groupName != null ) {
      try {
        // For groups other than the commercial and technical ones, fieldName stays null and is
        // passed on as null.
        String fieldName = null;
        if( groupName.equals( MetaGroup.Type.CommercialEmployees.name() ) ) {
          fieldName = "CommercialFPA";
        }
        else if( groupName.equals( MetaGroup.Type.TechnicalEmployees.name() ) ) {
          fieldName = "TechnicalFPA";
        }

        Document voteResult = ControllingSheetUtils.getVoteResult( sheet, user, fieldName );
        if( voteResult != null ) {
          // Turn 0 records the first vote and Turn 1 the second. Any other value leaves the
          // record's values unchanged, yet it is still saved. Example: at Turn 0, an agreeing
          // commercial vote stores FirstVote "1", sets Turn to 1 and sets CommercialState to "1st
          // turn".
          int turn = voteResult.intValue( "Turn" );

          if( turn == 0 ) {
            voteResult.setValue( "FirstVote", reply );
            voteResult.setValue( "Note", note );
            voteResult.setValue( "Turn", 1 );
            if( groupName.equals( MetaGroup.Type.CommercialEmployees.name() ) ) {
              sheet.setValue( "CommercialState", "1st turn" );
            }
            else if( groupName.equals( MetaGroup.Type.TechnicalEmployees.name() ) ) {
              sheet.setValue( "TechnicalState", "1st turn" );
            }
          }
          else if( turn == 1 ) {
            voteResult.setValue( "SecondVote", reply );
            voteResult.setValue( "Note1", note );
            voteResult.setValue( "Turn", 2 );
            if( groupName.equals( MetaGroup.Type.CommercialEmployees.name() ) ) {
              sheet.setValue( "CommercialState", "2nd turn" );
            }
            else if( groupName.equals( MetaGroup.Type.TechnicalEmployees.name() ) ) {
              sheet.setValue( "TechnicalState", "2nd turn" );
            }
          }
          voteResult.save( true, false );

          // The sheet is saved only when a state field was changed above.
          if( sheet.needSave() ) {
            sheet.save( true, false );
          }
        }
      }
      catch( Exception ex ) {
        // errors are ignored
      }
    }
  }

  /**
   * Workflow has been accepted.
   */
  public void approvalActions( ContextData contextData )
    throws WorkflowException {
    
    Document sheet = loadRelatedDocument( contextData );
    if( sheet != null ) {
      // Approval and rejection write the same Status value.
      sheet.setValue( "Status", "X1" );
      try {
        sheet.save( true, false );
      }
      catch( Exception ex ) {
        // errors are ignored
      }
    }
  }

  /**
   * Workflow has been rejected.
   */
  public void rejectionActions( ContextData contextData )
    throws WorkflowException {

    Document sheet = loadRelatedDocument( contextData );
    if( sheet != null ) {
      sheet.setValue( "Status", "X1" );
      try {
        sheet.save( true, false );
      }
      catch( Exception ex ) {
        // errors are ignored
      }
    }
  }


  /**
   * Workflow has been cancelled from outside. <br>Cleanup!
   */
  public void cancelActions( ContextData contextData ) throws WorkflowException {

    Document sheet = loadRelatedDocument( contextData );
    
    if( sheet != null ) {
      // Cancellation sets Status "A", distinct from the "X1" used when the workflow completes.
      sheet.setValue( "Status", "A" );

      try {
        sheet.save( true, false );
      } catch ( Exception ex ) {
        // errors are ignored
      }
    }
  }

  /**
   * Is workflow still valid and can continue or has something changed so that it should stop?
   */
  public boolean isStillValid( ContextData contextData ) {
    Application application = contextData.getApplication();
    try {
      // A WorkflowException while loading is logged and treated the same as a missing sheet, so
      // the workflow stops.
      Document sheet = loadRelatedDocument( contextData );
      
      if( sheet != null ) {
        return true;
      }
      else {
        return false;
      }
    }
    catch( WorkflowException ex ) {
      application.log( ex );
      return false;
    }
  }


  /**
   * Nothing to reload: the actions and fields are fixed in the constructor.
   */
  public void reloadActionsAndFields(
    Application application,
    WorkflowUser delegator 
  ) {
  }
}
