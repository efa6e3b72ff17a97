// Stand-in for the platform's application path holder (host program not in this repository).
package com.cyteto.v20.application;

import java.io.File;

/**
 * The directory the application runs in (config/, data/, scripts/ ...). Defaults to the working
 * directory, or the system property bsm.applicationPath.
 */
public class ApplicationPath {

   private static String applicationPath = null;

   public static synchronized void setApplicationPath( String path ) {
      applicationPath = path;
   }

   public static synchronized String getApplicationPath() {
      if( applicationPath == null ) {
         applicationPath = System.getProperty( "bsm.applicationPath", new File( "." ).getAbsolutePath() );
      }
      return applicationPath;
   }

   public static File getFile( String relativePath ) {
      return new File( getApplicationPath(), relativePath );
   }

}
