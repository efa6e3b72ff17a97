// Stand-in for the platform's archive managers (not in this repository): the names of the archives
// a deleted document is handed to. Only what the project calls.
package com.cyteto.v20.archive;

public class ArchiveManagerContainer {

   /** The archive that deleted documents go to unless another is named. */
   public static final String DEFAULT = "Default";

   private static final ArchiveManager DEFAULT_ARCHIVE = new ArchiveManager( DEFAULT );

   public static ArchiveManagerContainer getInstance( com.cyteto.v20.application.Application application ) {
      return new ArchiveManagerContainer();
   }

   /**
    * The archive deleted documents of the type in the datastore go to: the default one here.
    */
   public ArchiveManager getDefault( String datastoreName, String documentType ) {
      return DEFAULT_ARCHIVE;
   }

}
