package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Map;

/**
   Set the name of a user. Note that user can be a group.
   
   <p>Arguments:</p>
   
   <p>user - The user.</p>
   <p>name - The variable where the employee's name is stored.
   Type is java.lang.String.</p>
*/
public class EmployeeName extends AbstractProjectileFunction {

   public EmployeeName() {

   }


   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {
      
      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");
         
      // The result is discarded; the application is not needed here.
      context.getApplication();
      
      // Get the employee:
      WorkflowUser user = 
         getWorkflowUser("user", context, args, transientVars);
      
      // For a group the user is still resolved to an Employee, so the stored name is the caption
      // of whatever getEmployee returns.
      Employee employee = getEmployee(user, context);
      
      // The argument "name" names the variable to write, not the name itself.
      transientVars.put(
         OsWorkflowUtils.getArg(this, args, "name"), 
         employee.getCaption(false)
      );
         
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
