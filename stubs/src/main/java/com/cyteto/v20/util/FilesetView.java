// Stand-in for the platform's view of a set of files com.cyteto.v20.util.FilesetView (the platform
// is not available here): shows the files of a fileset (e.g. a printed sheet) under a caption in
// the target window.
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

public class FilesetView extends View {

   private final Fileset fileset;
   private final String target;

   public FilesetView( Application application, String caption, Fileset fileset, String target ) {
      super( application );
      setCaption( caption );
      this.fileset = fileset;
      this.target = target;
   }

   public Fileset getFileset() {
      return fileset;
   }

   public String getTarget() {
      return target;
   }

}
