/*
 * Moves a travel document through a clearance workflow: the start persists the travel application
 * link, and each step writes a status name into that document's TravelApplicationChecked field.
 * The link is persisted once at level 1 and read back by approval and rejection, so a workflow
 * started without it changes no document.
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

import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;

/**
 * Workflow for applying for a new travel: the travel application's "TravelApplicationChecked"
 * state is applied for clearance at start, then cleared or rejected.
 */
public class TravelApplicationNew extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    public TravelApplicationNew( final Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TravelApplicationNew.name() );

        // The ballot shows the link laid out like the Travel template's TravelApplicationDraft
        // field, disabled so it cannot be edited there.
        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Travel" ).getField( "TravelApplicationDraft" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );

        SimpleWorkflowField workflowField = new SimpleWorkflowField( TRAVEL_APPLICATIONLINK_VAR, documentField );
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
        // Returns the properties holding the link field added in the constructor.
        return workflowProperties;
    }

    @Override
    public void initActions( final ContextData contextData, final int level ) throws WorkflowException {
        if( level == 1 ) {
            // Persisting must come first, since setState reads the link back with unpersist.
            contextData.persistVar( TRAVEL_APPLICATIONLINK_VAR );
            setState( contextData, TravelApplicationStatus.APPLIED_FOR_CLEARANCE );
        }
    }

    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {
        // Approval and rejection run without a level check and overwrite the status the start set.
        setState( contextData, TravelApplicationStatus.CLEARED );
    }

    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {
        setState( contextData, TravelApplicationStatus.CHECKED_BUT_REJECTED );
    }

    /**
     * Stores the state in the TravelApplicationChecked field of the workflow's document (read without access
     * control, so that the voters need no access to it).
     */
    private void setState( final ContextData contextData, final TravelApplicationStatus state ) throws WorkflowException {
        Value value = contextData.unpersist( TRAVEL_APPLICATIONLINK_VAR );
        // No link, or an empty one, returns silently instead of failing the step.
        if( value == null || value.isNull() ) {
            return;
        }
        DocumentLink link = value.documentLinkValue();
        try {
            link.setAccessControl( false );
            Document document = contextData.getApplication().getDocument( link );
            document.setValue( "TravelApplicationChecked", state.getName() );
            // The change is saved at once, so each step leaves the document stored with its new
            // status.
            document.save( true );
        } catch( Exception ex ) {
            // Any failure to load, set or save becomes a WorkflowException naming the link and the
            // status.
            throw new WorkflowException( "Cannot set the state of '" + link + "' to " + state.getName(), ex );
        }
    }

    @Override
    protected String getRelatedDocumentFieldName() {
        // The travel application link names the related document.
        return TRAVEL_APPLICATIONLINK_VAR;
    }

}
