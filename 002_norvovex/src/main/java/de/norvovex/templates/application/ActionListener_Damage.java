package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

/**
 * Handles only validity checking and accept-change events; all other commands are ignored.
 */
public class ActionListener_Damage implements ExtendedActionListener {

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        Document document = ( Document ) e.getSource();

        if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        } else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }
    }

    /**
     * Merges the validator result with whatever validity acceptChange left on the document; false
     * means the document is invalid.
     */
    protected boolean valid( Document document ) {
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );

        // Must run before reading document.getValidity(), otherwise its errors would be missed in
        // the merge.
        acceptChange( document );

        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            // add other, for example accept change
            validity.add( document.getValidity() );
        }

        if ( validity != null ) {
            // make sure to add the document validity to itself, because it is needed
            // for accepting changes and error messages
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }

    /**
     * Always returns true as written, because validity stays null.
     */
    protected boolean acceptChange( Document document ) {
        DocumentValidity validity = null; // no problems, continue

        if ( validity != null ) {
            document.setValidity( validity );
            return false; // There were errors, cancel inserting
        }
        return true; // Inserting ok
    }

}
