/*
 * Training confirmation workflow whose whole behavior comes from AbstractAbsenceApplication, given
 * only its own workflow type name.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Application;

import de.norvovex.workflow.constants.ProjectileWorkflow;

public class TrainingConfirmation extends AbstractAbsenceApplication {


    public TrainingConfirmation( final Application application ) {
        super( application, ProjectileWorkflow.Type.TrainingConfirmation.name() );
    }

}
