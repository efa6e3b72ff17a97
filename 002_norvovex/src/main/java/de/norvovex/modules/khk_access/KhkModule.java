/*
 * Registers the KHK access module, passing the document-based configuration straight to the
 * simple-module base class.
 */
package de.norvovex.modules.khk_access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class KhkModule 
  extends SimpleModule {
    
    
    public KhkModule( Application application, DocumentBasedKhkConfig config ) {
      super( application, config );
    }


}
