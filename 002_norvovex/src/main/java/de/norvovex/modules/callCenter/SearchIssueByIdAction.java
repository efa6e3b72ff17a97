/*
 * Action that reads an issue id pattern from the hypergrid field named after the action. It runs a
 * LIKE query on the Id of Issue documents and shows the matches.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.locale.LocalizedString;

public class SearchIssueByIdAction extends Action {
    
    
    public SearchIssueByIdAction(String name, LocalizedString caption) {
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
        
        // The id pattern is read from this hypergrid model under the action's own name.
        HypergridModel model = (HypergridModel)context;
        
        String idql = "Issue: "
                + "Id LIKE \"" + literal( model.getValue( getName() ) ) + "\"";
                
        Query query = QueryManager.parse( idql, application, false );
        application.show( application.perform( query ) );
        
    }
    
    
    /**
     * Strips double quotes so the pattern stays within the quoted literal, e.g. 4"2 becomes 42. A
     * null value is returned as null.
     */
    private static String literal( String value ) {
        return value == null ? null : value.replace( "\"", "" );
    }
    
    
}
