/*
 * Tracks the check of a travel through a workflow: the start persists the travel link and sets the
 * travel's TravelChecked field to checking, and the outcome overwrites it with confirmed or
 * rejected. Every step finds the document through the link persisted at level 1, so without that
 * link no status is written.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

/**
 * Workflow for checking a travel: the travel's "TravelChecked" state is checking while the
 * workflow runs, then checked and confirmed or checked but rejected.
 */
public class TravelConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    public TravelConfirmation( final Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TravelConfirmation.name() );

        // The link is displayed like the Receipt template's Travel field and disabled, so the
        // ballot and both messages show it without letting it be edited.
        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Receipt" ).getField( "Travel" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );

        SimpleWorkflowField workflowField = new SimpleWorkflowField( TRAVEL_LINK_VAR, documentField );
        workflowField.setShowInBallotView( true );
        workflowField.setShowInShortMessage( true );
        workflowField.setShowInLongMessage( true );
        workflowProperties.addField( workflowField );
    }

    @Override
    public List<Action> getActions() {
        return extraActions;
    }

    @Override
    public WorkflowProperties getWorkflowProperties() {
        // Returns the properties holding the travel field added in the constructor.
        return workflowProperties;
    }

    @Override
    public void initActions( final ContextData contextData, final int level ) throws WorkflowException {
        if( level == 1 ) {
            // The link has to be persisted before setState, which reads it with unpersist.
            contextData.persistVar( TRAVEL_LINK_VAR );
            setState( contextData, TravelStatus.CHECKING );
        }
    }

    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {
        // Approval and rejection replace the checking status set at start.
        setState( contextData, TravelStatus.CHECKED_AND_CONFIRMED );
    }

    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {
        setState( contextData, TravelStatus.CHECKED_BUT_REJECTED );
    }

    /**
     * Stores the state in the TravelChecked field of the workflow's document (read without access
     * control, so that the voters need no access to it).
     */
    private void setState( final ContextData contextData, final TravelStatus state ) throws WorkflowException {
        Value value = contextData.unpersist( TRAVEL_LINK_VAR );
        // A missing or empty link ends the step without error.
        if( value == null || value.isNull() ) {
            return;
        }
        DocumentLink link = value.documentLinkValue();
        try {
            link.setAccessControl( false );
            Document document = contextData.getApplication().getDocument( link );
            document.setValue( "TravelChecked", state.getName() );
            // Saving right away stores the status as soon as the step runs.
            document.save( true );
        } catch( Exception ex ) {
            // Each failure is rethrown as a WorkflowException with the link and the status name in
            // its text.
            throw new WorkflowException( "Cannot set the state of '" + link + "' to " + state.getName(), ex );
        }
    }

    @Override
    protected String getRelatedDocumentFieldName() {
        // The travel link names the related document.
        return TRAVEL_LINK_VAR;
    }

}
