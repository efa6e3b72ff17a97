/*
 * Drives the clearance state of a travel document through a workflow. Starting the workflow writes
 * APPLIED_FOR_CLEARANCE into TravelChecked, approval writes CLEARED and rejection writes
 * CLEARANCE_DENIED. The travel link arrives as the transient variable travel, is persisted in
 * initActions at level 1 and is read back with unpersist by approval, rejection and
 * createInstanceMarker. hasStarted treats a travel already applied for or cleared as running.
 * Instance markers come from the travel's first key.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public class TravelApplication extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {

    /**
     * Registers a single workflow field, travel, typed after the Travel field of Receipt. Its name
     * is the key used in every other method here.
     */
    public TravelApplication( final Application application ) {

        super( application.getComponentOfType( Voters.class ), application,
                ProjectileWorkflow.Type.TravelApplication.name() );

        SimpleDocumentField documentField = new SimpleDocumentField(
                application.getTemplate( "Default", "Receipt" ).getField( "Travel" ) );
        documentField.getPropertiesMap().put( "Enabled", new Value( false ) );

        SimpleWorkflowField workflowField = new SimpleWorkflowField( "travel", documentField );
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
    public void initActions( final ContextData contextData, final int level )
            throws WorkflowException {

        if( level == 1 ) {

            contextData.persistVar( "travel" );
            // At start the transient value is a DocumentLink; later steps get a Value from
            // unpersist and take its link instead.
            DocumentLink link = ( DocumentLink )contextData.getTransientVars().get( "travel" );

            // A failure to load or save aborts the start with a WorkflowException. An
            // AccessException is swallowed, so the workflow goes on with TravelChecked unchanged.
            try {
                link.setAccessControl( false );
                Document document = contextData.getApplication().getDocument( link );
                document.setValue( "TravelChecked",
                        TravelStatus.APPLIED_FOR_CLEARANCE.getName() );
                document.save( true );
            } catch( DataNotFoundException ex ) {
                throw new WorkflowException( "Cannot load travel '" + link + "'", ex );
            } catch( AccessException ex ) {
                // access errors are ignored
            } catch( DatastoreException ex ) {
                throw new WorkflowException( "Error setting travel state to APPLIED '" + link + "'", ex );
            } catch( ApplicationException ex ) {
                throw new WorkflowException( "Error setting travel state to APPLIED '" + link + "'", ex );
            }

        }

    }

    @Override
    public void approvalActions( final ContextData contextData ) throws WorkflowException {

        final Application application = contextData.getApplication();
        String exceptionMessage = application.getCaption( "Workflow", "Cannot approve travel document" );
        try {

            // Without a persisted travel link there is nothing to update, and approval ends
            // without error. Any exception is rethrown as a WorkflowException carrying the
            // localized message.
            Value travelLink = ( Value )contextData.unpersist( "travel" );
            if( travelLink != null && travelLink.documentLinkValue() != null ) {

                DocumentLink link = travelLink.documentLinkValue();
                link.setAccessControl( false );
                Document travelDoc = application.getDocument( link );
                travelDoc.setValue( "TravelChecked", TravelStatus.CLEARED.getName() );
                travelDoc.save( true );

            }

        } catch( DatastoreException ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        } catch( Exception ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        }

    }

    @Override
    public void rejectionActions( final ContextData contextData ) throws WorkflowException {

        final Application application = contextData.getApplication();
        String exceptionMessage = application.getCaption( "Workflow", "Cannot reject travel document" );

        try {

            // Same steps as approvalActions, but it writes CLEARANCE_DENIED.
            Value travelLink = ( Value )contextData.unpersist( "travel" );
            if( travelLink != null && travelLink.documentLinkValue() != null ) {

                DocumentLink link = travelLink.documentLinkValue();
                link.setAccessControl( false );
                Document travelDoc = application.getDocument( link );
                travelDoc.setValue( "TravelChecked", TravelStatus.CLEARANCE_DENIED.getName() );
                travelDoc.save( true );

            }

        } catch( DatastoreException ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        } catch( Exception ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        }

    }

    @Override
    public void cancelActions( final ContextData contextData ) throws WorkflowException {
    }

    /**
     * First defers to the superclass check. Otherwise the travel's TravelChecked value decides:
     * APPLIED_FOR_CLEARANCE or CLEARED gives true, while CLEARANCE_DENIED gives false, so a denied
     * travel can be applied for again. An unknown status name gives false. A missing travel
     * argument fails at setAccessControl, and that failure, like any other, is logged and returns
     * false.
     */
    @Override
    public boolean hasStarted( final Application application, final Map< String, Object > argsMap ) {

        if( super.hasStarted( application, argsMap ) ) {
            return true;
        }

        try {

            DocumentLink link = ( DocumentLink )argsMap.get( "travel" );
            link.setAccessControl( false );
            Document document = application.getDocument( link );
            try {

                TravelStatus travelStatus = TravelStatus.forName( document.stringValue( "TravelChecked" ) );
                return travelStatus == TravelStatus.APPLIED_FOR_CLEARANCE || travelStatus == TravelStatus.CLEARED;

            } catch( ClassNotFoundException ex ) {
                return false;
            }

        } catch( Exception ex ) {
            application.log( ex );
        }

        return false;

    }

    @Override
    protected String getRelatedDocumentFieldName() {
        return "travel";
    }

    /**
     * Builds the marker from the persisted travel value. Any exception is reported through
     * BSM.fatal and gives null.
     */
    @Override
    public String createInstanceMarker( ContextData contextData ) {

        try {

            Value travelLink = ( Value )contextData.unpersist( "travel" );
            if( J.isNull( travelLink ) ) {
                return null;
            }
            return createInstanceMarker( contextData.getApplication(), travelLink.documentLinkValue() );

        } catch( Exception ex ) {
            BSM.fatal( ex, "Error creating instance marker for workflow instance" );
            return null;
        }

    }

    /**
     * Variant for start arguments, where travel is a plain DocumentLink. It shares the private
     * helper, so a travel yields the same marker from start arguments as from persisted context.
     */
    public String createInstanceMarker( Application application, Map< String, Object > argsMap ) {

        DocumentLink travelLink = ( DocumentLink )argsMap.get( "travel" );
        return createInstanceMarker( application, travelLink );

    }

    /**
     * A null link gives null. Otherwise the marker is the first key that Links.getFirstKey returns
     * for the travel. A DataNotFoundException is logged and gives null.
     */
    private String createInstanceMarker(
            final Application application, DocumentLink travelLink ) {

        if( travelLink == null ) {
            return null;
        } else {
            try {
                return Links.getFirstKey( application, travelLink );
            } catch( DataNotFoundException ex ) {
                application.log( ex );
                return null;
            }
        }

    }

    @Override
    public void reloadActionsAndFields( final Application application, WorkflowUser delegator ) {
    }

}
