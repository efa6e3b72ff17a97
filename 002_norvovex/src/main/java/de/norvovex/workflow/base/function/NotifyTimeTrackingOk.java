/*
 * Static notification hook for a successful time tracking; its body is empty, so a call changes
 * nothing on the employee or configuration passed in.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowUser;

import de.norvovex.projectile.TimeTracker;

public class NotifyTimeTrackingOk {

    public static void notifyTimeTrackingOk(
            Application application,
            WorkflowUser employee,
            DirectoryService directoryService, TimeTracker ttConfig) {
    }


}
