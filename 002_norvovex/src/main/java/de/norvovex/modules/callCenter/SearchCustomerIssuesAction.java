/*
 * Action that reads a customer search term from the hypergrid field named after the action. It
 * queries issues not in state Closed whose call's customer has a matching Customer1, and shows
 * them sorted by state, priority, deadline descending, then name.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.locale.LocalizedString;

public class SearchCustomerIssuesAction extends Action {
    
    
    public SearchCustomerIssuesAction(String name, LocalizedString caption) {
        super(
                name,
                caption,
                null,
                true,
                true,
                null,
                null,
                null,
                null,
                null,
                null,
                (byte)5 );
    }
    
    
    public void perform(Application application)
    throws Exception {
        perform(application, null);
    }
    
    
    public void perform(Application application, Object context)
    throws Exception {
        
        // The search term is read from this hypergrid model under the action's own name.
        HypergridModel model = (HypergridModel)context;
        
        String idql = "Issue: "
                + "State != \"Closed\" AND "
                + "Call -> Call "
                + "AND Call.Customer -> Customer "
                + "AND Customer.Customer1 LIKE \"" + literal( model.getValue( getName() ) ) + "\" "
                + "SORT State , Priority , Deadline DESC , Name";
        
        Query query = QueryManager.parse( idql, application, false );
        application.show( application.perform( query ) );
        
    }
    
    
    /**
     * Drops every double quote so the term cannot end the quoted literal early, e.g. "12" becomes
     * 12. A null value is returned as null.
     */
    private static String literal( String value ) {
        return value == null ? null : value.replace( "\"", "" );
    }
    
    
}
