// Stand-in for the platform's client (tenant) of an application (host program not in this
// repository): its named mail servers. Holds only the members the project calls.
package com.cyteto.v20.application;

import com.cyteto.v20.mail.mail2.SmtpServer;

public class ApplicationClient {

   private final String clientId;

   public ApplicationClient( String clientId ) {
      this.clientId = clientId;
   }

   /**
    * The mail server of that name. The host reaches no mail server (mails go to the out box of its
    * mail service), so it is a named entry only; null without a name.
    */
   public SmtpServer getSmtpServer( Application application, final String name ) {
      if( name == null ) {
         return null;
      }
      return new SmtpServer() {
         public String toString() {
            return name + "@" + clientId;
         }
      };
   }

   /** The installation's client of this id (from the clients setting); null if there is none. */
   public com.cyteto.v20.multiclient.Client getClient() {
      for( com.cyteto.v20.multiclient.Client client : new com.cyteto.v20.multiclient.ClientManager().getClients() ) {
         if( client.getId().equals( clientId ) ) {
            return client;
         }
      }
      return null;
   }

}
