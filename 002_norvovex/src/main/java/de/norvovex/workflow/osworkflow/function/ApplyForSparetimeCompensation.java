/*
 * Resolves an employee and a date range from the workflow's transient variables and has the
 * employee entity apply for spare time compensation, passing the Projectile component and an
 * entity factory over the default datastore. Both ApplicationException and DatastoreException
 * become a WorkflowException with one shared message.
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
 * Apply for sparetime compensation
 */
public class ApplyForSparetimeCompensation extends AbstractProjectileFunction {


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
            // The Projectile component is looked up by type from the application and passed
            // through unchanged to the employee entity.
            de.norvovex.projectile.Projectile projectile = application
                .getComponentOfType( de.norvovex.projectile.Projectile.class );

            WorkflowUser workflowEmployee = getWorkflowUser( "employee", context, args, transientVars );
            // getEmployee remaps the workflow user's real user through the DirectoryService and
            // attaches this application to the resulting document before wrapping it as an
            // Employee.
            Employee employee = getEmployee( workflowEmployee, context );

            String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate" );
            String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate" );
            // For example, with an endDate argument of "compEnd", endDate is
            // transientVars.get("compEnd"). A missing entry gives null, which is passed on as is.
            Date startDate = (Date) transientVars.get( startDateVar );
            Date endDate = (Date) transientVars.get( endDateVar );
            EntityFactory entityFactory = new DocumentEntityFactory( application.getDefaultDatastore() );
            employee.applyForSparetimeCompensation( projectile, startDate, endDate, entityFactory );

        } catch ( ApplicationException ex ) {
            throw new WorkflowException( "Cannot apply for spare time compensation", ex );
        } catch ( DatastoreException ex ) {
            throw new WorkflowException( "Cannot apply for spare time compensation", ex );
        }
    }
}
