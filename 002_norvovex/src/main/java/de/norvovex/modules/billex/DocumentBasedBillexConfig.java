/*
 * Module configuration backed by a document; stornoEnabled returns its ShowStorno flag, and true
 * when that value is absent.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedBillexConfig extends DefaultDocumentBasedModuleConfig {

  public DocumentBasedBillexConfig( Document document ) {
    super( document );
  }

  public boolean stornoEnabled(){
    if ( ! document.hasValue("ShowStorno") ) return true;
    return document.booleanValue("ShowStorno");
  }

}
