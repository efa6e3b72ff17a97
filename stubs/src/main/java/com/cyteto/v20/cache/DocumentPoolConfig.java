// Stand-in for the platform's document pool settings com.cyteto.v20.cache.DocumentPoolConfig (the
// platform is not available here).
package com.cyteto.v20.cache;

/**
 * The settings of document pools.
 */
public class DocumentPoolConfig {

   private static final DocumentPoolConfig INSTANCE = new DocumentPoolConfig();

   private DocumentPoolConfig() {
   }

   public static DocumentPoolConfig getInstance() {
      return INSTANCE;
   }

}
