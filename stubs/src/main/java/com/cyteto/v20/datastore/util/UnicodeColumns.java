// Stand-in for the platform's check of a datastore's column encoding
// com.cyteto.v20.datastore.util.UnicodeColumns (the platform is not available here). Holds only
// the members the project calls.
package com.cyteto.v20.datastore.util;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.template.DocumentTemplate;

public class UnicodeColumns {

   private UnicodeColumns() {
   }

   /**
    * Whether the field's column holds any Unicode text. The datastores of this stand-in keep the
    * documents' values as Java strings, so every column does.
    */
   public static boolean isUnicode( Datastore datastore, DocumentTemplate template, String field ) {
      return true;
   }

}
