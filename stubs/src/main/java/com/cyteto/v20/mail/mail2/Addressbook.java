// Stand-in for the platform's address book (a named list of mail recipients), written from the application's
// callers and implementers.
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;

import java.util.List;

public interface Addressbook
{
   String getName();

   List<MailRecipient> getEntries( Application application );
}
