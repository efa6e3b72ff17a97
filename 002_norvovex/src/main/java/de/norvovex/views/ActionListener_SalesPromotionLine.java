/*
 * Refills the shared SalesPromotionLineContacts collection when the customer of a sales promotion
 * line is confirmed. The collection is cleared first; then, if a customer is linked and can be
 * loaded, its Contacts are added and the view is redisplayed.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_SalesPromotionLine

    implements ExtendedActionListener {

    @Override
    public void actionPerformed
        ( ActionEvent e )
        throws Exception {

        View view = ( View ) e.getSource();
        Application application = view.getApplication();

        if( e.getActionCommand().equals( "OnConfirm_Customer" ) ) {

            Document document = view.getDocument();
            DocumentLink customerLink = document.documentLinkValue( "Customer" );

            ValueList contacts = application.
                getCollectionManager().getCollection
                ( "SalesPromotionLineContacts" );
            // Clearing comes before the null check, so removing the customer leaves the list
            // empty, and that path does not redisplay the view.
            contacts.clear();
            if(customerLink == null){
                return;
            }

            Document customerDoc = null;
            try{
                customerDoc = application.getDocument(customerLink);
            }
            catch(Exception e1){
                // Any failure to load the customer is passed to handleException and leaves the
                // list empty.
                application.handleException( e1 );
                return;
            }

            ValueList collection = customerDoc.collectionValue("Contacts");
            contacts.add(collection, false);
            view.redisplay();
        }
    }
}
