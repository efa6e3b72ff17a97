/*
 * Rebuilds the ProjectTeam field of every Project document from the employees named on that
 * project's jobs. The plugin ignores its source, and getSources returns null. For each project,
 * the Employee value of each non-null job is collected into a new ValueList, which replaces the
 * stored ProjectTeam before the project is saved. The team is replaced rather than merged, so an
 * employee with no job on the project no longer appears in it.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * This TimedAction combines all Jobs and all employees, and rebuilds the
 * ProjectTeam in the project.
 *
 */
public class Plugin_ClearProjectTeam extends AbstractPlugin {

    
    public Plugin_ClearProjectTeam(TimedActionPlugins timedActions) {
        super(timedActions, "ClearProjectTeam", RECIPIENTS_AS_DEFINED);
    }

        
    @Override
    public void performAction(Application application, PlannedAction action,
            Document nullSource, MailRecipient[] recipients, CollectedMails mails) {

        // Selects every Project document. No filter is added to the query.
        com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create(false, "Project");
        CollectionDocument projects = application.performQuery(query);
        
        for(int p=0; p<projects.getDocumentCount(); p++){
            Document project = projects.getDocument(p);
            // A fresh list is built for each project, so values never carry over from one project
            // to the next.
            ValueList employeesWithJobs = new ValueList(application);
            
            Project projectUtil = new Project(project);
            // Jobs are obtained through the Project wrapper. Jobs that are null or have an empty
            // Employee field are skipped below.
            CollectionDocument allJobs = projectUtil.getJobs(true, false);
            for (Document job : allJobs){
                if ((job != null) && (!job.getValue("Employee").isNull())){
                    employeesWithJobs.add(job.getValue("Employee"), (byte) 1);
                }
            }
            // Setting and saving happen inside one try block. A failure is logged for that project
            // only, and the remaining projects are still processed.
            try {
                project.setValue("ProjectTeam", employeesWithJobs);
                project.save(true, false);
            } catch (Exception ex) {
                application.log(ex);
            }
        }
    }

    
    public void performAction(Application application, PlannedAction action,
            Document source, User recipient, CollectedMails mails) {
    }
    

    
    @Override
    public Collection getSources(Application application, PlannedAction action) {
        return null;
    }

}
