/*
 * Pushes the offer block's VA value onto every linked offer line when VA changes.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class BackendListener_OfferBlock extends DefaultTemplateActionListener {

    public void onChange_VA( ActionEvent event, Document doc ) {
        Application app = doc.getApplication();
        Value vaValue = null;
        // vaValue stays null when VA is missing or empty, and then the lines are loaded but left
        // unchanged.
        if ( doc.hasValue( "VA" ) && !J.isNull( doc.getValue( "VA" ) ) ) {
            vaValue = doc.getValue( "VA" );
        }

        for ( Value lineValue : doc.collectionValue( "OfferLines" ) ) {
            try {
                // Each line is loaded and saved on its own; a failure is logged, and the remaining
                // lines are still processed.
                Document line = app.load( lineValue.documentLinkValue() );
                if ( vaValue != null ) {
                    line.setValue( "VA", vaValue );
                    line.save( true );
                }
            }
            catch( Exception ex ) {
                app.log( ex );
            }
        }
    }
}
