// Stand-in for the platform's com.cyteto.v20.util.file.NamedTempFile (the platform is not available
// here): a temporary file of the given name for a view, in a new directory of its own under the
// temporary directory of the view's application (so that views' files of the same name don't clash).
// Its writer makes the file. Holds only the members the project calls.
package com.cyteto.v20.util.file;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class NamedTempFile {

   private final File file;

   public NamedTempFile( String name, View view ) throws IOException {
      File directory = FileUtils.createTempDir( new File( view.getApplication().getSystemConfig().getTmpDir() ),
         "view", "files" );
      file = new File( directory, name );
   }

   public File getFile() {
      return file;
   }

}
