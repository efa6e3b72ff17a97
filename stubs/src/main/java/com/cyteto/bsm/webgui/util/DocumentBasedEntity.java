// Stand-in for the platform web GUI's com.cyteto.bsm.webgui.util.DocumentBasedEntity (the renderer is
// not rebuilt here): an item shown in a GUI template that stands for a document. Holds only the members
// the project calls.
package com.cyteto.bsm.webgui.util;

import com.cyteto.v20.document.Document;

public abstract class DocumentBasedEntity implements java.io.Serializable {

   private static final long serialVersionUID = 1L;

   /** The document the item stands for. */
   protected Document document;

   public DocumentBasedEntity( Document document ) {
      this.document = document;
   }

}
