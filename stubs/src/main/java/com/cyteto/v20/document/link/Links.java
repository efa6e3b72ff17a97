// Stand-in for the platform's link helpers com.cyteto.v20.document.link.Links (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;

public class Links {

   private Links() {
   }

   /**
    * The link of the same type and key in the client's own datastore "Default" for a link into
    * the standard datastore.
    *
    * @throws DataNotFoundException when nothing is stored under that link
    */
   public static DocumentLink getNonStandardLink( Application application, String clientId, DocumentLink link )
      throws DataNotFoundException {
      DocumentLink result = new DocumentLink( "Default", link.getType(), link.getKey() );
      application.load( result );
      return result;
   }

   /**
    * The (first) key of the linked document, e.g. the currency id of a currency link.
    *
    * @throws DataNotFoundException when there is no link or it holds no key
    */
   public static String getFirstKey( Application application, DocumentLink link ) throws DataNotFoundException {
      if( link == null || link.isNull() ) {
         throw new DataNotFoundException( "No link" );
      }
      return link.getKey().stringValue();
   }

   /**
    * The text of the linked document's key field of the given number.
    *
    * @throws DataNotFoundException when there is no link
    */
   public static String getKey( Application application, String clientId, DocumentLink link, int index )
      throws DataNotFoundException {
      if( link == null || link.isNull() ) {
         throw new DataNotFoundException( "No link" );
      }
      return link.getKey( index );
   }

   /**
    * Whether the list holds a link to the same document as the given link.
    */
   public static boolean containsLink( Application application, com.cyteto.v20.document.ValueList list, DocumentLink link ) {
      for( com.cyteto.v20.document.Value value : list ) {
         if( link.equals( value.documentLinkValue() ) ) {
            return true;
         }
      }
      return false;
   }

}
