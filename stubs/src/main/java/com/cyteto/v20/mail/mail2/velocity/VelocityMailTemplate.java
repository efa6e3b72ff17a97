// Stand-in for the platform's VelocityMailTemplate (com.cyteto.v20.mail.mail2.velocity), written from the application's callers.
package com.cyteto.v20.mail.mail2.velocity;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailTemplate;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;

import java.io.StringWriter;

/**
 * A mail whose subject and text are Velocity templates, merged with the context's values by the
 * Velocity component.
 */
public class VelocityMailTemplate implements MailTemplate
{
   private VelocityComponent velocity;
   private MailEnvelope envelope;
   private VelocityTemplateAdapter subject;
   private VelocityTemplateAdapter body;

   public VelocityMailTemplate( VelocityComponent velocity, MailEnvelope envelope, VelocityTemplateAdapter subject,
      VelocityTemplateAdapter body )
   {
      this.velocity = velocity;
      this.envelope = envelope;
      this.subject = subject;
      this.body = body;
   }

   public Mail createMail( Application application, TemplateContext context ) throws TemplatingException
   {
      VelocityComponent component = velocity != null ? velocity : VelocityComponent.getInstance( application );
      SimpleMail mail = new SimpleMail( application, envelope, merge( component, subject, context ).trim(), (byte) 1 );
      mail.addPart( new SimpleMailPart( merge( component, body, context ) ) );
      return mail;
   }

   private static String merge( VelocityComponent component, VelocityTemplateAdapter template, TemplateContext context )
      throws TemplatingException
   {
      try
      {
         StringWriter out = new StringWriter();
         component.getTemplate( template ).merge( ( (VelocityTemplateContext) context ).getVelocityContext(), out );
         return out.toString();
      }
      catch ( Exception ex )
      {
         throw new TemplatingException( "Cannot merge the template " + template.getName(), ex );
      }
   }
}
