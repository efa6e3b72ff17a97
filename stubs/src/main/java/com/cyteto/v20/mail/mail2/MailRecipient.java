package com.cyteto.v20.mail.mail2;

// Stand-in for the platform's mail recipient, written from the application's callers.
public interface MailRecipient
{
   /** True for a recipient reached in the internal mail box, false for an e-mail address. */
   boolean isInternal();

   /** The address the mail goes to (the e-mail address, or the internal user it is kept for). */
   String getAddress();
}
