/*
 * Looks up tickets from a search-field value. It first runs an exact Id query, then falls back to
 * a free-text ticket search when no Id matches. A single hit opens the ticket itself; any other
 * result is shown as a list.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

/**
 *  Search for a ticket by ID.
 *
 */
public class SearchTicketByIdAction extends Action {


    public SearchTicketByIdAction( String name, LocalizedString caption ) {
        super( name, caption, null, true, true, null, null, null,
                null, null, null, (byte) 5 );
    }


    public void perform( Application application ) throws Exception {
        perform( application, null );
    }


    public void perform( Application application, Object context ) throws Exception {
        HypergridModel model = (HypergridModel)context;
        // The search text is read from the model under this action's own name.
        String input = (String)model.getValue( getName() );
        if( input != null ) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again. For example, a"b becomes a\"b inside the quoted Id literal.
            input = StringUtils.replace( input, "\\", "\\\\" );
            input = StringUtils.replace( input, "\"", "\\\"" );
        }
        String idql = "Ticket: Id = \"" + input + "\"";
        Query query = QueryManager.parse( idql, application, false );
        CollectionDocument result = application.perform( query );
        // With several exact matches the collection is shown; with none, control moves to the
        // free-text branch.
        if( result.getDocumentCount() > 0 ) {
            if( result.getDocumentCount() == 1 ) {
                application.show( result.getDocument( 0 ) );
            }
            else {
                application.show( result );
            }
        }
        else {
            // In this fallback branch, zero hits still show the (empty) result collection.
            query = Query.create( true, "Ticket" );
            query.setFreetext( input );
            result = application.perform( query );
            if( result.getDocumentCount() == 1 ) {
                application.show( result.getDocument( 0 ) );
            }
            else {
                application.show( result );
            }
        }
    }


}
