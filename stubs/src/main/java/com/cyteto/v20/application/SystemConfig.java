// Stand-in for the platform's system settings (host program not in this repository): read from the
// system properties bsm.applicationURL, bsm.tmpDir, bsm.timedActionAsInternalMail and
// bsm.timedActionAsEmail, with the defaults below.
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;

public class SystemConfig implements ServerComponent {

   public SystemConfig() {
   }

   public void reload() {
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
