/*
 * Runs the management decision on a controlling sheet, linked through the context variable
 * "document". Each ballot shows editable CFP and TFP fields, modelled on the sheet's FinalCFP and
 * FinalTFP fields. beforeVote requires both values on an agreeing vote and saves them to the sheet
 * before the vote counts; a missing value or failed save refuses the vote. afterVote mails the
 * sheet with the voter's comment on disagreement. Approval sets Status "F" and ManagementState
 * "Finished" and sends two notification mails. Rejection sets Status "E", and cancellation sets
 * Status "D".
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.util.ControllingSheetUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class SalesPipelineConfirmationManagementDecision
  extends com.cyteto.v20.workflow.base.AbstractWorkflowClass {


  public SalesPipelineConfirmationManagementDecision( Application application ) {
    super(
      application.getComponentOfType( Voters.class ),
      application,
      ProjectileWorkflow.Type.SalesPipelineConfirmationManagementDecision.name()
    );

    // --- add fields.

    SimpleDocumentField documentField = new SimpleDocumentField();
    documentField.setType( ( byte ) 8 );
    documentField.setName( "document" );
    documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
    documentField.setCaption( Loc.name("Document" ) );

    SimpleWorkflowField workflowField = new SimpleWorkflowField( "document", documentField );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );

    workflowProperties.addField( workflowField );

    // field 1:
    
    documentField = new SimpleDocumentField( application.getTemplate( "ControllingSheet" ).getField( "FinalCFP" ) );
    documentField.getPropertiesMap().put( "Enabled", new Value( true ) );
    
    // The names "CFP" and "TFP" are the keys beforeVote reads from the vote's dialog values.
    workflowField = new SimpleWorkflowField( "CFP", documentField );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( false );
    workflowField.setShowInLongMessage( false );

    workflowProperties.addField( workflowField );

    // field 2:
    
    documentField = new SimpleDocumentField( application.getTemplate( "ControllingSheet" ).getField( "FinalTFP" ) );
    documentField.getPropertiesMap().put( "Enabled", new Value( true ) );
    
    workflowField = new SimpleWorkflowField( "TFP", documentField );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( false );
    workflowField.setShowInLongMessage( false );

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

    if( level == 1 ) {
      contextData.persistVar( "document" );
    }
  }

  /**
   * At this point the data - the Focal Points - are saved to the ControllingSheet.
   */
  public void beforeVote(
    ContextData contextData,
    Ballot ballot,
    Vote vote
  ) throws WorkflowException, VoteInvalidException {

    // There is no null check here, so on an agreeing vote the related sheet must load.
    Document sheet = loadRelatedDocument( contextData );

    Map < String, Value > dialogValues = vote.getDialogValues();
    Value cfp = dialogValues.get( "CFP" );
    Value tfp = dialogValues.get( "TFP" );

    // Only agreeing votes are validated and stored. A disagreeing vote passes with whatever the
    // dialog holds.
    if( vote.getAgree() ) {
      // A missing key and a present but null value are both refused before anything is written to
      // the sheet.
      if( cfp == null || cfp.isNull() || tfp == null || tfp.isNull() ) {
        throw new VoteInvalidException(
          Loc.untranslated( "Commercial Focal Point and Technical Focal Point must not be empty" )
        );
      }

      sheet.setValue( "FinalCFP", cfp );
      sheet.setValue( "FinalTFP", tfp );
      try {
        sheet.save( true, false );
      }
      catch( Exception ex ) {
        // A failed save refuses the vote with a message that names the sheet. The caught
        // exception's own details are not included.
        throw new VoteInvalidException(
          Loc.untranslated(
            "Could not store Commercial Focal Point and Technical Focal Point in "
            + sheet.getDisplayName()
          )
        );
      }
    }
  }

  public void afterVote(
    ContextData contextData,
    Ballot ballot,
    Vote vote
  ) throws WorkflowException {

    Document sheet = loadRelatedDocument( contextData );
    // The mail body is the localized "Rejected" text followed by the comment. For example, the
    // comment "budget unclear" becomes "<Rejected text>: budget unclear".
    if( sheet != null && ! vote.getAgree() ) {
      String message
        = new LocalizedString( "Workflow", "Rejected" ).toString( sheet.getApplication() )
        + ": " + vote.getComment();
      try {
        ControllingSheetUtils.createAndSendMail( sheet, "E", message );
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
      sheet.setValue( "Status", "F" );
      sheet.setValue( "ManagementState", "Finished" );

      try {
        // The two mails are sent only after the save succeeds. If the save throws, neither mail
        // goes out, and the error is ignored.
        sheet.save( true, false );
        ControllingSheetUtils.createAndSendMail( sheet, "StateF_Commercial" );
        ControllingSheetUtils.createAndSendMail( sheet, "StateF_Technical" );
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
      // Rejection sets Status "E" without sending mail; mails for disagreement go out per vote in
      // afterVote.
      sheet.setValue( "Status", "E" );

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
  public void cancelActions( ContextData contextData )
    throws WorkflowException {
    
    Document sheet = loadRelatedDocument( contextData );
    
    if( sheet != null ) {
      // Cancellation sets Status "D", distinct from the approval and rejection states.
      sheet.setValue( "Status", "D" );
      
      try {
        sheet.save( true, false );
      }
      catch( Exception ex ) {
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
      // The workflow stays valid while the sheet loads. A WorkflowException is logged and ends
      // validity.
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
   * Nothing to reload: the three fields are built once in the constructor.
   */
  public void reloadActionsAndFields(
    Application application,
    WorkflowUser delegator 
  ) {
  }
}
