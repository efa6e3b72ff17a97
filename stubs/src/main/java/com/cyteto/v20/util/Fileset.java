// Stand-in for the platform's file set (not in this repository): the files a job wrote or hands on,
// kept in the order they were added, optionally below one directory; temporary sets are deleted on exit.
package com.cyteto.v20.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Fileset {

   private final String directory;
   private boolean temporary;
   private final List<File> files = new ArrayList<>();

   public Fileset( boolean temporary ) {
      this( null, temporary );
   }

   public Fileset( String directory, boolean temporary ) {
      this.directory = directory;
      this.temporary = temporary;
   }

   /** Adds a file; a relative one is taken below the set's directory. */
   public void add( File file ) {
      if( directory != null && !file.isAbsolute() ) {
         file = new File( directory, file.getPath() );
      }
      if( temporary ) {
         file.deleteOnExit();
      }
      files.add( file );
   }

   /** Marks the set temporary: its files are deleted on exit. */
   public void setTemporary( boolean temporary ) {
      this.temporary = temporary;
      for( File file : files ) {
         if( temporary ) {
            file.deleteOnExit();
         }
      }
   }

   public File get( int index ) {
      return files.get( index );
   }

   public int size() {
      return files.size();
   }

   public String getDirectory() {
      return directory;
   }
}
