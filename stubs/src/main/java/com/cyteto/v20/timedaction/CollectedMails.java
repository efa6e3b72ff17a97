// Stand-in for the platform's mails collected by timed actions (host program not in this repository).
package com.cyteto.v20.timedaction;

import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;

/**
 * The mails the plugins of one run write, in order; the manager hands them to the mailer.
 */
public class CollectedMails {

   /** One collected mail: the body is a text or a link to the document it is about. */
   public static class Entry {

      private final MailRecipient recipient;
      private final String subject;
      private final String header;
      private final Object body;

      Entry( MailRecipient recipient, String subject, String header, Object body ) {
         this.recipient = recipient;
         this.subject = subject;
         this.header = header;
         this.body = body;
      }

      public MailRecipient getRecipient() {
         return recipient;
      }

      public String getSubject() {
         return subject;
      }

      public String getHeader() {
         return header;
      }

      public Object getBody() {
         return body;
      }

   }

   private final List<Entry> entries = new ArrayList<Entry>();

   public synchronized void add( MailRecipient recipient, String subject, String header, Object body ) {
      entries.add( new Entry( recipient, subject, header, body ) );
   }

   public synchronized List<Entry> getEntries() {
      return new ArrayList<Entry>( entries );
   }

}
