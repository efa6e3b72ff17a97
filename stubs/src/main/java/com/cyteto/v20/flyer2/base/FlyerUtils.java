// Stand-in for the platform's file store helpers, written from the application's callers.
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FlyerUtils
{
   /**
    * Prepares the flyer for the REST API at server start. The stand-in numbers every folder when it is made, so
    * there is nothing left to prepare.
    */
   public static void ensureRestability()
   {
   }

   /**
    * Copies the files and sub folders of the source document's folder into the target document's folder. (This
    * store has no quotas; the platform's gives QuotaException.)
    */
   public static void copyFiles( Document source, Document target )
      throws IOException, LockException, QuotaException, BackendProblem, com.cyteto.v20.application.ApplicationException,
         com.cyteto.v20.access.AccessException
   {
      Flyer flyer = Flyer.getInstance( source.getApplication() );
      Folder from = flyer.getFolder( source, false );
      if ( from != null )
         copy( from, flyer.getFolder( target, true ) );
   }

   private static void copy( Folder from, Folder to ) throws BackendProblem, IOException, QuotaException
   {
      for ( File file : from.getFiles() )
      {
         FlyerReply reply = to.addFile( file.getName(), new FileInputStream( file ), null, null );
         if ( !reply.isOk() )
            throw new BackendProblem( reply.getErrorMessage() );
      }
      for ( Folder sub : from.getFolders( false ) )
         copy( sub, to.getFolder( sub.getName(), true ) );
   }

   /** Copies the file of the name in the folder to the target file. */
   public static void getFile( Folder folder, String name, File target ) throws IOException
   {
      for ( File file : folder.getFiles() )
         if ( file.getName().equals( name ) )
         {
            Files.copy( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
            return;
         }
      throw new FileNotFoundException( name + " in " + folder );
   }

   /** The folder with the id (a number) of the application's file store. */
   public static FlyerReply getFolder( Application application, String id, byte mode )
   {
      Folder folder;
      try
      {
         folder = Flyer.getInstance( application ).getFolder( Integer.parseInt( id.trim() ) );
      }
      catch ( NumberFormatException ex )
      {
         folder = null;
      }
      return folder == null ? FlyerReply.notFound( "Folder " + id ) : FlyerReply.ok( folder, null, null );
   }

   /** The history of the file of the name in the folder. */
   public static FlyerReply getFileHistory( Application application, Folder folder, String fileName )
   {
      FileHistory history = folder.getFileHistory( fileName );
      return history == null ? FlyerReply.notFound( "File " + fileName ) : FlyerReply.ok( folder, history, null );
   }
}
