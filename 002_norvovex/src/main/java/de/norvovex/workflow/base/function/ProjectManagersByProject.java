/*
 * Maps each project the calling user works on, through their jobs, to a workflow user group of its
 * project managers. Each group also holds the managers of every ancestor project. The caller is
 * remapped to an employee document and its jobs are filtered by project activity state. The
 * returned map goes from Project to SimpleWorkflowUserGroup.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectManagersByProject {


    public static Map getProjectManagersByProject(
            Application application, WorkflowUser caller,
            DirectoryService directoryService, Set projectActivityStates
    ) {

        // Assumes the caller's real user is a User; the application is set on the remapped
        // document before it is wrapped as an Employee entity.
        User user = ( User )caller.getRealUser();
        
        // Load employee document
        Document employeeDocument = directoryService.remapUser(user);
        employeeDocument.setApplication( application );
        Employee employee = ( Employee )DocumentEntityFactory
            .create( employeeDocument );


        Set jobs = employee.getJobs();
        Map result = new HashMap();

        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            Job job = (Job) i.next();

            // Jobs without a project are skipped.
            if ( job.getProject() != null ) {

                // A null projectActivityStates accepts every project. Otherwise the project's
                // active value matches if the set holds it either raw or wrapped in a Value, so
                // sets of either kind work.
                if ( projectActivityStates == null
                        || projectActivityStates.contains( job.getProject().getActive() )
                        || projectActivityStates.contains(
                            new Value( job.getProject().getActive() ) ) ) {
                    // The first pass only collects keys; the null value marks a project whose
                    // manager group is not yet built.
                    result.put( job.getProject(), null );
                }

            }


        }

        // Second pass over the collected projects. Every value is still null here, so each project
        // gets a new group. The group is keyed by the project id and captioned with the localized
        // ProjectManagers label followed by the project caption.
        i = result.keySet().iterator();
        while ( i.hasNext() ) {

            Project project = ( Project )i.next();

            SimpleWorkflowUserGroup projectManagers = ( SimpleWorkflowUserGroup )result.get( project );
            if ( projectManagers == null ) {

                LocalizedString description = new LocalizedString(
                        "Document", "ProjectManagers" );
                description.append(
                        new LocalizedString( null, project.getCaption( false ) ) );

                projectManagers 
                    = new SimpleWorkflowUserGroup(
                            project.getId(), description );
                result.put( project, projectManagers );

            }

            // Managers are resolved as users within the caller's client.
            fetchProjectManagers(
                    user.getClientId(), project, projectManagers,
                    directoryService );

        }

        return result;
        
    }


    /**
     * Adds the managers of the given project, then recurses up the parent chain until a project
     * has no parent. A subproject's group therefore also holds every manager above it, and add is
     * called again for each level on which a manager appears.
     */
    private static void fetchProjectManagers(
            String clientId, Project project,
            SimpleWorkflowUserGroup projectManagers,
            DirectoryService directoryService ) {
    	
        EntityList managers = project.getProjectManagers();
        for (int i = 0; i < managers.size(); i++) {
            // Each manager entity is cast to EmployeeDocument and resolved to a User in the given
            // client before being wrapped for the workflow.
            EmployeeDocument manager = (EmployeeDocument) managers.getEntity(i);
            User user = directoryService.getUser( clientId, manager );
            projectManagers.add( new BsmWorkflowUser( user ) );
        }

        Project parentProject = project.getParentProject();
        if ( parentProject != null ) {
            fetchProjectManagers(
                    clientId, parentProject, projectManagers, directoryService );
        }
        
    }


}
