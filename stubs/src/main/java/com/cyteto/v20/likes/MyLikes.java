// Stand-in for the platform's likes of the current user com.cyteto.v20.likes.MyLikes (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.likes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The documents the user of an application likes, kept in AllLikes.
 */
public class MyLikes {

   private final Application application;

   private MyLikes( Application application ) {
      this.application = application;
   }

   public static MyLikes getInstance( Application application ) {
      return new MyLikes( application );
   }

   private Integer user() {
      return application.getUserId() == null ? Integer.valueOf( 0 ) : application.getUserId();
   }

   public void like( DocumentLink link ) {
      AllLikes.getInstance().users( application.getClientId(), link ).add( user() );
   }

   public void unlike( DocumentLink link ) {
      AllLikes.getInstance().users( application.getClientId(), link ).remove( user() );
   }

   public boolean hasLike( DocumentLink link ) {
      return AllLikes.getInstance().users( application.getClientId(), link ).contains( user() );
   }

   /**
    * The documents the user likes.
    */
   public List<DocumentLink> getLikes() {
      List<DocumentLink> links = new ArrayList<DocumentLink>();
      synchronized( AllLikes.getInstance() ) {
         for( Map.Entry<String, Set<Integer>> entry : AllLikes.getInstance().ofClient( application.getClientId() ).entrySet() ) {
            if( entry.getValue().contains( user() ) ) {
               try {
                  links.add( new DocumentLink( entry.getKey() ) );
               }
               catch( MalformedDocumentLinkException ex ) {
                  // only links made by DocumentLink.toString are kept
               }
            }
         }
      }
      return links;
   }

}
