// Stand-in for the platform's set of files offered for download com.cyteto.v20.util.DownloadableFileset
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of a named place ("$invoices/": the folder invoices under the directory of the system
 * property bsm.files, else the temporary directory) offered to the user for download.
 */
public class DownloadableFileset {

   private final File directory;
   private final List<File> files = new ArrayList<File>();

   public DownloadableFileset( String path, Application application, boolean unused ) {
      String name = path.startsWith( "$" ) ? path.substring( 1 ) : path;
      directory = new File( System.getProperty( "bsm.files", System.getProperty( "java.io.tmpdir" ) ), name );
   }

   /**
    * Adds the file of the name in the place (a full path as it is).
    */
   public void add( String name ) {
      File file = new File( name );
      files.add( file.isAbsolute() ? file : new File( directory, name ) );
   }

}
