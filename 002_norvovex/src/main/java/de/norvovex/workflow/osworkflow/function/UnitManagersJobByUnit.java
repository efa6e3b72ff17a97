/*
 * Finds the unit managers responsible for an employee's work on a job and stores them as a Set in
 * a transient variable. Each argument ("clearJob", "time", "begin", "end", "variable") names a
 * transient variable, and the values are read from those variables. The job is resolved through
 * PMEntityRealm, and the manager lookup runs only when that job exists. When no job is found, the
 * output variable is not written at all.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UnitManagersJobByUnit extends AbstractProjectileFunction {

	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
	      BsmActionContext context = (BsmActionContext)transientVars.get("context");
	      Application application = context.getApplication();
	      
	      // get the directory service
	      DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

	      // get employee
		  WorkflowUser wfEmp = getWorkflowUser("employee", context, args, transientVars);
	      
		  // get job id
          String clearJobName = OsWorkflowUtils.getArg(this, args, "clearJob");
          // The job id must be stored as a String. Any other type fails here with a
          // ClassCastException.
          String clearJobId = (String) transientVars.get(clearJobName);

          // get time
          String timeWorkedName = OsWorkflowUtils.getArg(this, args, "time");
          // The worked time must be a Double and the begin and end values below must be DateTime
          // objects. A variable that is missing yields null, and that null is passed on to the
          // manager lookup.
          Double timeWorked = (Double) transientVars.get(timeWorkedName);
 
          // get begin
          String beginName = OsWorkflowUtils.getArg(this, args, "begin");
          DateTime begin = (DateTime) transientVars.get(beginName);

          // get end
          String endName = OsWorkflowUtils.getArg(this, args, "end");
          DateTime end = (DateTime) transientVars.get(endName);

          // get job
          PMEntityRealm entityRealm2 = application
          .getComponentOfType(PMEntityRealm.class);

          Job job = (Job) entityRealm2.find(
          		application.getClientId(), 
                  PMKernelEntityRealmType.JOB, 
                  clearJobId); 
          
          // With no matching job the function returns quietly, so later steps must not rely on the
          // output variable being present.
          if(job != null){

              // get the manager
              Map unitManagers = 
                  de.norvovex.workflow.base.function.UnitManagersJobByUnit.getUnitManagersJobByUnit(
                  		application,
                      wfEmp,
                      job,
                      timeWorked,
                      begin,
                      end,
              		directoryService);

              String var = OsWorkflowUtils.getArg(this, args, "variable");
              // Only the map's values are kept. A HashSet removes duplicates, so if two keys map
              // to the same manager, the set holds that manager once.
              Set result = new HashSet(unitManagers.values());
              transientVars.put(var, result);
          }
			
	}

	       
    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }
}
