/*
 * Answers whether a project already has an offer by querying OfferHeader documents whose Project
 * link equals the project.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Handler für Template <TT>OfferHeader</TT>.
 */
public class ActionListener_OfferHeader extends DefaultTemplateActionListener {

    /**
     * True if an offer already belongs to the project.
     */
    public static boolean checkForOtherOffers( Document project ) throws Exception {
        Application application = project.getApplication();
        Query query = Query.create( false, "OfferHeader" );
        // Matches on the project's document link. A count of one or more yields true, so a single
        // existing offer is enough.
        query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
        CollectionDocument offers = application.performQuery( query );
        return offers.getDocumentCount() > 0;
    }

}
