package de.norvovex.tracking_2.compact;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Document based configuration of the compact time tracker dialog
 * 
 */
public class DocumentBasedCompactTimeTrackerConfig extends DefaultDocumentBasedModuleConfig {
  
  /**
   * Fixed serial version, so serialized instances stay readable while the class shape is
   * unchanged.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor
   * @param document
   */
  public DocumentBasedCompactTimeTrackerConfig( Document document ) {
    
    super( document );
    
  }
  
}
