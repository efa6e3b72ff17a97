/*
 * Approves spare time compensation for the employee named by the "employee" argument over a date
 * range read from the transient variables, with an entity factory on the default datastore. Only
 * the approval call sits in the try; any exception it raises is rethrown as a WorkflowException
 * carrying the employee and the dates.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.util.Date;
import java.util.Map;

/**
 * Approve sparetime compensation application
 */
public class ApproveSparetimeCompensation extends AbstractProjectileFunction {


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
        EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );

        // getEmployee turns the workflow user into an Employee by remapping its real user through
        // the DirectoryService and binding the document to this application.
        WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
        Employee employee = getEmployee( workflowEmployee, context );

        String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
        String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
        Date startDate = (Date) transientVars.get( startDateVar );
        Date endDate = (Date) transientVars.get( endDateVar );
        try {
            employee.approveSparetimeCompensation( startDate, endDate, entityFactory );
        } catch ( Exception ex ) {
            // Catching Exception wraps checked and unchecked failures alike. A missing date
            // variable shows up in the message as "null".
            throw new WorkflowException(
                "Cannot approve spare time compensation " + employee + " " + startDate + " - " + endDate, ex );
        }
    }
}
