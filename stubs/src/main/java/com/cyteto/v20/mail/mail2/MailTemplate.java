// Stand-in for the platform's MailTemplate (com.cyteto.v20.mail.mail2), written from the application's callers.
package com.cyteto.v20.mail.mail2;

public interface MailTemplate
{
   /** A new mail of the template's envelope, its subject and text merged with the context's values. */
   Mail createMail( com.cyteto.v20.application.Application application,
      com.cyteto.v20.templating.TemplateContext context ) throws com.cyteto.v20.templating.TemplatingException;
}
