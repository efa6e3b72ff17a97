// Stand-in for the platform's creator of the view of a mail, written from the application's callers: the view
// shows the mail's document.
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

public class MailViewCreator
{
   public static View createMailView( Application application, PersistentMail mail )
   {
      return new View( mail.getDocument() );
   }
}
