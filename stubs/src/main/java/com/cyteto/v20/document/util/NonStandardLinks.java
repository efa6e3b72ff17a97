// Stand-in for the platform's link helper com.cyteto.v20.document.util.NonStandardLinks (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Turns links written in another form (another key, a caption, a document held in the link) into
 * the standard link of the stored document, and compares links in that form.
 */
public class NonStandardLinks {

   /**
    * The link of the stored document the link points at.
    *
    * @throws DataNotFoundException when nothing is stored under the link
    */
   public static DocumentLink getStandardLink( Application application, String clientId, DocumentLink link )
      throws DataNotFoundException {
      Document document = application.load( link );
      return document.createDocumentLink();
   }

   /**
    * The standard links of the list's links; links to nothing stored are left out.
    */
   public static ValueList getStandardLinks( Application application, ValueList links ) {
      ValueList result = new ValueList();
      for( Value value : links ) {
         DocumentLink link = value.documentLinkValue();
         if( link == null || link.isNull() ) {
            continue;
         }
         try {
            result.add( new Value( getStandardLink( application, application.getClientId(), link ) ) );
         } catch( DataNotFoundException ex ) {
            // nothing stored under the link
         }
      }
      return result;
   }

   /**
    * Whether one of the list's links points at the same stored document as the link.
    */
   public static boolean containsLink( Application application, ValueList links, DocumentLink link ) {
      if( link == null || link.isNull() ) {
         return false;
      }
      DocumentLink standard;
      try {
         standard = getStandardLink( application, application.getClientId(), link );
      } catch( DataNotFoundException ex ) {
         return false;
      }
      return getStandardLinks( application, links ).contains( new Value( standard ) );
   }

   /**
    * Whether the list holds a link to the same stored document as one of the others.
    */
   public static boolean containsOneLink( Application application, ValueList links, ValueList others ) {
      for( Value other : others ) {
         if( containsLink( application, links, other.documentLinkValue() ) ) {
            return true;
         }
      }
      return false;
   }

}
