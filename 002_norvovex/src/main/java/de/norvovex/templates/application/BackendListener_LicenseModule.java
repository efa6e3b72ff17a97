/*
 * Validates license module documents: standard validation is merged with a check on the DUPGroup
 * against the Art of the license reached through LicenseProduct. With Art "Node Locked", DUPGroup
 * "UHD" is rejected; with any other Art, "TERM" is rejected. Either rejection marks DUPGroup
 * invalid, and false is returned whenever any validity was collected.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class BackendListener_LicenseModule extends DefaultTemplateActionListener {

    @Override
    public void actionPerformed( ActionEvent event ) throws Exception {

        // Only delegates to the inherited handler.
        super.actionPerformed( event );
    }

    @Override
    public boolean validityChecking( ActionEvent event, Document document ) {
        Application app = document.getApplication();
        DocumentValidator val = new DocumentValidator();
        DocumentValidity v = val.validate( document );

        document.setValidity( null );

        if ( v == null ) {
            v = document.getValidity();
        }
        else {
            v.add( document.getValidity() );
        }

        // The combination check runs only when both LicenseProduct and DUPGroup hold values.
        if ( document.hasValue( "LicenseProduct" ) && !document.getValue( "LicenseProduct" ).isNull() ) {

            try {

                if ( document.hasValue( "DUPGroup" ) && !document.getValue( "DUPGroup" ).isNull() ) {
                    //Node locked lizenz ist per UHD nicht erlaubt.
                    String dup = document.stringValue( "DUPGroup" );
                    // Follows the two-step link path to the license document; a null result or an
                    // empty Art skips the check.
                    Document licence = document.followLinks( "LicenseProduct.Lizenz", false, false, true, false );
                    if ( licence != null && licence.hasValue( "Art" ) && !licence.getValue( "Art" ).isNull() ) {
                        String art = licence.stringValue( "Art" );
                        LocalizedString message = null;
                        // Art must match exactly, while DUPGroup is compared case-insensitively:
                        // DUPGroup "uhd" with Art "Node Locked" yields "Combination of uhd and
                        // Node Locked is not allowed".
                        if ( art.equals( "Node Locked" ) ) {
                            if ( dup.toUpperCase().equals( "UHD" ) ) {
                                message = new LocalizedString( "Validity",
                                        "Combination of $0 and $1 is not allowed", dup, art );
                            }
                        }
                        else {
                            // Every Art other than "Node Locked" takes this branch, so "term" is
                            // rejected for any of them.
                            if ( dup.toUpperCase().equals( "TERM" ) ) {
                                message = new LocalizedString( "Validity",
                                        "Combination of $0 and $1 is not allowed", dup, art );
                            }
                        }

                        if ( message != null ) {
                            if ( v == null ) {
                                v = new DocumentValidity( document, ( byte ) 2, null );
                            }
                            else {
                                v.add( document.getValidity() );
                            }
                            // The message is rendered for the application's locale before it is
                            // attached to DUPGroup.
                            v.invalidateField( "DUPGroup", ( byte ) 2, message.toString( app ) );
                        }
                    }
                }
            }
            catch( Exception ex ) {
                app.log( ex );
            }
        }

        if ( v != null ) {
            document.setValidity( v );
            return false;
        }
        else {
            return true;
        }
    }
}
