/*
 * Handles platform action events for discount documents, dispatching on the action command of an
 * event whose source is the document. Only validity checking does work: valid runs the generic
 * document validator, merges in anything acceptChange records, and stores the result on the
 * document. The framework reads that stored validity, because actionPerformed discards the boolean
 * that valid returns.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Discount implements ExtendedActionListener {


    public void actionPerformed( ActionEvent e )
            throws Exception {

        Document document = (Document) e.getSource();

        // AfterCreate and BeforeDelete leave the document unchanged, and other commands are
        // ignored.
        if (e.getActionCommand().equals("AfterCreate")) {
        } else if (e.getActionCommand().equals("BeforeDelete")) {
        } else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
        } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        }

    }


    protected boolean valid( Document document ) {

        Application app = document.getApplication();
        Projectile projectile =
                app.getComponentOfType(
                        Projectile.class
                );

        DocumentValidator validator =
                new DocumentValidator();
        DocumentValidity dv = validator.validate( document );

        acceptChange(document);
        if ( dv == null )
            dv = document.getValidity();
        else
            dv.add( document.getValidity() );

        // Any non-null validity, even one with no errors, makes the result false.
        if ( dv != null ) {
            document.setValidity( dv );
            return false;
        } else
            return true;

    }


    /**
     * Records nothing and returns true, so the outcome of valid rests on the generic validator
     * alone.
     */
    protected boolean acceptChange( Document document ) {
        DocumentValidity dv = null;

        if ( dv != null ) {
            document.setValidity( dv );
            return false;
        } else
            return true;

    }




}
