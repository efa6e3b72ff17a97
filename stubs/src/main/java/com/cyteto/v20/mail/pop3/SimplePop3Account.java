// Stand-in for the platform's POP3 account given by server, port and user name, written from the application's
// callers.
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.Pop3Account;

public class SimplePop3Account implements Pop3Account
{
   private final String server;
   private final int port;
   private final String user;

   public SimplePop3Account( String server, int port, String user )
   {
      this.server = server;
      this.port = port;
      this.user = user;
   }

   /** The account set in the employee's Pop3Server, Pop3Port and Pop3Username, or null without server or user. */
   public static Pop3Account createFromEmployee( Document employee )
   {
      String server = employee.stringValue( "Pop3Server" );
      String user = employee.stringValue( "Pop3Username" );
      if ( server == null || server.trim().length() == 0 || user == null || user.trim().length() == 0 )
         return null;
      int port = employee.hasValue( "Pop3Port" ) && !employee.getValue( "Pop3Port" ).isNull()
         ? employee.intValue( "Pop3Port" ) : 110;
      return new SimplePop3Account( server.trim(), port, user.trim() );
   }

   public String getCacheName()
   {
      return ( user + "@" + server + "_" + port ).replaceAll( "[^A-Za-z0-9@._-]", "_" );
   }
}
