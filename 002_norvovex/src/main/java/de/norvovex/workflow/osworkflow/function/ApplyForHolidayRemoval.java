/*
 * Resolves an employee and a date range from the workflow's transient variables and calls the
 * employee entity's holiday-removal application, with an entity factory over the application's
 * default datastore. Unlike the holiday application, it passes no Projectile component.
 * ApplicationException and DatastoreException are rethrown as WorkflowException.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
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
 * Apply for holiday removal
 */
public class ApplyForHolidayRemoval extends AbstractProjectileFunction {


    @Override
    public void execute( ContextData contextData ) throws WorkflowException {
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException {
        try {
            BsmActionContext context = (BsmActionContext) transientVars
                .get( "context" );
            Application application = context.getApplication();

            // Resolving the "employee" argument and mapping it to an Employee both happen inside
            // the try, so any ApplicationException or DatastoreException they raise is wrapped as
            // well.
            WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
            Employee employee = getEmployee( workflowEmployee, context );

            String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
            String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
            // This is a two-step lookup: args map "startDate" and "endDate" to transient variable
            // names, and those variables must hold java.util.Date values or the cast fails.
            Date startDate = (Date) transientVars.get( startDateVar );
            Date endDate = (Date) transientVars.get( endDateVar );
            // A new factory is built from the default datastore on every call.
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
            employee.applyForHolidayRemoval( startDate, endDate, entityFactory );

        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot apply for holiday removal", ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( "Cannot apply for holiday removal", ex );
        }
    }
}
