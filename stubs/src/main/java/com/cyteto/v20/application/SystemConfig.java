// Stand-in for the platform's system settings com.cyteto.v20.application.SystemConfig (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.application;

public class SystemConfig {

   private static final SystemConfig INSTANCE = new SystemConfig();

   public static SystemConfig getInstance() {
      return INSTANCE;
   }

   /**
    * The largest request body the server takes, in bytes (system property bsm.maxRequestSize,
    * else 10 MB).
    */
   public long getMaxRequestSize() {
      return Long.getLong( "bsm.maxRequestSize", 10L * 1024 * 1024 ).longValue();
   }

}
