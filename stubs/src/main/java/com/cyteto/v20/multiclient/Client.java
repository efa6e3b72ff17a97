// Stand-in for the platform's com.cyteto.v20.multiclient.Client (host program not in this repository):
// a client (tenant) of the installation. Holds only the members the project calls.
package com.cyteto.v20.multiclient;

public class Client {

   private final String id;
   private final String description;
   private final boolean allowLogin;

   public Client( String id, String description, boolean allowLogin ) {
      this.id = id;
      this.description = description;
      this.allowLogin = allowLogin;
   }

   /** A client whose subclass answers for its id, description and login itself. */
   protected Client() {
      this( null, null, false );
   }

   /** Whether this is the installation's standard client (id "0"). */
   public boolean isStandardClient() {
      return "0".equals( getId() );
   }

   public String getId() {
      return id;
   }

   public String getDescription() {
      return description;
   }

   /** Whether users of the client may sign in. */
   public boolean getAllowLogin() {
      return allowLogin;
   }

}
