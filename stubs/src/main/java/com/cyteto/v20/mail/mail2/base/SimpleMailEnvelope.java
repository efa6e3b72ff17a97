// Stand-in for the platform's standard mail envelope, written from the application's callers.
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;

public class SimpleMailEnvelope implements MailEnvelope
{
   private final MailRecipient sender;
   private final List<MailRecipient> recipients = new ArrayList<MailRecipient>();
   private MailRecipient replyTo;

   public SimpleMailEnvelope( MailRecipient sender )
   {
      this.sender = sender;
   }

   public MailRecipient getSender()
   {
      return sender;
   }

   public void addRecipient( MailRecipient recipient )
   {
      recipients.add( recipient );
   }

   public void setReplyTo( MailRecipient replyTo )
   {
      this.replyTo = replyTo;
   }

   public List<MailRecipient> getRecipients()
   {
      return recipients;
   }

   public void clearRecipients()
   {
      recipients.clear();
   }
}
