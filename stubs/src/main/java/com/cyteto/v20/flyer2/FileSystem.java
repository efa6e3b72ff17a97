// Stand-in for the platform's view of the files of a folder with their histories, written from the
// application's callers.
package com.cyteto.v20.flyer2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileSystem implements Iterable<FileHistory>
{
   private final File directory;

   public FileSystem( File directory )
   {
      this.directory = directory;
   }

   /** The history of the folder's file; null if the file is not there and create is false. */
   public FileHistory getFileHistory( com.cyteto.v20.util.file.RelativeFile file, boolean create )
   {
      File found = new File( directory, file.getName() );
      return create || found.isFile() ? new FileHistory( found ) : null;
   }

   /** The histories of the folder's files, by file name. */
   public Iterator<FileHistory> iterator()
   {
      List<FileHistory> histories = new ArrayList<FileHistory>();
      File[] files = directory.listFiles( File::isFile );
      if ( files != null )
      {
         Arrays.sort( files );
         for ( File file : files )
            histories.add( new FileHistory( file ) );
      }
      return histories.iterator();
   }
}
