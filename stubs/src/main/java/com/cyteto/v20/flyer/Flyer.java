// Stand-in for the platform's file store of documents ("Flyer"): each document has a folder of files, kept in
// the directory data/flyer/<client>/<document type>/<key> of the installation. Folders get numeric ids, kept with
// their descriptions in data/flyer/folders.properties. Written from the application's callers.
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Flyer extends com.cyteto.v20.application.components.impl.SimpleModule implements ServerComponent
{
   private final File root;
   private final Application application;

   public Flyer( File root, Application application )
   {
      super( application, null );
      this.root = root;
      this.application = application;
   }

   public Flyer( Application application )
   {
      this( ApplicationPath.getFile( "data/flyer" ), application );
   }

   /** The file store installed as the module Flyer (the host creates it with its configuration). */
   public Flyer( Application application, com.cyteto.v20.application.components.ModuleConfig config )
   {
      super( application, config );
      this.root = ApplicationPath.getFile( "data/flyer" );
      this.application = application;
   }

   public void reload()
   {
   }

   /** The file store of the application's installation. */
   public static Flyer getInstance( Application application )
   {
      return new Flyer( application );
   }

   /** The folder of the document, made if it does not exist yet. */
   public Folder getFolder( Document document )
      throws com.cyteto.v20.application.ApplicationException, com.cyteto.v20.flyer2.QuotaException
   {
      return getFolder( document, true );
   }

   /** The folder of the document; null if it does not exist and create is false. */
   public Folder getFolder( Document document, boolean create )
      throws com.cyteto.v20.application.ApplicationException, com.cyteto.v20.flyer2.QuotaException
   {
      File dir = new File( new File( new File( root, Folder.safe( document.getClientId() ) ),
         Folder.safe( document.getType() ) ), Folder.safe( String.valueOf( document.getKeyValue() ) ) );
      if ( !dir.isDirectory() && !( create && dir.mkdirs() ) )
         return null;
      return new Folder( this, document, null, dir );
   }

   /** The folder at the path within the document's folder; null if it does not exist and create is false. */
   public Folder getFolder( Path path, Document document, boolean create )
      throws com.cyteto.v20.application.ApplicationException
   {
      try
      {
         Folder folder = getFolder( document, create );
         String[] names = path == null ? new String[0] : path.toString().split( "/" );
         for ( int i = 0; folder != null && i < names.length; i++ )
            if ( names[i].length() > 0 )
               folder = folder.getFolder( names[i], create );
         return folder;
      }
      catch ( com.cyteto.v20.flyer2.QuotaException ex )
      {
         throw new com.cyteto.v20.application.ApplicationException( ex,
            new com.cyteto.v20.locale.LocalizedString( "Error", "Quota exceeded: $0", String.valueOf( path ) ) );
      }
   }

   /**
    * The folders of the application's client whose name compares so with the given one: the document folders
    * and, with deep, all their sub folders.
    */
   public List<Folder> getFoldersForName( String name, Comparator.Type type, boolean deep )
   {
      List<Folder> found = new ArrayList<Folder>();
      File client = new File( root, Folder.safe( application == null ? null : application.getClientId() ) );
      File[] types = client.listFiles( File::isDirectory );
      for ( File typeDir : types == null ? new File[0] : types )
      {
         File[] keys = typeDir.listFiles( f -> f.isDirectory() && !f.getName().startsWith( "." ) );
         for ( File keyDir : keys == null ? new File[0] : keys )
         {
            Folder top = new Folder( this, load( typeDir.getName(), keyDir.getName() ), null, keyDir );
            List<Folder> candidates = new ArrayList<Folder>();
            candidates.add( top );
            if ( deep )
               candidates.addAll( Arrays.asList( top.getFolders( true ) ) );
            for ( Folder folder : candidates )
               if ( type.matches( new Value( folder.getName() ), new Value( name ) ) )
                  found.add( folder );
         }
      }
      return found;
   }

   /** The view of the document's folder (made if it does not exist yet). */
   public View getFolderView( Document document )
   {
      try
      {
         return FolderViewCreator.create( application, getFolder( document ) );
      }
      catch ( com.cyteto.v20.application.ApplicationException | com.cyteto.v20.flyer2.QuotaException ex )
      {
         throw new IllegalStateException( "Cannot make the folder of " + document, ex );
      }
   }

   /** The folder with the id, or null; its document is loaded from the application's default datastore. */
   public Folder getFolder( int id )
   {
      String path;
      synchronized ( Flyer.class )
      {
         path = load().getProperty( String.valueOf( id ) );
      }
      String[] parts = path == null ? new String[0] : path.split( "/" );
      // the folder of a document lies three levels below the root: client, document type, key
      if ( parts.length < 3 || !new File( root, path ).isDirectory() )
         return null;
      Folder folder = new Folder( this, load( parts[1], parts[2] ), null,
         new File( new File( new File( root, parts[0] ), parts[1] ), parts[2] ) );
      for ( int i = 3; folder != null && i < parts.length; i++ )
         folder = folder.getFolder( parts[i] );
      return folder;
   }

   /** The document of the type and key, or null if it cannot be loaded. */
   private Document load( String type, String key )
   {
      if ( application == null || application.getDefaultDatastore() == null )
         return null;
      try
      {
         Value keyValue = key.matches( "-?[0-9]+" ) ? new Value( Integer.parseInt( key ) ) : new Value( key );
         return application.getDefaultDatastore().getDocument( new DocumentLink( null, type, keyValue ) );
      }
      catch ( Exception ex )
      {
         return null;
      }
   }

   String relative( File dir )
   {
      return root.toURI().relativize( dir.toURI() ).getPath().replaceAll( "/$", "" );
   }

   /** The id of the folder's directory, given when it is first asked for. */
   int idOf( File dir )
   {
      synchronized ( Flyer.class )
      {
         Properties folders = load();
         String path = relative( dir );
         for ( String id : folders.stringPropertyNames() )
            if ( path.equals( folders.getProperty( id ) ) )
               return Integer.parseInt( id );
         int id = Integer.parseInt( folders.getProperty( "next", "1" ) );
         folders.setProperty( String.valueOf( id ), path );
         folders.setProperty( "next", String.valueOf( id + 1 ) );
         store( folders );
         return id;
      }
   }

   /** Points the folder's id to its new directory after a rename or move. */
   void moved( int id, File dir )
   {
      synchronized ( Flyer.class )
      {
         Properties folders = load();
         folders.setProperty( String.valueOf( id ), relative( dir ) );
         store( folders );
      }
   }

   /** Forgets the ids and descriptions of the directory and of those below it. */
   void removed( File dir )
   {
      synchronized ( Flyer.class )
      {
         Properties folders = load();
         String path = relative( dir );
         for ( String id : folders.stringPropertyNames() )
         {
            String named = folders.getProperty( id );
            if ( !id.equals( "next" ) && !id.endsWith( ".description" ) && ( named.equals( path ) || named.startsWith( path + "/" ) ) )
            {
               folders.remove( id );
               folders.remove( id + ".description" );
            }
         }
         store( folders );
      }
   }

   String getDescription( int id )
   {
      synchronized ( Flyer.class )
      {
         return load().getProperty( id + ".description" );
      }
   }

   void setDescription( int id, String description )
   {
      synchronized ( Flyer.class )
      {
         Properties folders = load();
         if ( description == null )
            folders.remove( id + ".description" );
         else
            folders.setProperty( id + ".description", description );
         store( folders );
      }
   }

   private Properties load()
   {
      Properties folders = new Properties();
      File file = new File( root, "folders.properties" );
      if ( file.isFile() )
      {
         try
         {
            InputStream in = new FileInputStream( file );
            try
            {
               folders.load( in );
            }
            finally
            {
               in.close();
            }
         }
         catch ( IOException ex )
         {
            throw new IllegalStateException( "Cannot read " + file, ex );
         }
      }
      return folders;
   }

   private void store( Properties folders )
   {
      root.mkdirs();
      File file = new File( root, "folders.properties" );
      try
      {
         OutputStream out = new FileOutputStream( file );
         try
         {
            folders.store( out, "Flyer folder ids" );
         }
         finally
         {
            out.close();
         }
      }
      catch ( IOException ex )
      {
         throw new IllegalStateException( "Cannot write " + file, ex );
      }
   }
}
