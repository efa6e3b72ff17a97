// Stand-in for the platform's archive managers (not in this repository): the names of the archives
// a deleted document is handed to. Only what the project calls.
package com.cyteto.v20.archive;

public class ArchiveManagerContainer {

   /** The archive that deleted documents go to unless another is named. */
   public static final String DEFAULT = "Default";

}
