// Stand-in for the platform's mail envelope (sender and recipients), written from the application's callers.
package com.cyteto.v20.mail.mail2;

import java.util.List;

public interface MailEnvelope
{
   MailRecipient getSender();

   void addRecipient( MailRecipient recipient );

   void setReplyTo( MailRecipient replyTo );

   List<MailRecipient> getRecipients();

   void clearRecipients();
}
