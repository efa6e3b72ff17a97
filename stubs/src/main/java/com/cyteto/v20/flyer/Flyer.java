package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.document.Document;

import java.io.File;

// Stand-in for the platform's file store of documents ("Flyer"): each document has a folder of files, kept in
// the directory data/flyer/<client>/<document type>/<key> of the installation. Written from the application's
// callers.
public class Flyer
{
   private final File root;

   public Flyer( File root )
   {
      this.root = root;
   }

   /** The file store of the application's installation. */
   public static Flyer getInstance( Application application )
   {
      return new Flyer( ApplicationPath.getFile( "data/flyer" ) );
   }

   /** The folder of the document, made if it does not exist yet. */
   public Folder getFolder( Document document )
   {
      return getFolder( document, true );
   }

   /** The folder of the document; null if it does not exist and create is false. */
   public Folder getFolder( Document document, boolean create )
   {
      File dir = new File( new File( new File( root, Folder.safe( document.getClientId() ) ),
         Folder.safe( document.getType() ) ), Folder.safe( String.valueOf( document.getKeyValue() ) ) );
      if ( !dir.isDirectory() && !( create && dir.mkdirs() ) )
         return null;
      return new Folder( document, null, dir );
   }
}
