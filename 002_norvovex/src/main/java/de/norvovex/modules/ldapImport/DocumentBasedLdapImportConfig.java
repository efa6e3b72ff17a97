package de.norvovex.modules.ldapImport;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Document based configuration of the {@link LdapImport} module.
 */
public class DocumentBasedLdapImportConfig
    extends
    DefaultDocumentBasedModuleConfig {
    
    /**
     * Keeps the document so the module can read settings such as "LdapDatastore" from it.
     */
    public DocumentBasedLdapImportConfig(Document document) {
        super( document );
    }

    
}
