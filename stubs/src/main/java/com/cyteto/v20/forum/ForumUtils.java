// Stand-in for the platform's forum helpers com.cyteto.v20.forum.ForumUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.forum;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

public class ForumUtils {

   /**
    * Prepares the forum for the REST API at server start. The stand-in store gives every forum entry
    * its id when it is made, so there is nothing left to prepare.
    */
   public static void ensureRestability() {
   }

   /**
    * The ids of the forum entries written in reply to the given one.
    */
   public static List<String> findChildEntries( Application application, String id ) {
      Query query = Query.create( true, "ForumEntry" );
      query.add( Query.exp( "InReplyTo", "=", new Value( new DocumentLink( "Default", "ForumEntry", new Value( id ) ) ) ) );
      List<String> ids = new ArrayList<String>();
      for( Document entry : application.performQuery( query ) ) {
         ids.add( entry.getKeyValue().stringValue() );
      }
      return ids;
   }

}
