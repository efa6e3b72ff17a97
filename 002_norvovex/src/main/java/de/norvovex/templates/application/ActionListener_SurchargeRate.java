/*
 * Dispatches events whose source is a document. "ValidityChecking" runs the framework validator
 * and merges its findings with any validity already set on the document, while "AcceptChange" runs
 * only the acceptChange hook. Other commands are ignored. actionPerformed discards the boolean
 * results, so the outcome reaches callers only through document.setValidity.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_SurchargeRate
	implements ExtendedActionListener {

	public ActionListener_SurchargeRate() {
		super();
	}

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)e.getSource();

        if( e.getActionCommand().equals( "ValidityChecking" ) ) {

            valid( document );
        }
        else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }

    }

    /**
     * Is invoked to check the validity of the field values.
     *
     */
    protected boolean valid( Document document ) {

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity   = validator.validate( document );

        // The hook runs before the document's validity is read, so anything a subclass version
        // sets there is merged into the result.
        acceptChange( document );

        if( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }

        // A non-null validity from either source marks the document invalid and is stored on it.
        if( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;

    }

    /**
     * May be overwritten by a child class to add its own validation.
     *
     */
    protected boolean acceptChange( Document document ) {

        final DocumentValidity validity = null;

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;
    }

}
