/*
 * Keeps a sales promotion header's customer and contact in step with its chosen project. When
 * Project is confirmed, the project is loaded and its Customer and Contact are copied, with empty
 * links written where the project has none, and the contact choices are reloaded through
 * Customer.loadContacts. When Customer is confirmed, only the contacts are reloaded and the view
 * is redisplayed.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class ActionListener_SalesPromotionHeader

    implements ExtendedActionListener {

    @Override
    public void actionPerformed
        ( ActionEvent e )
        throws Exception {

        View view = ( View ) e.getSource();
        Application application = view.getApplication();

        if( e.getActionCommand().equals( "OnConfirm_Project" ) ) {

            Document doc = view.getDocument();

            // Nothing happens for a confirmed Project unless a project is actually linked.
            if( doc.getValue( "Project" ).documentLinkValue() != null ) {

                try {

                    Document projekt =
                        application.getDocument
                        ( doc.getValue( "Project" ).documentLinkValue() );

                    Value customer = projekt.getValue( "Customer" );
                    Value contact = projekt.getValue( "Contact" );

                    if( !customer.isNull() ) {
                        doc.setValue( "Customer", customer );
                    }
                    else {
                        // An empty typed link clears the customer instead of keeping the one set
                        // before the project changed.
                        doc.setValue( "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) );
                    }

                    // Contacts are reloaded for the new customer before Contact is set, so the
                    // project's contact is written after the choice list has been refreshed.
                    Customer.loadContacts( view );
                    view.redisplay();

                    if( !contact.isNull() ) {
                        doc.setValue( "Contact", contact );
                    }
                    else {
                        doc.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );
                    }
                }
                catch( DataNotFoundException ex ) {
                }
                catch( DatastoreException ex ) {
                    application.handleException( ex );
                }
                catch( AccessException ex ) {
                    application.handleException( ex );
                }

                // The reload and redisplay run again after the try, also when the project was not
                // found or loading failed.
                Customer.loadContacts( view );
                view.redisplay();
            }
        }
        if( e.getActionCommand().equals( "OnConfirm_Customer" ) ) {
            Customer.loadContacts( view );
            view.redisplay();
        }
    }
}
