/*
 * Marks the travel document named by the "travel" argument as checked by setting its TravelChecked
 * field, then saves it. Failures of three kinds during lookup, update or save are rethrown as
 * WorkflowException with a caption from the application.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * Approve travel application
 */
public class ApproveTravel extends AbstractProjectileFunction {


    @Override
    public void execute( ContextData contextData ) throws WorkflowException {
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException {
        BsmActionContext context = (BsmActionContext) transientVars
            .get( "context" );
        Application application = context.getApplication();

        // The caption is resolved before the try so every catch branch can use it. Its own lookup
        // is not guarded.
        String exceptionMessage = application.getCaption( "Workflow", "Cannot approve travel document" );
        try {
            Document travelDoc = TravelUtil.getTravel( this, "travel", context, args, transientVars );
            travelDoc.setValue( "TravelChecked", "checked and confirmed" );
            travelDoc.save( true );
        } catch ( DataNotFoundException ex ) {
            // DataNotFoundException, DatastoreException and ApplicationException all get the same
            // caption. Any other exception passes through unwrapped.
            throw new WorkflowException( exceptionMessage, ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        } catch ( ApplicationException ex ) {
            throw new WorkflowException( exceptionMessage, ex );
        }
    }
}
