// Stand-in for the platform's recipient given by a plain e-mail address, written from the application's callers.
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.mail2.MailRecipient;

public class EMailRecipient implements MailRecipient
{
   private final String address;

   public EMailRecipient( String address )
   {
      this.address = address;
   }

   public boolean isInternal()
   {
      return false;
   }

   public String getAddress()
   {
      return address;
   }

   /** An e-mail address stands for no platform user. */
   public User getUser()
   {
      return null;
   }

   public String toString()
   {
      return address;
   }
}
