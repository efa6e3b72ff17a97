/*
 * Binds the shared absence-application base class to the AbsenceApplicationPast workflow type name
 * and adds no behaviour of its own.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;

import de.norvovex.workflow.constants.ProjectileWorkflow;

public class AbsenceApplicationPast extends AbstractAbsenceApplication {
	
	public AbsenceApplicationPast( Application application ) {
        super( application, ProjectileWorkflow.Type.AbsenceApplicationPast.name() );
	}
	
}
