// Stand-in for the platform's store of likes com.cyteto.v20.likes.AllLikes (the platform is not
// available here). Holds only the members the project calls; likes are kept in memory.
package com.cyteto.v20.likes;

import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The likes of all users, per client and liked document.
 */
public class AllLikes {

   private static final AllLikes INSTANCE = new AllLikes();

   /** client id -> liked link (text) -> user ids */
   private final Map<String, Map<String, Set<Integer>>> likes = new HashMap<String, Map<String, Set<Integer>>>();

   public static AllLikes getInstance() {
      return INSTANCE;
   }

   /**
    * How many users of the client like the document.
    */
   public synchronized Integer getLikes( String clientId, DocumentLink link ) {
      return Integer.valueOf( users( clientId, link ).size() );
   }

   synchronized Set<Integer> users( String clientId, DocumentLink link ) {
      Map<String, Set<Integer>> ofClient = likes.get( clientId );
      if( ofClient == null ) {
         ofClient = new HashMap<String, Set<Integer>>();
         likes.put( clientId, ofClient );
      }
      Set<Integer> users = ofClient.get( link.toString() );
      if( users == null ) {
         users = new LinkedHashSet<Integer>();
         ofClient.put( link.toString(), users );
      }
      return users;
   }

   /**
    * Drops the likes of documents that are no longer stored (looked up in the running server).
    */
   public synchronized void cleanup() {
      com.cyteto.v20.application.Server server = com.cyteto.v20.application.Server.getServer();
      if( server == null ) {
         return;
      }
      for( Map<String, Set<Integer>> ofClient : likes.values() ) {
         for( java.util.Iterator<String> i = ofClient.keySet().iterator(); i.hasNext(); ) {
            try {
               server.load( new DocumentLink( i.next() ) );
            } catch( Exception ex ) {
               i.remove();
            }
         }
      }
   }

   synchronized Map<String, Set<Integer>> ofClient( String clientId ) {
      Map<String, Set<Integer>> ofClient = likes.get( clientId );
      return ofClient == null ? new HashMap<String, Set<Integer>>() : ofClient;
   }

}
