/*
 * Reads an employee and a date range from the running workflow and asks that employee's entity to
 * apply for holiday through the Projectile component, with an entity factory over the
 * application's default datastore. ApplicationException and DatastoreException are both rethrown
 * as WorkflowException with the same message.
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
 * Apply for holidays
 */
public class ApplyForHoliday extends AbstractProjectileFunction {


    @Override
    public void execute( ContextData contextData ) throws WorkflowException {
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException {
        try {
            // The engine's transient map carries the action context under the key "context". Any
            // other object there fails the cast with a ClassCastException, which is not wrapped.
            BsmActionContext context = (BsmActionContext) transientVars
                .get( "context" );
            Application application = context.getApplication();
            de.norvovex.projectile.Projectile projectile = application
                .getComponentOfType( de.norvovex.projectile.Projectile.class );
            
            // The workflow user comes from the argument named "employee". getEmployee then remaps
            // it through the DirectoryService into an Employee entity bound to this application.
            WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
            Employee employee = getEmployee( workflowEmployee, context );

            // The arguments hold variable names, not dates: if startDate is "holidayStart", the
            // date is read from transientVars under "holidayStart", and an absent variable yields
            // null.
            String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
            String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
            Date startDate = (Date) transientVars.get( startDateVar );
            Date endDate = (Date) transientVars.get( endDateVar );
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );

            employee.applyForHoliday( projectile, startDate, endDate, entityFactory );

        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot apply for holiday", ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( "Cannot apply for holiday", ex );
        }
    }
}
