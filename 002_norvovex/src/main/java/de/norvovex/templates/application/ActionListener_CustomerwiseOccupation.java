/*
 * Handles lifecycle events of a document, choosing the step by the event's action command.
 * Validity checking runs the generic document validator, merges its findings with the validity
 * already stored on the document, and writes the merged result back. After an insert, an open view
 * of the linked customer is redisplayed. The before-delete and before-insert commands, and any
 * other command, leave the document unchanged.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Set;

public class ActionListener_CustomerwiseOccupation implements ExtendedActionListener {

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        // The cast throws ClassCastException if the event source is not a Document.
        Document document = ( Document ) e.getSource();

        // The command is the receiver of equals, so a null action command would throw
        // NullPointerException here.
        if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        } else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
            DocumentLink link = document.documentLinkValue( "Customer" );
            // A customer document can be shown in several views at once, so the view manager
            // returns a set.
            Set<View> views = document.getApplication().getViewManager().getViewsForDocument( link );

            // Only the first view the set's iterator returns is redisplayed, and when several are
            // open, which one that is depends on the set's order.
            if ( views.size() > 0 ) {
                View projectView = views.iterator().next();
                projectView.redisplay( true );
            }
        } else if ( e.getActionCommand().equals( "BeforeDelete" ) ) {

        } else if ( e.getActionCommand().equals( "BeforeInsert" ) ) {

        }
    }

    protected boolean valid( Document document ){
        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );

        DocumentValidator validator = new DocumentValidator();
        // A null result from the validator is treated below as no problems found.
        DocumentValidity validity = validator.validate( document );

        // acceptChange runs before the merge, so any validity it puts on the document is picked up
        // by getValidity below.
        acceptChange( document );

        // With no validator findings, the document's own validity becomes the result; it may
        // itself be null.
        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            // add other, for example accept change
            validity.add( document.getValidity() );
        }

        // Any non-null validity, whether from the validator or already on the document, makes the
        // check fail.
        if ( validity != null ) {
            // make sure to add the document validity to itself, because it is needed
            // for accepting changes and error messages
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }

    protected boolean acceptChange( Document document ){
        DocumentValidity validity = null; // no problems, continue

        if ( validity != null ) {
            document.setValidity( validity );
            return false; // There were errors, cancel inserting
        }
        return true; // Inserting ok
    }

}
