/*
 * Passes every event to the default template listener it extends, and overrides its validity
 * check. When the sales pipeline link changes, the customer is copied from the linked pipeline.
 * Validity checking merges the generic validator's findings with the validity already on the
 * document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_DecisionBoard extends DefaultTemplateActionListener {

    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        super.actionPerformed( actionEvent );
    }

    /**
     * Fills the customer from the linked sales pipeline; when there is no linked pipeline, the
     * document is left as it is.
     */
    public void onChange_SalesPipeline( ActionEvent actionEvent, Document document ) throws Exception {

        Application application = document.getApplication();

        // take over the customer of the linked sales pipeline
        try {

            Document salesPipeline = document.followLink( "SalesPipeline", false );
            if ( salesPipeline != null ) {

                // The customer is overwritten only when the pipeline has one; otherwise the board
                // keeps its current customer instead of being cleared.
                if ( salesPipeline.hasValue( "Customer" ) ) {
                    document.setValue( "Customer", salesPipeline.getValue( "Customer" ) );
                }

            }

        } catch ( DatastoreException ex ) {
            // A datastore failure while following the link is logged, and the customer stays
            // unchanged.
            application.log( ex );
        }

    }

    private boolean acceptChange( Document document ) {
        DocumentValidity validity = null;

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;
    }

    @Override
    public boolean validityChecking( ActionEvent actionEvent, Document document ) {

        DocumentValidator validator = new DocumentValidator();
        // A null result from the validator is treated below as no problems found.
        DocumentValidity validity = validator.validate( document );

        // acceptChange runs before the merge, so any validity it sets is read back through
        // getValidity.
        acceptChange( document );

        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            // add other, for example accept change
            validity.add( document.getValidity() );
        }

        // Any validity, including one set before this call, makes the check return false.
        if ( validity != null ) {
            // make sure to add the document validity to itself, because it is needed
            // for accepting changes and error messages
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }
}
