// Stand-in for the platform's folder of a document's files in the file store, written from the application's
// callers. A folder is a directory; its sub folders are sub directories; each file keeps its revisions (see
// FileHistory) in the hidden directory .flyer.
package com.cyteto.v20.flyer;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.base.FlyerReply;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Folder
{
   private static final java.util.Map<File, List<FlyerListener>> LISTENERS = new java.util.HashMap<File, List<FlyerListener>>();

   private final Flyer flyer;
   private Document document;
   private final Folder parent;
   private File directory;

   Folder( Flyer flyer, Document document, Folder parent, File directory )
   {
      this.flyer = flyer;
      this.document = document;
      this.parent = parent;
      this.directory = directory;
   }

   /** The name as a safe, non-empty file name. */
   static String safe( String name )
   {
      String safe = String.valueOf( name ).replaceAll( "[^A-Za-z0-9._-]", "_" );
      return safe.length() == 0 ? "_" : safe;
   }

   public String getId()
   {
      return String.valueOf( flyer.idOf( directory ) );
   }

   /** The document the folder's files belong to (null for a folder found by id whose document was not loaded). */
   private Document getOwner()
   {
      return document != null || parent == null ? document : parent.getOwner();
   }

   /**
    * The folder's own document: type Folder, its id as key, Name, Description and the link of the document its
    * files belong to (Document). Saving it gives the folder its Name and Description; deleting it deletes the folder
    * with its files and sub folders.
    */
   public Document getDocument()
   {
      Document owner = getOwner();
      Document folder = new Document( owner == null ? null : owner.getApplication() )
      {
         private static final long serialVersionUID = 1L;

         public void save()
         {
            Folder.this.setName( stringValue( "Name" ) );
            Folder.this.setDescription( getValue( "Description" ).isNull() ? null : stringValue( "Description" ) );
            setUnchanged();
         }

         public boolean save( boolean unused )
         {
            save();
            return true;
         }

         public void delete()
         {
            Folder.this.delete();
         }
      };
      folder.setType( "Folder" );
      folder.setValue( "Folder", new Value( getId() ) );
      folder.setValue( "Name", new Value( getName() ) );
      folder.setValue( "Description", new Value( getDescription() ) );
      folder.setValue( "Document", owner == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( owner.createDocumentLink() ) );
      folder.setPersistent( true );
      folder.setUnchanged();
      return folder;
   }

   /** Deletes the folder with its files and sub folders. */
   public void delete()
   {
      flyer.removed( directory );
      com.cyteto.v20.util.FileUtils.rmdir( directory );
   }

   /** Sets the document a folder found by id belongs to. */
   public void setDocument( Document document )
   {
      this.document = document;
   }

   public Folder getParent()
   {
      return parent;
   }

   public boolean isRoot()
   {
      return parent == null;
   }

   public String getName()
   {
      return directory.getName();
   }

   public String getInternalName()
   {
      return directory.getName();
   }

   /** Renames the folder. */
   public void setName( String name )
   {
      moveTo( new File( directory.getParentFile(), safe( name ) ) );
   }

   /** Moves the folder into the folder with the id. */
   public void setParent( String parentId )
   {
      Folder newParent = flyer.getFolder( Integer.parseInt( parentId ) );
      if ( newParent == null )
         throw new IllegalArgumentException( "No folder " + parentId );
      moveTo( new File( newParent.directory, directory.getName() ) );
   }

   private void moveTo( File target )
   {
      if ( target.equals( directory ) )
         return;
      int id = flyer.idOf( directory );
      if ( target.exists() || !directory.renameTo( target ) )
         throw new IllegalStateException( "Cannot move " + directory + " to " + target );
      directory = target;
      flyer.moved( id, target );
   }

   public String getDescription()
   {
      return flyer.getDescription( flyer.idOf( directory ) );
   }

   public void setDescription( String description )
   {
      flyer.setDescription( flyer.idOf( directory ), description );
   }

   /** The files of the folder, by name. */
   public File[] getFiles()
   {
      File[] files = directory.listFiles( File::isFile );
      if ( files == null )
         return new File[0];
      Arrays.sort( files );
      return files;
   }

   public int countFiles()
   {
      return getFiles().length;
   }

   /** The name under which a file of the folder is offered for download. */
   /**
    * Recomputes the space the folder's files take against its quota; the stand-in file store sets
    * no quota, so there is nothing to recompute.
    */
   public void recalculateQuota()
   {
   }

   public String createDownloadFilename( File file )
   {
      return file.getName();
   }

   /** The files of the folder with their histories; null for a folder without files unless create is set. */
   public FileSystem getFileSystem( boolean create )
      throws com.cyteto.v20.flyer2.QuotaException, com.cyteto.v20.flyer2.BackendProblem
   {
      return create || countFiles() > 0 ? new FileSystem( directory ) : null;
   }

   /** The sub folders of the folder, by name; with deep also the sub folders of those. */
   public Folder[] getFolders( boolean deep )
   {
      List<Folder> folders = new ArrayList<Folder>();
      File[] dirs = directory.listFiles( f -> f.isDirectory() && !f.getName().startsWith( "." ) );
      if ( dirs != null )
      {
         Arrays.sort( dirs );
         for ( File dir : dirs )
         {
            Folder folder = new Folder( flyer, null, this, dir );
            folders.add( folder );
            if ( deep )
               folders.addAll( Arrays.asList( folder.getFolders( true ) ) );
         }
      }
      return folders.toArray( new Folder[folders.size()] );
   }

   public Folder getFolder( String name )
   {
      File dir = new File( directory, safe( name ) );
      return dir.isDirectory() ? new Folder( flyer, null, this, dir ) : null;
   }

   /** The sub folder of the name; null if it does not exist and create is false. */
   public Folder getFolder( String name, boolean create ) throws com.cyteto.v20.flyer2.QuotaException
   {
      File dir = new File( directory, safe( name ) );
      if ( !dir.isDirectory() && !( create && dir.mkdirs() ) )
         return null;
      return new Folder( flyer, null, this, dir );
   }

   /** The history of the file of the name, or null. */
   public FileHistory getFileHistory( String name )
   {
      File file = new File( directory, safe( name ) );
      return file.isFile() ? new FileHistory( file ) : null;
   }

   /**
    * Stores the data as the next revision of the file of the name, committed by the user, and closes the stream.
    */
   public FlyerReply addFile( String name, InputStream data, User user, String comment )
   {
      FileHistory history = new FileHistory( new File( directory, safe( name ) ) );
      try
      {
         FileRevision revision = history.add( data, user == null ? null : String.valueOf( user.getId() ), comment );
         filesChanged();
         return FlyerReply.ok( this, history, revision );
      }
      catch ( Exception ex )
      {
         return FlyerReply.error( "Cannot store " + name + ": " + ex.getMessage() );
      }
   }

   /** Tells the listener when files are added to the folder. */
   public void addListener( FlyerListener listener )
   {
      synchronized ( LISTENERS )
      {
         List<FlyerListener> listeners = LISTENERS.get( directory.getAbsoluteFile() );
         if ( listeners == null )
            LISTENERS.put( directory.getAbsoluteFile(), listeners = new ArrayList<FlyerListener>() );
         listeners.add( listener );
      }
   }

   private void filesChanged()
   {
      List<FlyerListener> listeners;
      synchronized ( LISTENERS )
      {
         listeners = LISTENERS.get( directory.getAbsoluteFile() );
         listeners = listeners == null ? new ArrayList<FlyerListener>() : new ArrayList<FlyerListener>( listeners );
      }
      for ( FlyerListener listener : listeners )
         listener.filesChanged();
   }

   public String toString()
   {
      return directory.getPath();
   }
}
