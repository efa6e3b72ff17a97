// Stand-in for the platform's lookup of the directory service com.cyteto.v20.access.Directories (the
// platform is not available here).
package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;

public class Directories {

   private Directories() {
   }

   /** The directory service component of the application (null if there is none). */
   public static DirectoryService getInstance( Application application ) {
      return application.getComponentOfType( DirectoryService.class );
   }

}
