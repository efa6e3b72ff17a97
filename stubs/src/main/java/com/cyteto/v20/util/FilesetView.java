// Stand-in for the platform GUI's download view com.cyteto.v20.util.FilesetView (the renderer is
// not rebuilt here): a view that offers the files of a set, under a caption, to open in the given
// browser target. Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

public class FilesetView extends View {

   private final Fileset fileset;
   private final String target;

   /** As the four-argument view (the two display flags are the GUI's). */
   public FilesetView( Application application, String caption, Fileset fileset, String target, boolean unused,
                       boolean unused2 ) {
      this( application, caption, fileset, target );
   }

   /** A view of the files (in a set of their own). */
   public FilesetView( Application application, String caption, java.io.File[] files, String target, boolean unused,
                       boolean unused2 ) {
      this( application, caption, fileset( files ), target );
   }

   private static Fileset fileset( java.io.File[] files ) {
      Fileset fileset = new Fileset( false );
      for( java.io.File file : files ) {
         fileset.add( file );
      }
      return fileset;
   }

   public FilesetView( com.cyteto.v20.gui.cgi.ServletApplication application, String caption, Fileset fileset, String target ) {
      this( (Application) application, caption, fileset, target );
   }

   /** The application of a web GUI user is both an application and a servlet application. */
   public FilesetView( com.cyteto.v20.application.WebBasedApplication application, String caption, Fileset fileset, String target ) {
      this( (Application) application, caption, fileset, target );
   }

   public FilesetView( Application application, String caption, Fileset fileset, String target ) {
      super( application );
      setCaption( caption );
      this.fileset = fileset;
      this.target = target;
   }

   /** Shows a view that offers the file for download. */
   public static void showDownload( Application application, java.io.File file ) {
      application.show( new FilesetView( application, file.getName(), new java.io.File[] { file }, null, false, false ) );
   }

}
