// Stand-in for the platform's history of a file in the file store: its revisions (newest is the current file)
// and its lock. The history lives in the directory .flyer/<file name> of the folder.
package com.cyteto.v20.flyer2;

import com.cyteto.v20.flyer.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class FileHistory implements Iterable<FileRevision>
{
   private final File file;
   private final File directory;

   /** The history of the file of a folder's directory. */
   public FileHistory( File file )
   {
      this.file = file;
      this.directory = new File( new File( file.getParentFile(), ".flyer" ), file.getName() );
   }

   public Path getRelativeFile()
   {
      return new Path( file.getName() );
   }

   /** The versions stored, oldest first. */
   private List<Integer> versions()
   {
      List<Integer> versions = new ArrayList<Integer>();
      String[] names = directory.list();
      if ( names != null )
         for ( String name : names )
            if ( name.endsWith( ".data" ) )
               versions.add( Integer.valueOf( name.substring( 0, name.length() - 5 ) ) );
      Collections.sort( versions );
      return versions;
   }

   /** The revisions, oldest first. */
   public java.util.Iterator<FileRevision> iterator()
   {
      return getRevisions().iterator();
   }

   /** The revisions, oldest first. */
   public List<FileRevision> getRevisions()
   {
      List<FileRevision> revisions = new ArrayList<FileRevision>();
      for ( int version : versions() )
         revisions.add( new FileRevision( file.getName(), directory, version ) );
      return revisions;
   }

   public FileRevision getRevision( int version )
   {
      return versions().contains( version ) ? new FileRevision( file.getName(), directory, version ) : null;
   }

   /** The newest revision, or null for a file that has none. */
   public FileRevision getCurrent()
   {
      List<Integer> versions = versions();
      return versions.isEmpty() ? null : new FileRevision( file.getName(), directory, versions.get( versions.size() - 1 ) );
   }

   /**
    * Stores the content as the next revision and as the current file; a file locked by another user is not
    * changed.
    */
   public FileRevision add( InputStream content, String user, String comment ) throws IOException, LockException
   {
      checkLock( user, false );
      directory.mkdirs();
      File incoming = new File( directory, "incoming" );
      OutputStream out = new FileOutputStream( incoming );
      try
      {
         byte[] buffer = new byte[8192];
         for ( int n; ( n = content.read( buffer ) ) > 0; )
            out.write( buffer, 0, n );
      }
      finally
      {
         out.close();
         content.close();
      }
      List<Integer> versions = versions();
      int version = versions.isEmpty() ? 1 : versions.get( versions.size() - 1 ) + 1;
      FileRevision revision = FileRevision.create( file.getName(), directory, version, incoming, user, comment );
      Files.move( incoming.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      return revision;
   }

   /** Deletes a revision; the current file then is the newest remaining one. */
   public boolean deleteRevision( String clientId, String userId, int version ) throws LockException
   {
      checkLock( userId, false );
      FileRevision revision = getRevision( version );
      if ( revision == null )
         return false;
      revision.delete();
      FileRevision current = getCurrent();
      try
      {
         if ( current == null )
            file.delete();
         else
            Files.copy( current.getData().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }
      catch ( IOException ex )
      {
         return false;
      }
      return true;
   }

   /** Deletes the file with its history. */
   public void delete( String clientId, String userId ) throws LockException
   {
      checkLock( userId, false );
      for ( FileRevision revision : getRevisions() )
         revision.delete();
      new File( directory, "lock.properties" ).delete();
      directory.delete();
      file.delete();
   }

   private File lockFile()
   {
      return new File( directory, "lock.properties" );
   }

   /** The lock of the file, or null. */
   public Lock getLock()
   {
      File lockFile = lockFile();
      if ( !lockFile.isFile() )
         return null;
      Properties p = new Properties();
      try
      {
         InputStream in = new FileInputStream( lockFile );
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
         return null;
      }
      return new Lock( p.getProperty( "user" ), new Date( Long.parseLong( p.getProperty( "time", "0" ) ) ),
         p.getProperty( "comment" ) );
   }

   private void checkLock( String userId, boolean override ) throws LockException
   {
      Lock lock = getLock();
      if ( lock != null && !override && !lock.getUser().equals( userId ) )
         throw new LockException( file.getName() + " is locked by user " + lock.getUser() );
   }

   /** Locks the file for the user; a lock of another user is only replaced with override. */
   public void lock( String clientId, String userId, String comment, Date time, boolean override )
      throws LockException
   {
      checkLock( userId, override );
      directory.mkdirs();
      Properties p = new Properties();
      p.setProperty( "user", userId );
      p.setProperty( "time", String.valueOf( time.getTime() ) );
      p.setProperty( "comment", comment == null ? "" : comment );
      try
      {
         OutputStream out = new FileOutputStream( lockFile() );
         try
         {
            p.store( out, null );
         }
         finally
         {
            out.close();
         }
      }
      catch ( IOException ex )
      {
         throw new java.io.UncheckedIOException( "Cannot lock " + file.getName(), ex );
      }
   }

   /** Removes the user's lock; a lock of another user is only removed with override. */
   public void unlock( String clientId, String userId, boolean override ) throws LockException
   {
      checkLock( userId, override );
      lockFile().delete();
   }
}
