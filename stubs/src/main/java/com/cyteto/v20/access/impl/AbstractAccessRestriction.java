// Stand-in for the platform's base of access restrictions
// com.cyteto.v20.access.impl.AbstractAccessRestriction (the platform is not available here).
package com.cyteto.v20.access.impl;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A restriction on documents of one type: where it applies, the access to the document is cut
 * down to its level (0 none, 1 see, 2 read, 3 write, 4 delete) whatever the rules grant.
 */
public abstract class AbstractAccessRestriction {

   private final String documentType;
   private final byte level;
   private final LocalizedString name;

   protected AbstractAccessRestriction( String documentType, byte level, LocalizedString name ) {
      this.documentType = documentType;
      this.level = level;
      this.name = name;
   }

   public String getDocumentType() {
      return documentType;
   }

   public byte getLevel() {
      return level;
   }

   public LocalizedString getName() {
      return name;
   }

   /**
    * Whether the restriction holds for the document in the context.
    */
   public abstract boolean applies( Document document, AccessContext context );

}
