package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

/**
 * Frontend listener of the Customer view.
 */
public class ActionListener_Customer extends AbstractFrontendListener {

    /**
     * Reloads the ticket list (field "Tickets") of a customer view with the stored tickets of the
     * customer and displays the view again. A customer without that field is left as it is.
     */
    public static void updateTicketList( View view ) {
        Document customer = view.getDocument();
        // A view without a document, or a customer without a Tickets field, is left untouched.
        if ( customer == null || !customer.hasValue( "Tickets" ) ) {
            return;
        }
        Application application = view.getApplication();
        Query query = Query.create( false, "Ticket" );
        // Only tickets whose Customer links to this customer are found.
        query.add( Query.exp( "Customer", "=", new Value( customer.createDocumentLink() ) ) );
        CollectionDocument tickets = application.performQuery( query );
        // The list is rebuilt from the query and replaces the field, so links that were not stored
        // are dropped.
        ValueList links = new ValueList();
        for ( int i = 0; i < tickets.getDocumentCount(); i++ ) {
            links.add( new Value( new DocumentLink( tickets.getDocument( i ) ) ) );
        }
        customer.setValue( "Tickets", new Value( links ) );
        // The view is redisplayed so the new list shows.
        view.redisplay();
    }

}
