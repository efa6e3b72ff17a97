package de.norvovex.modules.hoai;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * The settings of the HOAI module, read from its Module document.
 */
public class DocumentBasedHoaiConfig extends DefaultDocumentBasedModuleConfig {

  /**
   * Adds nothing to DefaultDocumentBasedModuleConfig; the Module document is passed on unchanged.
   */
  public DocumentBasedHoaiConfig( Document document ) {
    super( document );
  }

}
