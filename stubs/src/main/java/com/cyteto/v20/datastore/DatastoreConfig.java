// Stand-in for the settings of a platform datastore (the platform is not available here): whether the
// store checks its table structure against the document templates. Holds only the members the
// project calls.
package com.cyteto.v20.datastore;

public class DatastoreConfig {

   private final boolean supportCheckStructure;

   private final String url;

   public DatastoreConfig( boolean supportCheckStructure ) {
      this( supportCheckStructure, null );
   }

   /** The settings of a store in the database at the JDBC URL. */
   public DatastoreConfig( boolean supportCheckStructure, String url ) {
      this.supportCheckStructure = supportCheckStructure;
      this.url = url;
   }

   /** The JDBC URL of the store's database; null when not known. */
   public String getUrl() {
      return url;
   }

   public boolean getSupportCheckStructure() {
      return supportCheckStructure;
   }

}
