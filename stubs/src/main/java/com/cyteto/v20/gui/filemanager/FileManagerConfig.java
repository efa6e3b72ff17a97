// Stand-in for the platform GUI's com.cyteto.v20.gui.filemanager.FileManagerConfig (the renderer is not
// rebuilt here): the folder a file manager view shows and which files. Holds only the members the project
// calls.
package com.cyteto.v20.gui.filemanager;

public class FileManagerConfig {

   private String baseDir;
   private String filenamePattern = ".*";
   private String icon;
   private String caption;

   public String getBaseDir() {
      return baseDir;
   }

   public void setBaseDir( String baseDir ) {
      this.baseDir = baseDir;
   }

   public String getFilenamePattern() {
      return filenamePattern;
   }

   /** A regular expression the names of the files shown match. */
   public void setFilenamePattern( String filenamePattern ) {
      this.filenamePattern = filenamePattern;
   }

   public String getCaption() {
      return caption;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public String getIcon() {
      return icon;
   }

   public void setIcon( String icon ) {
      this.icon = icon;
   }

}
