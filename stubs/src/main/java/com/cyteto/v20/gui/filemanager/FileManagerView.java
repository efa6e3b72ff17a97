// Stand-in for the platform GUI's com.cyteto.v20.gui.filemanager.FileManagerView (the renderer is not
// rebuilt here): a view of the files of a folder that match a pattern. Holds only the members the project
// calls.
package com.cyteto.v20.gui.filemanager;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerView extends View {

   private final FileManagerConfig config;

   public FileManagerView( Application application, FileManagerConfig config ) {
      super( application );
      this.config = config;
      setIcon( config.getIcon() );
   }

   /** The files of the folder whose names match the pattern, sorted by name. */
   public List<File> getFiles() {
      List<File> files = new ArrayList<File>();
      File[] all = config.getBaseDir() == null ? null : new File( config.getBaseDir() ).listFiles();
      if( all != null ) {
         Arrays.sort( all );
         for( File file : all ) {
            if( file.isFile() && file.getName().matches( config.getFilenamePattern() ) ) {
               files.add( file );
            }
         }
      }
      return files;
   }

}
