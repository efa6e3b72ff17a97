/*
 * Reads consulting settings from the configuration document given to the constructor; the one
 * setting here is whether assessable time is used.
 */
package de.norvovex.modules.consulting;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedConsultingConfig extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedConsultingConfig( final Document document ) {
        super( document );
    }


    public boolean getUseAssessableTime() {
        // A missing field means enabled.
        if( !document.hasValue( "UseAssessableTime" )) {
            return true;
        }

        return document.booleanValue( "UseAssessableTime" );
    }

}
