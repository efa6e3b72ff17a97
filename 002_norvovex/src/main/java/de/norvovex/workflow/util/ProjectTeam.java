/*
 * Maps the caller's projects to groups of their team members by calling
 * ProjectMembers.getMembersByProject with managers off and team on.
 */
package de.norvovex.workflow.util;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;

import de.norvovex.pmkernel.Project;

import java.util.Collection;
import java.util.Map;

/**
 * Shortcut onto ProjectMembers which only fetches the project team
 */
public class ProjectTeam
{


	public static Map<Project, Voter> getTeamByProject(
			DirectoryService directoryService, 
			Application application,
			User projectMember, 
			Collection projectActivityStates,
			boolean resolveDeep,
			ExecutionContext context)
	{
	    // With externalOnly and topOnly false, each project passing the activity-state and
	    // context-project filters is kept under itself.
	    return ProjectMembers.getMembersByProject(projectMember, projectActivityStates, false, true, resolveDeep, directoryService, application, false, false, context);
	} //getTeamByProject()
	


} // ProjectTeam
