/*
 * Maps the caller's projects to voter groups holding only their project managers, by forwarding to
 * ProjectMembers with the manager flag set and the team flag cleared.
 */
package de.norvovex.workflow.util;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;

import de.norvovex.pmkernel.Project;
import de.norvovex.workflow.constants.MetaGroup;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Shortcuts onto ProjectMembers which only fetch the project managers
 */
public class ProjectManagers
{


    /**
     * Keys are the projects of the caller's jobs, narrowed to the project persisted as "project"
     * in the context when one is set; externalOnly keeps external projects whose job is open, and
     * topOnly keys each by its top project.
     */
    public static Map<Project, Voter> getManagersByProject(
            DirectoryService directoryService,
            Application application,
            User projectMember,
            Collection projectActivityStates,
            boolean resolveDeep,
            boolean externalOnly,
            boolean topOnly,
            ExecutionContext context )
    {
        return ProjectMembers.getMembersByProject(projectMember, projectActivityStates, true, false, resolveDeep, directoryService, application, externalOnly, topOnly, context);
    }


    public static Map<Project, Voter> getManagersByProjectActiveJobs(
            DirectoryService directoryService,
            Application application,
            User projectMember,
            Collection projectActivityStates,
            boolean resolveDeep,
            Date start,
            Date end )
    {
        // A null meta group makes fetchMembers read the project managers list directly and keeps
        // the date filter on planned and tracked job periods.
        return getManagersByProjectActiveJobs(directoryService,application,projectMember,null,projectActivityStates,resolveDeep,start,end);
    } // getManagersByProjectActiveJobs()


    public static Map<Project, Voter> getManagersByProjectActiveJobs(
            DirectoryService directoryService,
            Application application,
            User projectMember,
            MetaGroup.Type metaGroup,
            Collection projectActivityStates,
            boolean resolveDeep, Date start, Date end)
    {
        // With a WithTimes meta group, a job counts only if it has nonzero time records between
        // start and end, so both dates must be given.
        return ProjectMembers.getMembersByProjectActiveJobs(projectMember, projectActivityStates, true, false, metaGroup, resolveDeep, start, end, directoryService, application);
    }


} // ProjectManagers
