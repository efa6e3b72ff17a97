/*
 * Derives a module version's Encoding from its VendorDeamon when that field is confirmed.
 */
package de.norvovex.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_ModuleVersion2 extends AbstractFrontendListener {

    public void confirmVendorDeamon( ActionEvent e, View view )
            throws Exception {
        Document document = view.getDocument();
        String daemon = document.stringValue( "VendorDeamon" );
        // MAGNAECS and TZS map to FLEXLM and LMX maps to LMX; any other daemon gets an empty
        // string. A null daemon leaves Encoding unchanged.
        if ( daemon != null ) {
            Value encoding = new Value( Value.TYPE_STRING );
            if ( daemon.equals( "MAGNAECS" ) || daemon.equals( "TZS" ) ) {
                encoding = new Value( "FLEXLM" );
            } else if ( daemon.equals( "LMX" ) ) {
                encoding = new Value( "LMX" );
            }
            document.setValue( "Encoding", encoding );
        }
        view.redisplay();
    }


}
