// Stand-in for the platform's mail recipient, written from the application's callers.
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.access.User;

public interface MailRecipient
{
   /** True for a recipient reached in the internal mail box, false for an e-mail address. */
   boolean isInternal();

   /** The address the mail goes to (the e-mail address, or the internal user it is kept for). */
   String getAddress();

   /** The platform user the mail goes to, or null for a recipient outside the platform's users. */
   User getUser();
}
