// Stand-in for the platform's top lists of a client's information market (categories and authors by number of
// info nodes), written from the application's callers.
package com.cyteto.v20.infomarket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailedStatistics
{
   private final Map<String, Integer> categories = new HashMap<String, Integer>();
   private final Map<Integer, Integer> users = new HashMap<Integer, Integer>();

   void count( InfoNode node )
   {
      if ( node.getCategory() != null )
         categories.put( node.getCategory(), getNodeCountForCategory( node.getCategory() ) + 1 );
      if ( node.getOwnerId() != null )
         users.put( node.getOwnerId(), getNodeCountForUser( node.getOwnerId() ) + 1 );
   }

   private static <K> List<K> top( final Map<K, Integer> counts )
   {
      List<K> keys = new ArrayList<K>( counts.keySet() );
      Collections.sort( keys, ( a, b ) -> counts.get( b ) - counts.get( a ) );
      return keys;
   }

   /** The categories, most info nodes first. */
   public List<String> getCategoryTopList()
   {
      return top( categories );
   }

   /** The ids of the authors, most info nodes first. */
   public List<Integer> getUserTopList()
   {
      return top( users );
   }

   public int getNodeCountForCategory( String category )
   {
      Integer count = categories.get( category );
      return count == null ? 0 : count;
   }

   public int getNodeCountForUser( Integer userId )
   {
      Integer count = users.get( userId );
      return count == null ? 0 : count;
   }
}
