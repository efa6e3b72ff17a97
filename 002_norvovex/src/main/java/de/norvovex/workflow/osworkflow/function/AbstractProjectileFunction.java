package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.workflow.FunctionProvider;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.workflows.ProjectileWorkflowStandards;

import java.util.Map;

/**
 * Abstract function implementation
 */
public abstract class AbstractProjectileFunction extends AbstractFunction
    implements WorkflowStandards, ProjectileWorkflowStandards, FunctionProvider {


    /**
     * Get the employee document from the context data (which contains the transient vars map and allows access to the
     * application)
     * 
     * @param user
     * @param contextData
     * 
     * @return employee the employee
     */
    public static Employee getEmployee( WorkflowUser user, ContextData contextData ) {
        // Resolves the real user through the DirectoryService component and wraps the resulting
        // document as an Employee.
        Application application = contextData.getApplication();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        Document employeeDocument = directoryService.remapUser( (User) user.getRealUser() );
        // The remapped document is bound to the current application before it is wrapped in an
        // entity.
        employeeDocument.setApplication( application );
        // The cast assumes the factory yields an Employee for a remapped user document; anything
        // else throws ClassCastException.
        return (Employee) DocumentEntityFactory.create( employeeDocument );
    }


    /**
     * @param transientVars the transient variablis map
     * @return the config
     */
    public static ProjectWorkflowConfig getProjectWorkflowConfig( Map transientVars ) {
        // Expects the action context under the key "context"; if it is absent, the next line
        // throws NullPointerException.
        BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
        Application application = context.getApplication();
        return application.getComponentOfType( ProjectWorkflowConfig.class );
    }


    /**
     * Get the employee document from the context data (which contains the transient vars map and allows access to the
     * application)
     * 
     * @param user
     * @param contextData
     * 
     * @return employee the employee
     */
    public Employee getEmployee( WorkflowUser user, BsmActionContext contextData ) {
        // Same lookup as the static variant, but takes the BsmActionContext directly, so callers
        // need not build ContextData.
        Application application = contextData.getApplication();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        Document employeeDocument = directoryService.remapUser( (User) user.getRealUser() );
        employeeDocument.setApplication( application );
        return (Employee) DocumentEntityFactory.create( employeeDocument );
    }
}
