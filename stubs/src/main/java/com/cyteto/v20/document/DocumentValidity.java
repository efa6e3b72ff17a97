// Stand-in for the platform's validation result com.cyteto.v20.document.DocumentValidity (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

/**
 * The result of checking a document: a level (0 valid, higher is worse) for the document.
 */
public class DocumentValidity {

   private final Document document;
   private byte level;

   public DocumentValidity( Document document, byte level ) {
      this.document = document;
      this.level = level;
   }

   public Document getDocument() {
      return document;
   }

   public byte getLevel() {
      return level;
   }

}
