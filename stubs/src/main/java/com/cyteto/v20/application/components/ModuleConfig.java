// Stand-in for the platform's module configuration (host program not in this repository).
package com.cyteto.v20.application.components;

import com.cyteto.v20.document.Document;

/**
 * The settings of an installed module.
 */
public interface ModuleConfig {

   /**
    * The configuration document (Module_NAME) the settings are read from.
    */
   public Document getDocument();

}
