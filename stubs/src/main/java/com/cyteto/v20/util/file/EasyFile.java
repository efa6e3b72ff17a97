// Stand-in for the platform's com.cyteto.v20.util.file.EasyFile (the platform is not available
// here): a file named by directory, base name and extension, each of which can be changed. Holds
// only the members the project calls.
package com.cyteto.v20.util.file;

import java.io.File;

public class EasyFile {

   private File dir;
   private String name;
   private String extension;

   public EasyFile( File file ) {
      File absolute = file.getAbsoluteFile();
      this.dir = absolute.getParentFile();
      String fileName = file.getName();
      int dot = fileName.lastIndexOf( '.' );
      this.name = dot < 0 ? fileName : fileName.substring( 0, dot );
      this.extension = dot < 0 ? "" : fileName.substring( dot + 1 );
   }

   public EasyFile( EasyFile file ) {
      this.dir = file.dir;
      this.name = file.name;
      this.extension = file.extension;
   }

   public EasyFile( File directory, String name, String extension ) {
      this.dir = directory;
      this.name = name;
      this.extension = extension == null ? "" : extension;
   }

   public File getFile() {
      return new File( dir, getFileName() );
   }

   /** The file name with its extension. */
   public String getFileName() {
      return extension.isEmpty() ? name : name + "." + extension;
   }

   /** The file name without its extension. */
   public String getNameNoExt() {
      return name;
   }

   public void setNameNoExt( String name ) {
      this.name = name;
   }

   public void setExtension( String extension ) {
      this.extension = extension == null ? "" : extension;
   }

   public void setDir( File dir ) {
      this.dir = dir;
   }

}
