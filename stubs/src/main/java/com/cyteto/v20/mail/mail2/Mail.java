// Stand-in for the platform's mail, written from the application's callers.
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.mail.mail2.base.SimpleMailPart;

import java.util.List;

public interface Mail
{
   MailEnvelope getEnvelope();

   String getSubject();

   void addPart( SimpleMailPart part );

   List<SimpleMailPart> getParts();

   void setFolder( String folder );

   String getFolder();
}
