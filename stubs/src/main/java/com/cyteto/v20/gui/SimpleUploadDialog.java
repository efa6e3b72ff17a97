// Stand-in for com.cyteto.v20.gui.SimpleUploadDialog of the platform GUI (renderer not rebuilt here): a
// dialog, shown as the application's current view when it is made, that takes between a least and most
// number of files of an extension into a target directory and hands "OK" or "Cancel" to its listener; the
// listener reads the files with getFiles(). Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SimpleUploadDialog extends com.cyteto.v20.gui.View {

   private final String extension;
   private final int minFiles;
   private final int maxFiles;
   private final File targetDir;
   private final List<File> files = new ArrayList<File>();

   public SimpleUploadDialog( Application application, String topic, String message, String extension, int minFiles,
      int maxFiles, File targetDir, ExtendedActionListener actionListener, String name ) {
      super( application );
      this.extension = extension;
      this.minFiles = minFiles;
      this.maxFiles = maxFiles;
      this.targetDir = targetDir;
      setCaption( topic + ( message == null ? "" : " " + message ) );
      setName( name );
      setActionListener( actionListener );
      application.show( this );
   }

   /**
    * Takes an uploaded file under its name into the target directory (the host calls it for each file).
    */
   public File upload( String fileName, InputStream content ) throws IOException {
      if( files.size() >= maxFiles ) {
         throw new IOException( "At most " + maxFiles + " files" );
      }
      File file = new File( targetDir, new File( fileName ).getName() );
      Files.copy( content, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      files.add( file );
      return file;
   }

   public File getTargetDir() {
      return targetDir;
   }

   /** The dialog's view: the dialog itself. */
   public com.cyteto.v20.gui.View getView() {
      return this;
   }

   public File[] getFiles() {
      return files.toArray( new File[files.size()] );
   }

}
