/*
 * Approves the holiday of the employee named by the "employee" argument over the date range held
 * in the transient variables, using an entity factory on the default datastore. Only the approval
 * call is guarded: any exception it throws becomes a WorkflowException whose message names the
 * employee and both dates.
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
 * Approve holiday application
 */
public class ApproveHoliday extends AbstractProjectileFunction {


    @Override
    public void execute( ContextData contextData ) throws WorkflowException {
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException {
        // The context, employee and date lookups run outside the try, so failures here propagate
        // without the descriptive message.
        BsmActionContext context = (BsmActionContext) transientVars
            .get( "context" );
        Application application = context.getApplication();
        EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );

        WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
        Employee employee = getEmployee( workflowEmployee, context );

        String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
        String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
        Date startDate = (Date) transientVars.get( startDateVar );
        Date endDate = (Date) transientVars.get( endDateVar );
        try {
            employee.approveHoliday( startDate, endDate, entityFactory );
        } catch ( Exception ex ) {
            // The employee appears through its toString() and the dates in Date.toString() form. A
            // null date prints as "null".
            throw new WorkflowException(
                "Cannot approve holiday " + employee + " " + startDate + " - " + endDate, ex );
        }
    }
}
