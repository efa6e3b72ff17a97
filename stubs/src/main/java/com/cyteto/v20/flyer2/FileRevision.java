// Stand-in for the platform's revision of a file in the file store: its content and who stored it when, with
// which comment. Kept as <version>.data and <version>.properties in the file's history directory.
package com.cyteto.v20.flyer2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;

public class FileRevision
{
   private final String fileName;
   private final File data;
   private final File properties;
   private final int version;

   FileRevision( String fileName, File historyDirectory, int version )
   {
      this.fileName = fileName;
      this.version = version;
      data = new File( historyDirectory, version + ".data" );
      properties = new File( historyDirectory, version + ".properties" );
   }

   static FileRevision create( String fileName, File historyDirectory, int version, File content, String user,
      String comment ) throws IOException
   {
      FileRevision revision = new FileRevision( fileName, historyDirectory, version );
      Files.copy( content.toPath(), revision.data.toPath(), StandardCopyOption.REPLACE_EXISTING );
      Properties p = new Properties();
      p.setProperty( "user", user == null ? "" : user );
      p.setProperty( "time", String.valueOf( System.currentTimeMillis() ) );
      p.setProperty( "comment", comment == null ? "" : comment );
      revision.store( p );
      return revision;
   }

   private Properties load()
   {
      Properties p = new Properties();
      try
      {
         InputStream in = new FileInputStream( properties );
         try
         {
            p.load( in );
         }
         finally
         {
            in.close();
         }
      }
      catch ( IOException ex )
      {
         // a revision without its properties has no user, time or comment
      }
      return p;
   }

   private void store( Properties p ) throws IOException
   {
      OutputStream out = new FileOutputStream( properties );
      try
      {
         p.store( out, null );
      }
      finally
      {
         out.close();
      }
   }

   public int getVersion()
   {
      return version;
   }

   /** The id of the user who stored the revision. */
   public String getUser()
   {
      return load().getProperty( "user" );
   }

   public Date getTime()
   {
      return new Date( Long.parseLong( load().getProperty( "time", "0" ) ) );
   }

   public String getComment()
   {
      return load().getProperty( "comment" );
   }

   /**
    * Offers the content of this revision for download by the application's file servlet, under
    * the alias as file name; the returned id names it in the URL.
    */
   public long registerFile( com.cyteto.v20.application.Application application, String alias )
   {
      return application.registerFile( data );
   }

   public long getFileSize()
   {
      return data.length();
   }

   File getData()
   {
      return data;
   }

   public void changeComment( String comment ) throws BackendProblem
   {
      Properties p = load();
      p.setProperty( "comment", comment == null ? "" : comment );
      try
      {
         store( p );
      }
      catch ( IOException ex )
      {
         throw new BackendProblem( "Cannot change the comment of " + fileName + " " + version + ": " + ex.getMessage() );
      }
   }

   /** Copies the revision's content as a file of the file's name into the directory. */
   public File copyTo( File directory ) throws IOException
   {
      File copy = new File( directory, fileName );
      Files.copy( data.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING );
      return copy;
   }

   void delete()
   {
      data.delete();
      properties.delete();
   }
}
