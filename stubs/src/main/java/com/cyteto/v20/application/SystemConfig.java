// Stand-in for the platform's system settings com.cyteto.v20.application.SystemConfig (the
// platform is not available here). Holds only the members the project calls. The settings are
// system properties: bsm.maxRequestSize, bsm.applicationURL, bsm.tmpDir,
// bsm.timedActionAsInternalMail and bsm.timedActionAsEmail, with the defaults below. The host
// creates one as a server component.
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;

public class SystemConfig implements ServerComponent {

   private static final SystemConfig INSTANCE = new SystemConfig();

   public SystemConfig() {
   }

   public static SystemConfig getInstance() {
      return INSTANCE;
   }

   public void reload() {
   }

   /**
    * The largest request body the server takes, in bytes (system property bsm.maxRequestSize,
    * else 10 MB).
    */
   public long getMaxRequestSize() {
      return Long.getLong( "bsm.maxRequestSize", 10L * 1024 * 1024 ).longValue();
   }

   /** The address users reach the application at. */
   public String getApplicationURL() {
      return System.getProperty( "bsm.applicationURL", "http://localhost:8080/projectile" );
   }

   /** The directory for temporary files. */
   public String getTmpDir() {
      return System.getProperty( "bsm.tmpDir", System.getProperty( "java.io.tmpdir" ) );
   }

   /** Whether timed actions deliver their mails to the users' internal mail boxes (default yes). */
   public boolean getTimedActionAsInternalMail() {
      return Boolean.parseBoolean( System.getProperty( "bsm.timedActionAsInternalMail", "true" ) );
   }

   /** Whether timed actions send their mails as e-mail (default no). */
   public boolean getTimedActionAsEmail() {
      return Boolean.parseBoolean( System.getProperty( "bsm.timedActionAsEmail", "false" ) );
   }

}
