/*
 * Adds only a constructor; all issue workflow behaviour comes from AbstractProjectIssueWorkflow
 * unchanged.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;

public class ProjectIssueManagement extends AbstractProjectIssueWorkflow {

    public ProjectIssueManagement( Application application ){
        super( application );
    }
}
