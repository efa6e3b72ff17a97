/*
 * Runs the steps taken when a time tracking confirmation is approved. It resolves the calling user
 * of the action, notifies that user through the base notifyTimeTrackingOk routine and stores the
 * confirmation date through the base setDate routine. Finally it runs CleanupWorkflow on the same
 * transient variables, args and property set. Unlike the single-step functions, it takes the user
 * from the calling user, not from an argument.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.functions.CleanupWorkflow;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Map;

public class TimeTrackingConfirmationPrefunctionsApproval extends AbstractProjectileFunction {

   public TimeTrackingConfirmationPrefunctionsApproval() {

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
      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
      TTConfigAdapter ttConfigAdapter = application.getComponentOfType(TTConfigAdapter.class);

      // A framework WorkflowException from any step is rethrown. Later steps, including the
      // cleanup, are then skipped.
      try {
         
         Integer userId = context.getCallingUser().getId();
         // The calling user's numeric id is wrapped in a UserAndGroupId and looked up under the
         // application's client id, which yields the WorkflowUser that both base routines expect.
         WorkflowUser user = context.getUserManager().getUser(application.getClientId(),new UserAndGroupId(userId));
         
         de.norvovex.workflow.base.function.NotifyTimeTrackingOk.notifyTimeTrackingOk(
            application,
            user,
            directoryService,
            ttConfigAdapter.getConfig()
         );
         
         de.norvovex.workflow.base.function.SetTTConfirmationDateInEmployee.setDate(
            application,
            user,
            directoryService
         );
         
         // Cleanup the current workflow:
         CleanupWorkflow cw = new CleanupWorkflow();
         // Cleanup comes last, so the notification and the confirmation date are handled before
         // the workflow is cleaned up.
         cw.execute(transientVars, args, ps);
         
      } catch (com.cyteto.v20.workflow.WorkflowException ex) {
         throw new WorkflowException(ex);
      }
         
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
