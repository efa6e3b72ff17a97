// Stand-in for the platform's POP3 mail account of a user, written from the application's callers.
package com.cyteto.v20.mail;

public interface Pop3Account
{
   /** The name of the account's cache of read messages ("user@server_port"). */
   String getCacheName();
}
