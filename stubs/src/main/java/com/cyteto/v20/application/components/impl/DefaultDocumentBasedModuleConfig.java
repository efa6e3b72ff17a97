// Stand-in for the platform's module configuration read from a document (host program not in
// this repository).
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.document.Document;

public class DefaultDocumentBasedModuleConfig implements ModuleConfig {

   protected Document document;

   public DefaultDocumentBasedModuleConfig( Document document ) {
      this.document = document;
   }

   public Document getDocument() {
      return document;
   }

   /** Stores the settings document (e.g. a counter the module advanced). */
   public void save() throws com.cyteto.v20.datastore.DatastoreException {
      document.save();
   }

}
