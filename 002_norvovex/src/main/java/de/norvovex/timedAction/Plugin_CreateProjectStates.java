/*
 * Recalculates the states of every project that has no parent link and an Active value of
 * "Active". Each matching document is wrapped as a Project entity and asked to calculate and add
 * its project states. Application and datastore errors are logged per project, so one failure does
 * not stop the others. getSources returns null, and the overload for a single User does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_CreateProjectStates extends AbstractPlugin
{
    public Plugin_CreateProjectStates(TimedActionPlugins timedActions)
    {
        super(timedActions,"Create Project States",RECIPIENTS_AS_DEFINED);
    }

    
    @Override
    public void performAction(Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails)
    {

        // The query is built on each run rather than taken from getSources.
        Query query = new Query();
        query.setDocumentType("Project");
        
        // With access control off, projects are found regardless of the running user's rights.
        query.setAccessControl(false);
        
        // ParentProject is compared with a document-link Value that was created without content.
        query.add(Query.exp("ParentProject","=", new Value(Value.TYPE_DOCUMENT_LINK) ) );
        // Active is compared with the text "Active", not a boolean.
        query.add(Query.exp("Active","=", new Value("Active") ) );
        
        CollectionDocument result = application.performQuery(query);
        
        for (int i = 0; i < result.getDocumentCount(); i++)
        {
            Document projectDoc = result.getDocument(i);
            
            // A new factory bound to the "Default" datastore is built for each project and passed
            // into the state calculation.
            DocumentEntityFactory factory = new DocumentEntityFactory(application.getDatastore("Default"));
            
            // The entity itself is created through the static DocumentEntityFactory.create, and
            // the cast assumes it returns a Project.
            Project projectEntity = (Project)DocumentEntityFactory.create(projectDoc);
            try
            {
                // Each project gets its own new TimeTrackingCache.
                projectEntity.calculateAndAddProjectStates(factory,new TimeTrackingCache());
            }
            catch (ApplicationException ex)
            {
                application.log(ex);
            }
            catch (DatastoreException ex)
            {
                application.log(ex);
            }

        }

    }

    public void performAction(Application application, PlannedAction action, Document source, User recipient, CollectedMails mails)
    {
        
    }

    @Override
    public Collection getSources(Application application, PlannedAction action)
    {
        // This plugin supplies no sources.
        return null;
    }
    
}
