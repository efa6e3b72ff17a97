package de.norvovex.modules.aventis;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;

/**
 * The project creator started on a project template to extend the structure of a project: the
 * structure of the chosen template is created below the given parent project.
 */
public class ProjectCreationTemplateViewStarter extends ProjectCreationView {

	public ProjectCreationTemplateViewStarter( Application application, DocumentLink parent ) {
		super( application, application.getComponentOfType( ProjectCreationConfig.class ),
			TEMPLATE );
		// The parent is set only after the super constructor, so that constructor runs without it.
		this.parentProject = parent;
	}

}
