/*
 * Runs a clearance workflow over one linked travel header document. The constructor registers a
 * workflow field, under TRAVEL_HEADER_VAR, built from the Travel template's TravelHeader field. At
 * level 1, initActions persists that variable and marks the document as applied for clearance. The
 * approval and rejection callbacks mark it cleared or denied. All three state changes go through
 * setState, which reads the persisted link back. It changes nothing when that variable holds no
 * value.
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
 * Workflow for clearing a travel header (the travels of one trip): its "TravelChecked" state is
 * applied for clearance at start, then cleared or clearance denied.
 */
public class TravelHeaderApplication extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    public TravelHeaderApplication( final Application application ) {

        // The voters come from the application's Voters component, and the workflow type name
        // comes from the ProjectileWorkflow type enum.
        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TravelHeaderApplication.name() );

        // Wraps the TravelHeader field definition of the Default Travel template, so the workflow
        // field has that field's type and settings. Its Enabled property is then set to false.
        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Travel" ).getField( "TravelHeader" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );

        // One variable name serves as both the workflow field's name and the related document
        // field name, which is how setState finds the link again.
        SimpleWorkflowField workflowField = new SimpleWorkflowField( TRAVEL_HEADER_VAR, documentField );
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
        return workflowProperties;
    }

    @Override
    public void initActions( final ContextData contextData, final int level ) throws WorkflowException {
        // Only the first level persists the link and sets the state; any other level leaves both
        // untouched.
        if( level == 1 ) {
            contextData.persistVar( TRAVEL_HEADER_VAR );
            setState( contextData, TravelStatus.APPLIED_FOR_CLEARANCE );
        }
    }

    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {
        // An approval overwrites whatever state is stored with the cleared state.
        setState( contextData, TravelStatus.CLEARED );
    }

    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {
        // A rejection stores the denied state in the same TravelChecked field that approval and
        // start write.
        setState( contextData, TravelStatus.CLEARANCE_DENIED );
    }

    /**
     * Stores the state in the TravelChecked field of the workflow's document (read without access
     * control, so that the voters need no access to it).
     */
    private void setState( final ContextData contextData, final TravelStatus state ) throws WorkflowException {
        // A missing variable or a null value returns quietly, so approval or rejection without a
        // stored link raises no error.
        Value value = contextData.unpersist( TRAVEL_HEADER_VAR );
        if( value == null || value.isNull() ) {
            return;
        }
        DocumentLink link = value.documentLinkValue();
        try {
            // Access control is switched off on the link before the document is loaded through it.
            link.setAccessControl( false );
            Document document = contextData.getApplication().getDocument( link );
            document.setValue( "TravelChecked", state.getName() );
            document.save( true );
        } catch( Exception ex ) {
            throw new WorkflowException( "Cannot set the state of '" + link + "' to " + state.getName(), ex );
        }
    }

    @Override
    protected String getRelatedDocumentFieldName() {
        // Points the base class at the same variable that the constructor registered and
        // initActions persists.
        return TRAVEL_HEADER_VAR;
    }

}
