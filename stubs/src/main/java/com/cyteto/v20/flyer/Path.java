// Stand-in for the platform's path of a file or folder within a document's folder, written from the
// application's callers.
package com.cyteto.v20.flyer;

import java.io.File;

public class Path
{
   private final String path;

   public Path( String path )
   {
      this.path = path;
   }

   public File getRelativeFile()
   {
      return new File( path );
   }

   public String toString()
   {
      return path;
   }
}
