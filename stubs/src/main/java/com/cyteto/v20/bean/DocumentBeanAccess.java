// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): what a bean
// may read from and write into a document: everything it reads, and writing only when the access
// was made for writing (the user's access to the document itself is checked when it is loaded and
// saved).
package com.cyteto.v20.bean;

import com.cyteto.v20.document.Document;

public class DocumentBeanAccess implements BeanAccessControl {

   private final Document document;
   private final boolean write;

   public DocumentBeanAccess( Document document, boolean write ) {
      this.document = document;
      this.write = write;
   }

   @Override
   public boolean canRead( String field ) {
      return document != null;
   }

   @Override
   public boolean canWrite( String field ) {
      return write;
   }

}
