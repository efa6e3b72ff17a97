// Stand-in for the platform's set of files offered for download com.cyteto.v20.util.DownloadableFileset
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;

import java.io.File;

/**
 * Files of a named place offered to the user for download: "$invoices/" is the folder invoices of
 * the application path, as the application's downloadable directories pair "./invoices" with
 * "$invoices" ("$charts/alice": charts/alice there).
 */
public class DownloadableFileset extends Fileset {

   public DownloadableFileset( String path, Application application, boolean temporary ) {
      super( Fullname.fullname( path.startsWith( "$" ) ? path.substring( 1 ) : path ), temporary );
   }

   public DownloadableFileset( String path, com.cyteto.v20.gui.cgi.ServletApplication application, boolean temporary ) {
      this( path, (Application) application, temporary );
   }

   /**
    * Adds the file of the name in the place (a full path as it is) and returns it, its folder made.
    */
   public File add( String name ) {
      add( new File( name ) );
      File file = get( size() - 1 );
      file.getAbsoluteFile().getParentFile().mkdirs();
      return file;
   }

}
