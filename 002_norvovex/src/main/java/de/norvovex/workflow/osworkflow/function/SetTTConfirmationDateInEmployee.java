/*
 * Records the time tracking confirmation date for the user or group resolved from the "employee"
 * argument. It passes that user, the application and the DirectoryService component to the static
 * setDate method of the base function package. Nothing is written back into the transient
 * variables.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Map;

/**
   Sets the time tracking confirmation date in the employee.
   
   <p>Arguments:</p>
   
   <p>employee - Either user or group!</p>
*/
public class SetTTConfirmationDateInEmployee extends AbstractProjectileFunction {

   public SetTTConfirmationDateInEmployee() {

   }


   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {

      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");

      Application application = context.getApplication();
      WorkflowUser employee = getWorkflowUser("employee", context, args, transientVars);
      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
      TTConfigAdapter ttConfigAdapter = application.getComponentOfType(TTConfigAdapter.class);

      // The delegated method receives no configuration object; only the application, the resolved
      // user and the directory service are passed to it.
      de.norvovex.workflow.base.function.SetTTConfirmationDateInEmployee.setDate(
         application,
         employee,
         directoryService
      );

   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
