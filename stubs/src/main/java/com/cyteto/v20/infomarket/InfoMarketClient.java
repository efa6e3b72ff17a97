// Stand-in for the platform's client of the information market for one client (tenant): finds, stores and
// changes keywords and info nodes in the InfoMarket store. Written from the application's callers.
package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class InfoMarketClient
{
   private final String clientId;

   private InfoMarketClient( String clientId )
   {
      this.clientId = clientId;
   }

   public static InfoMarketClient getInstance( Application application )
   {
      return new InfoMarketClient( application.getClientId() );
   }

   public InfoMarket getServer()
   {
      return InfoMarket.getInstance();
   }

   private InfoMarket.Store store()
   {
      return InfoMarket.getInstance().store( clientId );
   }

   /** The keyword or info node with the id, or null. */
   public Visitable loadById( String id )
   {
      synchronized ( InfoMarket.getInstance() )
      {
         Visitable found = store().keyWords.get( id );
         return found != null ? found : store().infoNodes.get( id );
      }
   }

   /** The info node with the id. (The stand-ins keep no access rights, so AccessException is not given.) */
   public InfoNode loadInfoNode( String id ) throws DataNotFoundException, AccessException
   {
      synchronized ( InfoMarket.getInstance() )
      {
         InfoNode node = store().infoNodes.get( id );
         if ( node == null )
            throw new DataNotFoundException( "InfoNode " + id );
         return node;
      }
   }

   /**
    * The keywords matching the text, by name. The target "content" searches the info nodes' contents, "all" both,
    * anything else the keywords' names; the mode "equal" compares whole texts, "start" beginnings, anything else
    * finds the text anywhere (always ignoring case).
    */
   public SortedSet<KeyWord> findByContent( String text, String target, String mode )
   {
      SortedSet<KeyWord> found = new TreeSet<KeyWord>( new Comparator<KeyWord>()
      {
         public int compare( KeyWord a, KeyWord b )
         {
            int byName = String.valueOf( a.getKeyWord() ).compareToIgnoreCase( String.valueOf( b.getKeyWord() ) );
            return byName != 0 ? byName : String.valueOf( a.getId() ).compareTo( String.valueOf( b.getId() ) );
         }
      } );
      String content = target == null ? "" : target.toLowerCase();
      boolean names = !content.equals( "content" );
      boolean contents = content.equals( "content" ) || content.equals( "all" );
      for ( DocumentBasedKeyWord keyWord : InfoMarket.getInstance().allKeyWords( clientId ) )
      {
         boolean matches = names && matches( keyWord.getKeyWord(), text, mode );
         if ( !matches && contents )
            for ( InfoNode node : keyWord.getInfoNodes( true ) )
               matches |= matches( node.getContent(), text, mode );
         if ( matches )
            found.add( keyWord );
      }
      return found;
   }

   private static boolean matches( String value, String text, String mode )
   {
      if ( text == null || text.length() == 0 )
         return true;
      if ( value == null )
         return false;
      String v = value.toLowerCase();
      String t = text.toLowerCase();
      if ( "equal".equalsIgnoreCase( mode ) )
         return v.equals( t );
      if ( "start".equalsIgnoreCase( mode ) )
         return v.startsWith( t );
      return v.contains( t );
   }

   /**
    * The info nodes of the category, at most max (all for null); sorted by "created" (newest first), "stars" (most
    * first) or else by last change (newest first).
    */
   public List<InfoNode> findInfoNodes( String category, Integer max, String sorting )
   {
      List<InfoNode> nodes = new ArrayList<InfoNode>();
      for ( InfoNode node : InfoMarket.getInstance().allInfoNodes( clientId ) )
         if ( category == null || category.equals( node.getCategory() ) )
            nodes.add( node );
      final String by = sorting == null ? "" : sorting.toLowerCase();
      Collections.sort( nodes, new Comparator<InfoNode>()
      {
         public int compare( InfoNode a, InfoNode b )
         {
            if ( by.startsWith( "stars" ) )
               return b.getStars() - a.getStars();
            Date da = by.startsWith( "created" ) ? a.getCreatedTime() : a.getLastModifiedTime();
            Date db = by.startsWith( "created" ) ? b.getCreatedTime() : b.getLastModifiedTime();
            return Long.compare( db == null ? 0 : db.getTime(), da == null ? 0 : da.getTime() );
         }
      } );
      return max == null || max <= 0 || nodes.size() <= max ? nodes : new ArrayList<InfoNode>( nodes.subList( 0, max ) );
   }

   /** A new info node (made by the factory if there is one) for the keyword; stored by insert. */
   public InfoNode createNode( String keyWordId, Application application, Factory factory )
   {
      String uid = InfoMarket.getInstance().nextId( clientId, "n" );
      InfoNode node = factory != null ? factory.createInfoNode( uid ) : new InfoNode( uid );
      Visitable keyWord = keyWordId == null ? null : loadById( keyWordId );
      if ( keyWord instanceof KeyWord )
         node.setKeyWord( (KeyWord) keyWord );
      return node;
   }

   /** Stores the info node; a new keyword is stored with it, or joins the keyword of the same name. */
   public void insert( InfoNode node )
      throws com.cyteto.v20.datastore.DuplicateKeyException, com.cyteto.v20.util.TimeoutException
   {
      synchronized ( InfoMarket.getInstance() )
      {
         KeyWord keyWord = node.getKeyWord();
         if ( keyWord instanceof DocumentBasedKeyWord && keyWord.getId() == null )
         {
            DocumentBasedKeyWord existing = byName( keyWord.getKeyWord() );
            if ( existing != null )
               node.setKeyWord( existing );
            else
            {
               ( (DocumentBasedKeyWord) keyWord ).setId( InfoMarket.getInstance().nextId( clientId, "k" ) );
               store().keyWords.put( keyWord.getId(), (DocumentBasedKeyWord) keyWord );
            }
         }
         store().infoNodes.put( node.getUid(), node );
         touch( node );
      }
   }

   private DocumentBasedKeyWord byName( String name )
   {
      for ( DocumentBasedKeyWord keyWord : store().keyWords.values() )
         if ( keyWord.getKeyWord() != null && keyWord.getKeyWord().equalsIgnoreCase( name ) )
            return keyWord;
      return null;
   }

   private static void touch( InfoNode node )
   {
      if ( node.getKeyWord() instanceof DocumentBasedKeyWord )
         ( (DocumentBasedKeyWord) node.getKeyWord() ).touch();
   }

   public void update( InfoNode node, boolean touchKeyWord )
   {
      synchronized ( InfoMarket.getInstance() )
      {
         store().infoNodes.put( node.getUid(), node );
         if ( touchKeyWord )
            touch( node );
      }
   }

   public void delete( InfoNode node )
   {
      synchronized ( InfoMarket.getInstance() )
      {
         store().infoNodes.remove( node.getUid() );
      }
   }

   /** Renames the keyword; a name another keyword has is refused. */
   public void rename( KeyWord keyWord, String name )
      throws com.cyteto.v20.datastore.DuplicateKeyException, com.cyteto.v20.util.TimeoutException
   {
      synchronized ( InfoMarket.getInstance() )
      {
         DocumentBasedKeyWord other = byName( name );
         if ( other != null && other != keyWord )
            throw new com.cyteto.v20.datastore.DuplicateKeyException( "A keyword named '" + name + "' exists already" );
         ( (DocumentBasedKeyWord) keyWord ).setKeyWord( name );
      }
   }

   public void addStar( InfoNode node )
      throws com.cyteto.v20.datastore.DuplicateKeyException, com.cyteto.v20.util.TimeoutException
   {
      synchronized ( InfoMarket.getInstance() )
      {
         node.addStar();
      }
   }

   /** The soft links of the keyword, strongest now first, at most max. */
   public List<SoftLink> getSoftLinks( KeyWord keyWord, Integer max )
   {
      final long now = System.currentTimeMillis();
      final VerySimpleMemoryModel model = new VerySimpleMemoryModel();
      List<SoftLink> links = InfoMarket.getInstance().getSoftLinks( clientId, keyWord );
      Collections.sort( links, ( a, b ) -> Double.compare( model.getRealStrength( b, now ), model.getRealStrength( a, now ) ) );
      return max == null || links.size() <= max ? links : new ArrayList<SoftLink>( links.subList( 0, max ) );
   }
}
