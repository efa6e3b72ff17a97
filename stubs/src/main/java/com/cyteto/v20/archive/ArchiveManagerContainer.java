// Stand-in for the platform's archive of deleted documents com.cyteto.v20.archive.ArchiveManagerContainer
// (the platform is not available here): a plain stand-in, nothing is archived.
package com.cyteto.v20.archive;

public class ArchiveManagerContainer {

   /** The default archive. */
   public static final ArchiveManagerContainer DEFAULT = new ArchiveManagerContainer();

}
