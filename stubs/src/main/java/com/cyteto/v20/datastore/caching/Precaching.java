// Stand-in for the platform's value precache com.cyteto.v20.datastore.caching.Precaching (the
// platform is not available here). This stand-in keeps no precache of its own: every value is read
// from the document, which the stand-in datastore holds in full.
package com.cyteto.v20.datastore.caching;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * Reads single field values of documents; precached says a value from the precache will do.
 */
public class Precaching {

   /** The value of the document's field. */
   public static Value getValue( Document document, String field, boolean precached ) {
      return document.getValue( field );
   }

   /**
    * The value of the field of the document the link points at, read without access control.
    *
    * @throws DataNotFoundException when nothing is stored under the link
    */
   public static Value getValue( Application application, DocumentLink link, String field, boolean precached )
      throws DataNotFoundException {
      try {
         return application.getDocument( link, false ).getValue( field );
      }
      catch( AccessException ex ) {
         throw new DataNotFoundException( ex.getMessage() );
      }
   }

}
