// Stand-in for the platform's archive of deleted documents com.cyteto.v20.archive.ArchiveManager
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.archive;

/**
 * A named archive that deleted documents are kept in.
 */
public class ArchiveManager {

   /** The settings of an archive. */
   public static class Config {

      private final boolean deleteOverride;

      public Config( boolean deleteOverride ) {
         this.deleteOverride = deleteOverride;
      }

      /** Whether deleting into the archive needs only the access of archiving (not of deleting). */
      public boolean getDeleteOverride() {
         return deleteOverride;
      }

   }

   private final String name;

   private final Config config;

   public ArchiveManager( String name ) {
      this( name, new Config( false ) );
   }

   public ArchiveManager( String name, Config config ) {
      this.name = name;
      this.config = config;
   }

   public String getName() {
      return name;
   }

   public Config getConfig() {
      return config;
   }

}
