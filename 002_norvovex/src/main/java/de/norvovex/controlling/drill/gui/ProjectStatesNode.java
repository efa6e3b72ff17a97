/*
 * Defines the drill tree node for the project state dimension, shown with the traffic light icon,
 * captioned ProjectStates and guarded by the project states access key.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class ProjectStatesNode extends ProjectileDimensionNode {
	
	
	public ProjectStatesNode( Application application, AreaNode parent ) {
		super( application, parent, "projectstates",
				"traffic_light", new LocalizedString( "Document", "ProjectStates" ), 
				ProjectileDrillAcl.PROJECT_STATES, ProjectileDrillDimension.PROJECT_STATE );
	}


}
