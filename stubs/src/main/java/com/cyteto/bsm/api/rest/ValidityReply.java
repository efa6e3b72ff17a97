// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): the
// answer when a document was not saved because it is not valid.
package com.cyteto.bsm.api.rest;

import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.Translator;

public class ValidityReply extends Reply<Object> {

   private final int level;

   /** Level 1 is a warning, a higher level an error. */
   public ValidityReply( DocumentValidity validity, Translator translator ) {
      super( validity.getValidity() == 1 ? StatusCode.VALIDITY_WARNINGS : StatusCode.VALIDITY_ERROR,
         "Document " + validity.getDocument() + " is not valid (level " + validity.getValidity() + ")" );
      this.level = validity.getValidity();
   }

   public int getLevel() {
      return level;
   }

}
