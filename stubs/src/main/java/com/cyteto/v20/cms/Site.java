// Stand-in for a site of the platform's web content management (com.cyteto.v20.cms.Site; the CMS is
// not rebuilt here): a stored "Site" document under its Id. See CMSManager.
package com.cyteto.v20.cms;

import com.cyteto.v20.document.Document;

public class Site {

   private final String id;
   private final Document document;

   Site( String id, Document document ) {
      this.id = id;
      this.document = document;
   }

   String getId() {
      return id;
   }

   Document getDocument() {
      return document;
   }

}
