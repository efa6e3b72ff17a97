// Stand-in for the settings of a platform datastore (the platform is not available here): whether the
// store checks its table structure against the document templates. Holds only the members the
// project calls.
package com.cyteto.v20.datastore;

public class DatastoreConfig {

   private final boolean supportCheckStructure;

   public DatastoreConfig( boolean supportCheckStructure ) {
      this.supportCheckStructure = supportCheckStructure;
   }

   public boolean getSupportCheckStructure() {
      return supportCheckStructure;
   }

}
