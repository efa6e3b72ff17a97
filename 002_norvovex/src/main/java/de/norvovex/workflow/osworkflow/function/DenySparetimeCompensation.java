package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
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
   Deny the sparetime compensation for the given employee and given days.
   
   <p>Arguments:</p>
   
   <p>employee - The employee.</p>
   <p>startDate - The first day for which the compensation is to be denied.
   Type is java.util.Date.</p>
   <p>endDate - The last day for which the compensation is to be denied.
   Type is java.util.Date.</p>
*/
public class DenySparetimeCompensation extends AbstractProjectileFunction {

   public DenySparetimeCompensation() {

   }


   /**
    * Reads the employee and the two date variables from the workflow state, then denies
    * compensation for that range through a document-backed entity factory on the default
    * datastore.
    */
   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {
      
      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");
         
      Application application = context.getApplication();
      
      EntityFactory entityFactory = 
         new DocumentEntityFactory( application.getDefaultDatastore() );
         
      // Get the employee:
      WorkflowUser workflowEmployee = 
         getWorkflowUser("employee", context, args, transientVars);
      
      Employee employee = getEmployee(workflowEmployee, context);
      
      // Get the start and end date:
      String startDateVar = OsWorkflowUtils.getArg( this, args, "startDate");
      String endDateVar = OsWorkflowUtils.getArg( this, args, "endDate");
      
      // A missing variable gives a null date, which is passed on unchanged; the cast fails only
      // when the variable holds something other than a Date.
      Date startDate = (Date)transientVars.get(startDateVar);
      Date endDate = (Date)transientVars.get(endDateVar);

      // Every failure of the denial is wrapped, so the workflow sees a single WorkflowException
      // carrying the employee and the date range.
      try {

         employee.denySparetimeCompensation( startDate, endDate, entityFactory );
         
      } catch (Exception ex) {
         
         throw new WorkflowException(
            "Cannot deny spare time compensation " +  
               employee + " " +
               startDate + " - " + endDate,
            ex
         );
         
      }
   }


   /**
    * The ContextData variant does nothing; only the OSWorkflow entry point is acted on.
    */
   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
