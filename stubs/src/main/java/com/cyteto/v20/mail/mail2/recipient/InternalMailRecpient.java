package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.mail.mail2.MailRecipient;

// Stand-in for the platform's recipient reached in the internal mail box of a user account, written from the
// application's callers. The access manager and user parameters are typed Object until the platform's access
// stand-ins exist.
public class InternalMailRecpient implements MailRecipient
{
   private final Object user;

   public InternalMailRecpient( Object accessManager, Object user )
   {
      this.user = user;
   }

   public boolean isInternal()
   {
      return true;
   }

   public String getAddress()
   {
      return String.valueOf( user );
   }

   public String toString()
   {
      return getAddress();
   }
}
