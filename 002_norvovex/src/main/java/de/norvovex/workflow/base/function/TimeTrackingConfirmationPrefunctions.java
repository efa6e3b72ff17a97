/*
 * Static prefunction hook for time tracking confirmation; it accepts the context, user, employee,
 * end date, entry and post-vote action name, but its body is empty, so it neither changes state
 * nor throws.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import de.norvovex.pmkernel.Employee;

import java.util.Date;

public class TimeTrackingConfirmationPrefunctions {


  public static void perform(
      Application application,
      BsmActionContext context,
      WorkflowUser user,
      Employee employee,
      Date end,
      WorkflowEntry entry,
      String postVoteActionName
  ) throws WorkflowException {

  }

}
