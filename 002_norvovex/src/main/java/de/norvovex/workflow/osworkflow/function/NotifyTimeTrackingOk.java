/*
 * Notifies a workflow user, resolved from the "employee" argument, by handing it to the shared
 * static notifyTimeTrackingOk routine of the base function package. The application, its
 * DirectoryService component and the current time tracking configuration go along with it. The
 * OSWorkflow entry point only gathers these inputs; the notification itself is done by the
 * delegated method.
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
   This function sends a notification to the employee that all time tracking has been confirmed by all managers.
   
   <p>Arguments:</p>
   
   <p>employee - The employee that is to be notified.</p>
*/
public class NotifyTimeTrackingOk extends AbstractProjectileFunction {

   public NotifyTimeTrackingOk() {

   }


   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps
   )
   throws WorkflowException {
      
      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");

      Application application = context.getApplication();
      WorkflowUser employee = getWorkflowUser("employee", context, args, transientVars);
      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
      // The adapter is looked up on each call, and getConfig() is read at the moment of
      // delegation, so the notification uses the configuration in effect at this step.
      TTConfigAdapter ttConfigAdapter = application.getComponentOfType(TTConfigAdapter.class);

      de.norvovex.workflow.base.function.NotifyTimeTrackingOk.notifyTimeTrackingOk(
         application,
         employee,
         directoryService,
         ttConfigAdapter.getConfig()
      );
         
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
