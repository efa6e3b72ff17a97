// Stand-in for the platform's query helper com.cyteto.v20.datastore.Find (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;

public class Find {

   /** The link of the first document the query finds through the application (its datastore), or null. */
   public static DocumentLink findFirst( com.cyteto.v20.application.Application application, Query query ) {
      CollectionDocument found = application.performQuery( query );
      return found.getDocumentCount() == 0 ? null : found.getDocument( 0 ).createDocumentLink();
   }

   /** The link of the first document the query finds in the datastore (in its sort order), or null. */
   public static DocumentLink findFirst( Datastore datastore, Query query ) {
      CollectionDocument found = datastore.query( query );
      return found.getDocumentCount() == 0 ? null : found.getDocument( 0 ).createDocumentLink();
   }

}
