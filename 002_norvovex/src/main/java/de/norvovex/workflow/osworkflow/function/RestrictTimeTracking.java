/*
 * Cuts off time tracking for an employee at a given date. The user named by the "employee"
 * argument is resolved to a kernel Employee, restrictTimeTracking is called with the Date held in
 * the variable named by the "date" argument, and the employee is then saved. Application and
 * datastore failures are both rethrown as a WorkflowException with the same message.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.Date;
import java.util.Map;

/**
   Restrict time tracking for bookings beyond the given day for an employee.
   
   <p>Arguments:</p>
   
   <p>employee - The employee.</p>
   <p>date - The date where to cut the tracking.
   Type is java.util.Date.</p>
*/
public class RestrictTimeTracking extends AbstractProjectileFunction {

   public RestrictTimeTracking() {

   }


   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {
      
      // The context and employee lookups also sit inside the try, so any ApplicationException or
      // DatastoreException raised while resolving the employee is wrapped in the same way.
      try {

         BsmActionContext context =
            (BsmActionContext)transientVars.get("context");
            
         WorkflowUser workflowEmployee = 
            getWorkflowUser("employee", context, args, transientVars);

         Employee employee = getEmployee(workflowEmployee, context);

         String dateVar = OsWorkflowUtils.getArg( this, args, "date");
         Date date = (Date)transientVars.get(dateVar);

         // The restriction comes first and save() second, so the saved employee already carries
         // the cut-off date; an exception from either call ends the step.
         employee.restrictTimeTracking( date );
         employee.save();

      } catch (ApplicationException ex) {
         
         throw new WorkflowException(
            "Cannot restrict time tracking",
            ex
         );

      } catch (DatastoreException ex) {

         throw new WorkflowException(
            "Cannot restrict time tracking",
            ex
         );
      
      }   
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
      
   }

}
