package de.norvovex.area.project;

import com.cyteto.v20.action.Action;

import de.norvovex.area.project.actions.ActiveTopProjectsAction;

/**
 * Collection of project area action builders.
 * 
 */
public class ProjectActions {

	/**
	 * Display top projects in area.
	 * 
	 */
	public static final Action TOP_PROJECTS_ACTION =
			new ActiveTopProjectsAction( ProjectArea.PROJECT_AREA_KEY );

}
