// Stand-in for the platform's archive of deleted documents com.cyteto.v20.archive.ArchiveManager
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.archive;

/**
 * A named archive that deleted documents are kept in.
 */
public class ArchiveManager {

   private final String name;

   public ArchiveManager( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

}
