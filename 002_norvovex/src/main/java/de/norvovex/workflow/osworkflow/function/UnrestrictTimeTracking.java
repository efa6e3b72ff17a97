/*
 * Lifts the time-tracking restriction of the employee named by the "employee" argument and saves
 * the employee record. The workflow user is resolved first and then mapped to its Employee.
 * Application and datastore failures are both rethrown as WorkflowException with the same message.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Map;

public class UnrestrictTimeTracking extends AbstractProjectileFunction {

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		
		try {
			BsmActionContext context =  (BsmActionContext)transientVars.get("context");
			
			// workflow user
			WorkflowUser workflowEmployee = getWorkflowUser("employee", context, args, transientVars);
			
			// employee	    
			Employee employee = getEmployee(workflowEmployee, context);
		    
		    // unrestrict time tracking
			employee.unrestrictTimeTracking();
			// Saving after the change makes it persist. Without the save, the unrestriction would
			// exist only in memory.
			employee.save();
		    
		} catch (ApplicationException ae) {
			// The message alone does not tell whether the lookup, the unrestriction or the save
			// failed, so the wrapped cause must be checked.
			throw new WorkflowException("Cannot unrestrict time tracking", ae);
		} catch (DatastoreException ae) {
			throw new WorkflowException("Cannot unrestrict time tracking", ae);
		} 
	}
	
    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }
}
