// Stand-in for the platform's recipient reached in the internal mail box of a user account, written from the
// application's callers.
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.mail2.MailRecipient;

public class InternalMailRecpient implements MailRecipient
{
   private final User user;

   public InternalMailRecpient( AccessManager accessManager, User user )
   {
      this.user = user;
   }

   public boolean isInternal()
   {
      return true;
   }

   public String getAddress()
   {
      return user == null ? null : user.getName();
   }

   public User getUser()
   {
      return user;
   }

   public String toString()
   {
      return getAddress();
   }
}
