// Stand-in for the platform's installed module (host program not in this repository).
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ModuleConfig;

/**
 * A module the host installed from its configuration document, with that configuration.
 */
public class SimpleModule {

   protected Application application;
   protected ModuleConfig config;

   public SimpleModule( Application application, ModuleConfig config ) {
      this.application = application;
      this.config = config;
   }

   /**
    * Called by the host when it starts the installed module.
    */
   public void start() {
   }

   public Application getApplication() {
      return application;
   }

   public ModuleConfig getConfig() {
      return config;
   }

   /**
    * The module's name, the name of its configuration document.
    */
   public String getName() {
      return config == null || config.getDocument() == null ? null : config.getDocument().getKeyValue().stringValue();
   }

}
