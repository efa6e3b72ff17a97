package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.functions.SendMail;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.functions.CleanupWorkflow;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * This functions releases the time tracking of an employee because his time
 * tracking is not correct. This function is part of the Time Tracking
 * Workflow. The reason for the rejection is stored as a comment.
 */
public class TimeTrackingConfirmationPrefunctionsRejection extends
	AbstractProjectileFunction {

    /**
     * @see com.cyteto.v20.workflow.osworkflow.AdapterWorkflowFunction#execute(java.util.Map,
     *      java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
    public void execute(
            java.util.Map transientVars, java.util.Map args,
            com.opensymphony.module.propertyset.PropertySet ps)
            throws WorkflowException {

    	// The action context is always read from the "context" transient variable; a missing entry
    	// fails with a NullPointerException on the next line.
    	BsmActionContext context =
            (BsmActionContext) transientVars.get("context");
    	Application application = context.getApplication();
        try {
            // get the employee
            Integer userId = context.getCallingUser().getId();
            // The mail recipient and the employee whose tracking is unrestricted are both the
            // calling user, not an employee passed in args.
            WorkflowUser user = context.getUserManager().getUser(
            		application.getClientId(), 
                    new UserAndGroupId(userId));

            Employee employee = getEmployee(user, context);

            // unrestrict the time tracking for the employee
            try {
                // Unrestrict and save happen before the mail is sent, so a mail failure leaves the
                // time tracking already released.
                employee.unrestrictTimeTracking();
                employee.save();
            } catch (ApplicationException e) {
                throw new WorkflowException("Cannot unrestrict time tracking", e);
            } catch (DatastoreException e) {
                throw new WorkflowException("Cannot unrestrict time tracking", e);
            }

            // get comment
            String comment = ps.getString("comment");
            // The German text is a caption key in the "Workflow" area; it must match the stored
            // caption, not be translated here.
            String message = application.getCaption("Workflow",
                    "Zeiterfassung wurde abgelehnt");
            
            // send mail
            Collection references = new ArrayList();
            Collection recipients = new ArrayList();
            recipients.add(user);
            SendMail.sendMail(
            		application,
            		recipients, 
            		references, 
            		message, 
            		comment,
					NotificationType.INTERNAL_MAIL);
            
            // Cleanup runs last, only after the mail was sent without a framework
            // WorkflowException.
            CleanupWorkflow cleanupWorkflow = new CleanupWorkflow();
            cleanupWorkflow.execute(transientVars, args, ps);
        } catch (com.cyteto.v20.workflow.WorkflowException e) {
        	// A framework WorkflowException from any step in the try block is passed on here, so
        	// the transition fails instead of skipping later steps, such as cleanup, without
        	// notice.
        	throw new WorkflowException("Cannot reject time tracking", e);
        }
    }

    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }
}
