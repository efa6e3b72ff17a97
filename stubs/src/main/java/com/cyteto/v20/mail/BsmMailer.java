// Stand-in for the platform's mail service. No mail server is reached: a sent mail is kept in the mailer's
// out box (getSentMails), where a caller or a test reads it; a persistent mail is also marked sent and stored.
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.util.ArrayList;
import java.util.List;

public class BsmMailer implements ServerComponent
{
   private static BsmMailer instance;

   private final List<Mail> sentMails = new ArrayList<Mail>();
   private final List<PersistentMail> keptMails = new ArrayList<PersistentMail>();

   public BsmMailer( Application application )
   {
      this();
      this.application = application;
   }

   private Application application;

   /** The mailer's settings: the config document Mailer/Default of the clients' settings (a null document without one). */
   public com.cyteto.v20.application.components.ModuleConfig getConfig()
   {
      com.cyteto.v20.application.config.ClientsDatastore clients =
         application == null ? null : com.cyteto.v20.application.config.ClientsDatastore.getInstance( application );
      final com.cyteto.v20.document.Document document = clients == null ? null : clients.getConfigDocument( "Mailer", "Default" );
      return new com.cyteto.v20.application.components.ModuleConfig()
      {
         public com.cyteto.v20.document.Document getDocument()
         {
            return document;
         }
      };
   }

   private BsmMailer()
   {
      synchronized ( BsmMailer.class )
      {
         instance = this;
      }
   }

   /** The mail service of this host. */
   public static synchronized BsmMailer getInstance()
   {
      return instance != null ? instance : new BsmMailer();
   }

   public void reload()
   {
   }

   /**
    * Sends the mail: a mail without recipients is logged as an error and not sent; else it goes to the out box,
    * a persistent mail marked sent and stored.
    */
   public void send( Mail mail, Log log )
   {
      List<MailRecipient> recipients = mail.getEnvelope() == null ? null : mail.getEnvelope().getRecipients();
      if ( recipients == null || recipients.isEmpty() )
      {
         log.log( LogLevel.ERROR, new LocalizedString( "Mail", "The mail \"" + mail.getSubject() + "\" has no recipients" ) );
         return;
      }
      if ( mail instanceof PersistentMail )
      {
         PersistentMail persistentMail = (PersistentMail) mail;
         persistentMail.setSent();
         try
         {
            persistentMail.save();
         }
         catch ( Exception ex )
         {
            log.log( LogLevel.ERROR, new LocalizedString( null, String.valueOf( ex ) ) );
         }
      }
      synchronized ( sentMails )
      {
         sentMails.add( mail );
      }
   }

   /** The mails sent so far, oldest first. */
   public List<Mail> getSentMails()
   {
      synchronized ( sentMails )
      {
         return new ArrayList<Mail>( sentMails );
      }
   }

   /** Keeps a stored mail so that it is found by the documents it refers to. */
   public void keep( PersistentMail mail )
   {
      synchronized ( keptMails )
      {
         if ( !keptMails.contains( mail ) )
            keptMails.add( mail );
      }
   }

   /** Forgets a deleted stored mail. */
   public void forget( PersistentMail mail )
   {
      synchronized ( keptMails )
      {
         keptMails.remove( mail );
      }
   }

   /** The stored mails that refer to the document and are not sent yet. */
   public static List<PersistentMail> findScheduledMails( Application application, DocumentLink reference )
   {
      BsmMailer mailer = getInstance();
      List<PersistentMail> result = new ArrayList<PersistentMail>();
      synchronized ( mailer.keptMails )
      {
         for ( PersistentMail mail : mailer.keptMails )
            if ( !mail.getSent() && mail.getReferences().contains( reference ) )
               result.add( mail );
      }
      return result;
   }
}
