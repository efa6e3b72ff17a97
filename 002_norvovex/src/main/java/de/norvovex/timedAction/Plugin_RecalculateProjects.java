package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * Timed action that recalculates every top project (with its structure), as the recalculation
 * dialog does for the projects a user picks. Registered when the Project template sets the
 * property RecalculateTimedAction.
 */
public class Plugin_RecalculateProjects extends AbstractPlugin {

    public Plugin_RecalculateProjects( TimedActionPlugins timedActions ) {
        // Sends no mail; recipients and collectedMails are never used.
        super( timedActions, "Recalculate projects", NO_RECIPIENTS );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source,
        MailRecipient[] recipients, CollectedMails collectedMails ) {
        try {
            ProjectUtils.recalculate( source, true );
        } catch ( Exception ex ) {
            // Logged, not rethrown, so this project's failure doesn't end the run with an
            // exception.
            application.log( ex );
        }
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        Query q = Query.create( false, "Project" );
        // Only top projects; subprojects are recalculated as part of their top project's
        // structure.
        q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
        return application.performQuery( q ).toList();
    }
}
