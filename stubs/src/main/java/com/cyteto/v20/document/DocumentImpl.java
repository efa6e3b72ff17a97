// Stand-in for the platform's document class com.cyteto.v20.document.DocumentImpl (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class DocumentImpl extends Document {

   public DocumentImpl( Application application ) {
      super( application );
   }

   public DocumentImpl( Document document ) {
      super( document );
   }

   public DocumentImpl( Document document, boolean keepKey, boolean unused ) {
      super( document, keepKey, unused );
   }

}
