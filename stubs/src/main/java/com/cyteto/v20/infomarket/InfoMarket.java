// Stand-in for the platform's information market server: keeps the keywords, info nodes and soft links of each
// client (in memory), counts visits and links keywords visited one after the other.
package com.cyteto.v20.infomarket;

import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InfoMarket
{
   private static final InfoMarket INSTANCE = new InfoMarket();

   /** The store of one client. */
   static class Store
   {
      final Date created = new Date();
      final Map<String, DocumentBasedKeyWord> keyWords = new LinkedHashMap<String, DocumentBasedKeyWord>();
      final Map<String, InfoNode> infoNodes = new LinkedHashMap<String, InfoNode>();
      final List<SoftLink> softLinks = new ArrayList<SoftLink>();
      final Map<Integer, Visitable> lastVisits = new HashMap<Integer, Visitable>();
      long nextId = 1;
   }

   private final Map<String, Store> stores = new HashMap<String, Store>();

   private InfoMarket()
   {
   }

   public static InfoMarket getInstance()
   {
      return INSTANCE;
   }

   synchronized Store store( String clientId )
   {
      Store store = stores.get( clientId );
      if ( store == null )
         stores.put( clientId, store = new Store() );
      return store;
   }

   synchronized String nextId( String clientId, String prefix )
   {
      return prefix + store( clientId ).nextId++;
   }

   /** The info nodes of the keyword, newest first. */
   public synchronized List<InfoNode> getInfoNodes( String clientId, KeyWord keyWord )
   {
      List<InfoNode> nodes = new ArrayList<InfoNode>();
      for ( InfoNode node : store( clientId ).infoNodes.values() )
         if ( node.getKeyWord() != null && node.getKeyWord().getId() != null
            && node.getKeyWord().getId().equals( keyWord.getId() ) )
            nodes.add( 0, node );
      return nodes;
   }

   /**
    * Counts a visit of the user and strengthens the soft link from the keyword the user visited before (of the
    * tracker, or kept here without one).
    */
   public synchronized void trackVisit( Integer userId, Visitable visited, Date time, LastVisitTracker tracker )
   {
      String clientId = null;
      for ( Map.Entry<String, Store> entry : stores.entrySet() )
         if ( entry.getValue().keyWords.containsKey( visited.getId() ) )
            clientId = entry.getKey();
      if ( clientId == null )
         return;
      Store store = store( clientId );
      DocumentBasedKeyWord keyWord = store.keyWords.get( visited.getId() );
      keyWord.visited();
      Visitable last = tracker != null ? tracker.getLastVisit( userId ) : store.lastVisits.get( userId );
      if ( last != null && !last.getId().equals( visited.getId() ) && store.keyWords.containsKey( last.getId() ) )
      {
         SoftLink link = null;
         for ( SoftLink candidate : store.softLinks )
            if ( candidate.getSource().getId().equals( last.getId() ) && candidate.getTarget().getId().equals( visited.getId() ) )
               link = candidate;
         if ( link == null )
            store.softLinks.add( link = new SoftLink( store.keyWords.get( last.getId() ), keyWord ) );
         link.use( new VerySimpleMemoryModel().getRealStrength( link, time.getTime() ), time.getTime() );
      }
      if ( tracker != null )
         tracker.setLastVisit( userId, visited );
      else
         store.lastVisits.put( userId, visited );
   }

   /** The soft links from and to the keyword. */
   synchronized List<SoftLink> getSoftLinks( String clientId, KeyWord keyWord )
   {
      List<SoftLink> links = new ArrayList<SoftLink>();
      for ( SoftLink link : store( clientId ).softLinks )
         if ( link.getSource().getId().equals( keyWord.getId() ) || link.getTarget().getId().equals( keyWord.getId() ) )
            links.add( link );
      return links;
   }

   public synchronized Statistics getStatistics( String clientId, boolean refresh )
   {
      Store store = store( clientId );
      return new Statistics( store.created, store.keyWords.size(), store.infoNodes.size(), store.softLinks.size() );
   }

   public synchronized DetailedStatistics getDetailedStatistics( String clientId )
   {
      DetailedStatistics statistics = new DetailedStatistics();
      for ( InfoNode node : store( clientId ).infoNodes.values() )
         statistics.count( node );
      return statistics;
   }

   synchronized List<InfoNode> allInfoNodes( String clientId )
   {
      return new ArrayList<InfoNode>( store( clientId ).infoNodes.values() );
   }

   synchronized List<DocumentBasedKeyWord> allKeyWords( String clientId )
   {
      return Collections.unmodifiableList( new ArrayList<DocumentBasedKeyWord>( store( clientId ).keyWords.values() ) );
   }
}
