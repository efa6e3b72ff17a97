// Stand-in for the platform's archives of an application
// com.cyteto.v20.archive.ArchiveManagerContainer (the platform is not available here). Holds only
// the members the project calls; the stand-in has the one default archive.
package com.cyteto.v20.archive;

import com.cyteto.v20.application.Application;

public class ArchiveManagerContainer {

   /** The name of the default archive. */
   public static final String DEFAULT = "Default";

   private static final ArchiveManager DEFAULT_ARCHIVE = new ArchiveManager( DEFAULT );

   public static ArchiveManagerContainer getInstance( Application application ) {
      return new ArchiveManagerContainer();
   }

   /**
    * The archive deleted documents of the type in the datastore go to.
    */
   public ArchiveManager getDefault( String datastoreName, String documentType ) {
      return DEFAULT_ARCHIVE;
   }

}
