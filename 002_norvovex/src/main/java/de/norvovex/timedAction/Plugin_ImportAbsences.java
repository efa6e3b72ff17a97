/*
 * Scheduled action that runs the CSV absence import through AbsenceImport.importCSV. It ignores
 * its source and recipients, adds no mails, and the per-user overload does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.absenceImport.AbsenceImport;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ImportAbsences extends AbstractPlugin {
    

    
    public Plugin_ImportAbsences( Application application, TimedActionPlugins timedActions) {
        super( timedActions, "ImportAbsences", RECIPIENTS_AS_DEFINED );
    }
    
    
    
    @Override
    public void performAction(Application application, PlannedAction plannedAction, Document source,
            MailRecipient[] mailRecipients, CollectedMails collectedMails) {
    
        // Only the application is passed to the import, so the planned action, recipients and
        // collectedMails play no part in the run.
        AbsenceImport.importCSV( application );
        
    }

    

    
    public void performAction(Application application, PlannedAction plannedAction, Document source,
            User user, CollectedMails collectedMails) {
        
        // nothing to do
        
    }
    
    

    @Override
    public Collection getSources(Application application, PlannedAction plannedAction) {
    
        // No source documents are supplied, because the import does not depend on one.
        return null;
        
    }
    
    

    
}
