/*
 * Scheduled action that collects every Project whose Active field equals one of the passive or
 * active workflow states from ProjectWorkflowConfig, then hands that list to
 * InvoiceForecastRefresh.refresh. It needs no source document and adds no mails, and the per-user
 * overload and getSources do nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.tracking.invoice.InvoiceForecastRefresh;

import java.util.Collection;
import java.util.Iterator;

public class Plugin_ForecastRefresh extends AbstractPlugin {
    

    
    public Plugin_ForecastRefresh( Application application, TimedActionPlugins timedActions) {
        super( timedActions, "RefreshForecasts", RECIPIENTS_AS_DEFINED );
    }
    
    
    @Override
    public void performAction(Application application, PlannedAction plannedAction, Document source,
            MailRecipient[] mailRecipients, CollectedMails collectedMails) {
    
        Query q = Query.create( false, "Project" );
        
        // projects in any passive or active workflow state
        ProjectWorkflowConfig config = application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection passiveStates = config.getPassiveStates();
        Collection activeStates  = config.getActiveStates();
        
        // The array holds exactly one expression per state. It is filled with passive states
        // first, then active states, so expIndex ends at max.
        int max = passiveStates.size() + activeStates.size();
        QueryExpression statesExp[] = new QueryExpression[max];
        
        int expIndex = 0;
        
        for( Iterator i=passiveStates.iterator(); i.hasNext(); ) {
            // Each state is cast to Value, so the config collections must contain Value objects or
            // the cast throws ClassCastException.
            statesExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", (Value)i.next() ) );
            expIndex++;
        }
        
        for( Iterator i=activeStates.iterator(); i.hasNext(); ) {
            statesExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", (Value)i.next() ) );
            expIndex++;
        }
        
        // All per-state expressions are wrapped in one combined expression, which is the only
        // condition on the project query.
        q.add( new QueryExpression(false, statesExp) );
        
        ValueList projects = application.performQuery( q ).getCollection();                                            
        // All matching projects are refreshed in one call, and the null and the two false flags
        // are passed through unchanged.
        InvoiceForecastRefresh.refresh( application, projects, null, false, false );
        
    }

    
    
    public void performAction(Application application, PlannedAction plannedAction, Document source,
            User user, CollectedMails collectedMails) {
        
        // nothing to do
        
    }
    
    
    @Override
    public Collection getSources(Application application, PlannedAction plannedAction) {
    
        // No source documents are supplied, because performAction ignores its source and runs its
        // own query.
        return null;
        
    }
    
    
}
