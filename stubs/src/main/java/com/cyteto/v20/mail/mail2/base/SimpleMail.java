// Stand-in for the platform's standard mail, written from the application's callers.
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;

import java.util.ArrayList;
import java.util.List;

public class SimpleMail implements Mail
{
   private final MailEnvelope envelope;
   private final String subject;
   private final byte priority;
   private final List<SimpleMailPart> parts = new ArrayList<SimpleMailPart>();
   private String folder;

   public SimpleMail( Application application, MailEnvelope envelope, String subject, byte priority )
   {
      this.envelope = envelope;
      this.subject = subject;
      this.priority = priority;
   }

   public MailEnvelope getEnvelope()
   {
      return envelope;
   }

   public String getSubject()
   {
      return subject;
   }

   public void addPart( SimpleMailPart part )
   {
      parts.add( part );
   }

   public List<SimpleMailPart> getParts()
   {
      return parts;
   }

   public void setFolder( String folder )
   {
      this.folder = folder;
   }

   public String getFolder()
   {
      return folder;
   }
}
