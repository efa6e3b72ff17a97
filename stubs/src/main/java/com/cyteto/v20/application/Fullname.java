// Stand-in for the platform's path resolver (host program not in this repository).
package com.cyteto.v20.application;

import java.io.File;

/**
 * Resolves a path against the application path (an absolute path stays as it is).
 */
public class Fullname {

   public static String fullname( String path ) {
      File file = new File( path );
      if( !file.isAbsolute() ) {
         file = new File( ApplicationPath.getApplicationPath(), path );
      }
      return file.getPath();
   }

}
