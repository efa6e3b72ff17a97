/*
 * Defines the drill tree node for the project dimension, shown with the project icon, captioned
 * Projects and guarded by the projects access key.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class ProjectsNode extends ProjectileDimensionNode {
	
	
	public ProjectsNode( Application application, AreaNode parent ) {
		super( application, parent, "projects",
				"project", new LocalizedString( "Document", "Projects" ), 
				ProjectileDrillAcl.PROJECTS, ProjectileDrillDimension.PROJECT );
	}


}
