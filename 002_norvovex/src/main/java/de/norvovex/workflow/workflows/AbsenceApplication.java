/*
 * Binds the shared absence-application base class to the AbsenceApplication workflow type name and
 * adds no behaviour of its own.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;

import de.norvovex.workflow.constants.ProjectileWorkflow;

public class AbsenceApplication extends AbstractAbsenceApplication {
	
    public AbsenceApplication( Application application ) {
        super( application, ProjectileWorkflow.Type.AbsenceApplication.name() );
	}
}
