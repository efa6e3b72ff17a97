// Stand-in for the platform's com.cyteto.v20.util.file.RelativeFile (the platform is not available
// here): a file named to a file store by its place in the folder it lies in (see
// flyer2.FileSystem.getFileHistory). Holds only the members the project calls.
package com.cyteto.v20.util.file;

import java.io.File;

public class RelativeFile {

   private final File file;

   public RelativeFile( File file ) {
      this.file = file;
   }

   /** The file's name within its folder. */
   public String getName() {
      return file.getName();
   }

}
