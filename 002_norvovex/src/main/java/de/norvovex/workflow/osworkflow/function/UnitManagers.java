package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.Set;

/**
 * A prefunction which returns the managers of the unit of a given
 * employee (or user). The optional argument "deep" is passed on to the
 * lookup of the managers.
 */
public class UnitManagers extends AbstractProjectileFunction {

    /**
     * Without a "deep" arg the manager lookup is shallow.
     */
    private static final boolean DEFAULT_DEEP = false;
    
    public void execute(Map transientVars, Map args,
            PropertySet ps) throws WorkflowException {
        
        // get the context
        BsmActionContext context = (BsmActionContext) transientVars.get("context");
        Application application = context.getApplication();
        
        // get the workflow user
        WorkflowUser employee = getWorkflowUser("employee", context, args, 
				transientVars);

        // get the directory service
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        boolean deep = DEFAULT_DEEP;
        if (args.containsKey("deep")) {
            // Any value other than "true" (case-insensitive) gives false.
            deep = Boolean.valueOf((String)args.get("deep")).booleanValue();
        }
                
        // get the manager
        Set unitManagers = 
            de.norvovex.workflow.util.UnitManagers.getUnitManagers(
            		employee, 
					application.getAccessManager(),
	        		directoryService,
                    deep);

        String var = OsWorkflowUtils.getArg(this, args, "variable");
        // The resulting set replaces any earlier value of the named transient variable.
        transientVars.put(var, unitManagers);
    }            
    
    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }


}
