// Stand-in for the platform's back link record com.cyteto.v20.document.BackLink (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records that a document links to another through one of its fields: one back link per
 * link-valued field value (a single link or each link of a collection). The stand-in store keeps
 * no back-link table; it finds the documents linking to one by querying their link fields
 * directly, so adding a back link only checks that its target is stored.
 */
public class BackLink {

   private final DocumentLink source;
   private final String field;
   private final DocumentLink target;

   public BackLink( DocumentLink source, String field, DocumentLink target ) {
      this.source = source;
      this.field = field;
      this.target = target;
   }

   /** The back links of the links held in the document's fields, in field order. */
   public static List<BackLink> getBackLinks( Document document ) {
      List<BackLink> backLinks = new ArrayList<BackLink>();
      DocumentLink source = document.createDocumentLink();
      for( Iterator i = document.getFieldNames().iterator(); i.hasNext(); ) {
         String name = (String) i.next();
         Value value = document.getValue( name );
         if( value == null || value.isNull() ) {
            continue;
         }
         if( value.getObject() instanceof DocumentLink ) {
            add( backLinks, source, name, (DocumentLink) value.getObject() );
         }
         else if( value.getType() == Value.TYPE_COLLECTION ) {
            for( Value element : value.collectionValue() ) {
               if( element != null && element.getObject() instanceof DocumentLink ) {
                  add( backLinks, source, name, (DocumentLink) element.getObject() );
               }
            }
         }
      }
      return backLinks;
   }

   private static void add( List<BackLink> backLinks, DocumentLink source, String field, DocumentLink target ) {
      if( !target.isNull() ) {
         backLinks.add( new BackLink( source, field, target ) );
      }
   }

   /**
    * Stores the back link in the datastore. With check the target must be stored there (else
    * DataNotFoundException); the link itself is found later by querying the source's link field.
    */
   public void add( Application application, boolean check, Datastore datastore ) throws DatastoreException {
      if( check ) {
         try {
            datastore.getDocument( target );
         }
         catch( DataNotFoundException ex ) {
            throw new DataNotFoundException( source + " links through " + field + " to " + target
                                             + ", which is not stored" );
         }
      }
   }

}
