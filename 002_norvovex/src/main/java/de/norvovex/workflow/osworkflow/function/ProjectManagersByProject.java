package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
   This function stores a Set&lt;WorkflowUser&gt; in a variable. This set contains all project managers who manage the projects the given employee has booked time on.
   
   <p>Arguments:</p>
   
   <p>employee - Either user or group!</p>
   <p>project_states - a "," separated list of states of projects that should be investigated.
   The function will not look at bookings that belong to a project with a nother state then one of the given ones.</p>
   <p>variable - The variable where the result is to be placed.</p>
*/
public class ProjectManagersByProject extends AbstractProjectileFunction {

   public ProjectManagersByProject() {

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
      
      // Get the employee:
      WorkflowUser employee = 
         getWorkflowUser("employee", context, args, transientVars);
      
      // Get the project-states:
      Set projectStates = null;
      // If "project_states" is absent, projectStates stays null and is passed on as null.
      // Separators are commas and whitespace, so "open, active" yields {open, active}.
      if (args.containsKey("project_states")) {
         projectStates = new HashSet();
         StringTokenizer st = new StringTokenizer((String)args.get("project_states"), ", \t\r\n");
         CollectionUtils.addAll(projectStates, st);
      }
      
      // Get the result:
      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
      // The map values are the managers. Copying them into a HashSet collapses a manager who
      // appears under several projects into one entry.
      Map map = de.norvovex.workflow.base.function.ProjectManagersByProject.getProjectManagersByProject(
         application,
         employee,
         directoryService,
         projectStates
      );
      final Set result = new HashSet(map.values());
      
      // Store the user in the context:
      String variable = OsWorkflowUtils.getArg(this, args, "variable");
      // The result is stored under the variable named by the argument "variable", and an empty set
      // is stored as is.
      transientVars.put(variable, result);

   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
