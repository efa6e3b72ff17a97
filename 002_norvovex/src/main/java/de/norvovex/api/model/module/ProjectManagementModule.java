/*
 * Builds the "ProjectManagement" module from four entity descriptors for projects, project state
 * changes, jobs and occupations. Each binds ProjectileBackend to a model and resource class, with
 * five flags and a name.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.project.Job;
import de.norvovex.api.project.JobFilter;
import de.norvovex.api.project.JobResource;
import de.norvovex.api.project.Occupation;
import de.norvovex.api.project.OccupationFilter;
import de.norvovex.api.project.OccupationResource;
import de.norvovex.api.project.Project;
import de.norvovex.api.project.ProjectFilter;
import de.norvovex.api.project.ProjectResource;
import de.norvovex.api.project.ProjectStateChange;
import de.norvovex.api.project.ProjectStateChangeResource;

/**
 * Module for ProjectManagement.
 */
public class ProjectManagementModule extends Module {
	
	public ProjectManagementModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "ProjectManagement";
		entities.add ( new Entity ( ProjectileBackend.class, Project.class, ProjectFilter.class, ProjectResource.class, true, true, true, true, true, "Project" ) );
		// ProjectStateChange has no filter class, so null is passed in that position. It sets only
		// the second flag and passes a null name.
		entities.add ( new Entity ( ProjectileBackend.class, ProjectStateChange.class, null, ProjectStateChangeResource.class, false, true, false, false, false, null ) );
		// Job repeats Project's all-true flags, while Occupation takes true, false, true, false,
		// false.
		entities.add ( new Entity ( ProjectileBackend.class, Job.class, JobFilter.class, JobResource.class, true, true, true, true, true, "Job" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Occupation.class, OccupationFilter.class, OccupationResource.class, true, false, true, false, false, "Occupation" ) );
	}

}
