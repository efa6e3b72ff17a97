/*
 * An action that looks up the ProjectCreationConfig component and opens a ProjectCreationView with
 * it and the byte -1.
 */
package de.norvovex.projectCreation;

import com.cyteto.v20.application.GeneralAction;

/**
 * Startup project creation wizard.
 *
 */
public class ProjectCreationViewStarter extends GeneralAction {

	public void perform( Object source ) {
		ProjectCreationConfig projectCreationConfig =
			application.getComponentOfType( ProjectCreationConfig.class );
		application.showView( new ProjectCreationView( application, projectCreationConfig, ( byte ) -1 ) );
	}
}
