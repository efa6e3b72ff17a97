// Stand-in for the platform's workflow function that mails users, written from the application's callers.
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;

import java.util.Collection;

public class SendMail
{
   /**
    * Mails the text to the users (platform users, or e-mail addresses given as strings) with links to the
    * documents; nothing is sent without users, and a failure is logged in the application.
    */
   public static void sendMail( Application application, Collection users, Collection references, String subject,
      String text, NotificationType notificationType )
   {
      if ( users.isEmpty() || notificationType == NotificationType.NONE )
         return;
      PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );
      for ( Object user : users )
         mail.addRecipient( user instanceof User ? new InternalMailRecpient( null, (User) user )
            : new EMailRecipient( String.valueOf( user ) ) );
      for ( Object reference : references )
         mail.addReference( (DocumentLink) reference );
      mail.setSubject( subject );
      mail.setText( text );
      MemoryLog log = new MemoryLog( application );
      BsmMailer.getInstance().send( mail, log );
      if ( !log.isEmpty() )
         application.log( log.toString( application ) );
   }
}
