/*
 * Wraps a configuration document for the MultiCurrency2 module, adding nothing beyond passing the
 * document to its base class.
 */
package de.norvovex.modules.multiCurrency2;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedMultiCurrency2Config
    extends DefaultDocumentBasedModuleConfig
{


  public DocumentBasedMultiCurrency2Config( Document document )
  {
    super( document );
  }

}
