/*
 * Action that reads a customer search term from the hypergrid field named after the action. It
 * builds a query string for calls whose customer's Customer1 matches the term and whose State is
 * not Closed or is empty, sorted by date, and shows the result.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.locale.LocalizedString;

public class SearchCustomerCallsAction extends Action {
    
    
    public SearchCustomerCallsAction(String name, LocalizedString caption) {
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
        
        // The hypergrid model must come in as the context, since the search term is read from it
        // under this action's name.
        HypergridModel model = (HypergridModel)context;
        
        String idql = "Call: ( "
                + "State != \"Closed\" OR State = \"\" ) "
                + "AND Customer -> Customer AND Customer.Customer1 LIKE \"" + literal( model.getValue( getName() ) ) + "\" "
                + "SORT Date";
        
        Query query = QueryManager.parse( idql, application, false );
        application.show( application.perform( query ) );
        
    }
    
    
    /**
     * Removes every double quote so the term stays inside one quoted literal, e.g. ab"c becomes
     * abc. A null value is passed through as null.
     */
    private static String literal( String value ) {
        return value == null ? null : value.replace( "\"", "" );
    }
    
    
}
