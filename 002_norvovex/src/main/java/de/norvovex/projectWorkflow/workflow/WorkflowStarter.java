package de.norvovex.projectWorkflow.workflow;

import com.cyteto.v20.application.Application;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;

/**
 * Entry point for starting workflows; currently does nothing.
 */ 
public class WorkflowStarter {

	/**
	 * Has an empty body, so calling it with any application, employee or job has no effect.
	 */
	public static void start( Application application,
							  Employee employee,
							  Job job ) {

	}
}
