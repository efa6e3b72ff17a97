/*
 * Holds the staff transfer settings in a document. All behaviour is inherited from the
 * document-based module config, and this class only adds the StaffTransferConfig type.
 */
package de.norvovex.modules.staffTransfer;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedStaffTransferConfig
    extends DefaultDocumentBasedModuleConfig
    implements StaffTransferConfig
{

    public DocumentBasedStaffTransferConfig( Document document ) {
        super( document );
    }

}
