package com.cyteto.v20.flyer;

import com.cyteto.v20.document.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Stand-in for the platform's folder of a document's files in the file store, written from the application's
// callers. A folder is a directory; its sub folders are sub directories.
public class Folder
{
   private final Document document;
   private final Folder parent;
   private final File directory;

   Folder( Document document, Folder parent, File directory )
   {
      this.document = document;
      this.parent = parent;
      this.directory = directory;
   }

   /** The name as a safe file name. */
   static String safe( String name )
   {
      return String.valueOf( name ).replaceAll( "[^A-Za-z0-9._-]", "_" );
   }

   /** The document the folder belongs to. */
   public Document getDocument()
   {
      return document;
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

   public File getDirectory()
   {
      return directory;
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

   /** The sub folders of the folder, by name; with deep also the sub folders of those. */
   public Folder[] getFolders( boolean deep )
   {
      List<Folder> folders = new ArrayList<Folder>();
      File[] dirs = directory.listFiles( File::isDirectory );
      if ( dirs != null )
      {
         Arrays.sort( dirs );
         for ( File dir : dirs )
         {
            Folder folder = new Folder( document, this, dir );
            folders.add( folder );
            if ( deep )
               folders.addAll( Arrays.asList( folder.getFolders( true ) ) );
         }
      }
      return folders.toArray( new Folder[folders.size()] );
   }

   public Folder getFolder( String name )
   {
      return getFolder( name, false );
   }

   /** The sub folder of the name; null if it does not exist and create is false. */
   public Folder getFolder( String name, boolean create )
   {
      File dir = new File( directory, safe( name ) );
      if ( !dir.isDirectory() && !( create && dir.mkdirs() ) )
         return null;
      return new Folder( document, this, dir );
   }

   /** Stores the data as a file of the name in the folder (replacing a file of that name) and closes the stream. */
   public void addFile( String name, InputStream data, Object user, String comment ) throws IOException
   {
      try
      {
         OutputStream out = new FileOutputStream( new File( directory, safe( name ) ) );
         try
         {
            byte[] buffer = new byte[8192];
            for ( int n; ( n = data.read( buffer ) ) > 0; )
               out.write( buffer, 0, n );
         }
         finally
         {
            out.close();
         }
      }
      finally
      {
         data.close();
      }
   }

   public String toString()
   {
      return directory.getPath();
   }
}
