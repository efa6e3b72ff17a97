// Stand-in for the platform GUI's download view com.cyteto.v20.util.FilesetView (the renderer is
// not rebuilt here): a view that offers the files of a set, under a caption, to open in the given
// browser target. Holds only the members the project calls.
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

}
