/*
 * Defines the drill tree node for the job dimension, shown with the job icon, captioned Jobs and
 * guarded by the jobs access key.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class JobsNode extends ProjectileDimensionNode {
	
	
	public JobsNode( Application application, AreaNode parent ) {
		super( application, parent, "jobs",
				"job", new LocalizedString( "Document", "Jobs" ), 
				ProjectileDrillAcl.JOBS, ProjectileDrillDimension.JOB );
	}

}
