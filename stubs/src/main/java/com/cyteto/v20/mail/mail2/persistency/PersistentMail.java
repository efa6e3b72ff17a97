// Stand-in for the platform's mail kept as a "Mail" document (subject, text, folder, sent flag, references to
// the documents it is about), written from the application's callers.
package com.cyteto.v20.mail.mail2.persistency;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class PersistentMail implements Mail
{
   public static final String DOCUMENT_TYPE = "Mail";

   private final Application application;
   private final Document document;
   private final MailEnvelope envelope;
   private final List<SimpleMailPart> parts = new ArrayList<SimpleMailPart>();
   private final List<DocumentLink> references = new ArrayList<DocumentLink>();

   private PersistentMail( Application application, MailEnvelope envelope, byte priority, String folder )
   {
      this.application = application;
      this.envelope = envelope;
      document = new Document( application );
      document.setType( DOCUMENT_TYPE );
      document.setValue( "Priority", new Value( (int) priority ) );
      document.setValue( "Sent", new Value( false ) );
      setFolder( folder );
   }

   /** Keeps the given mail (envelope, subject, parts and folder) as a mail document. */
   public PersistentMail( Mail mail, Application application )
   {
      this( application, mail.getEnvelope(), (byte) 1, mail.getFolder() );
      setSubject( mail.getSubject() );
      for ( SimpleMailPart part : mail.getParts() )
         addPart( part );
   }

   /** A new, empty mail of the current user in the given folder (e.g. "DRAFTS"). */
   public static PersistentMail createNew( Application application, byte priority, String folder )
   {
      return new PersistentMail( application, new SimpleMailEnvelope( null ), priority, folder );
   }

   public Document getDocument()
   {
      return document;
   }

   public MailEnvelope getEnvelope()
   {
      return envelope;
   }

   public void addRecipient( MailRecipient recipient )
   {
      envelope.addRecipient( recipient );
   }

   /** Adds the internal mail box of the person the value links to. */
   public void addInternalRecipient( Value entityLink )
   {
      addRecipient( new EntityBasedInternalRecipient( application.getClientId(), null, null,
         entityLink.documentLinkValue() ) );
   }

   /** Adds the e-mail address of the person the value links to. */
   public void addExternalRecipient( Value entityLink )
   {
      addRecipient( new EntityBasedExternalRecipient( null, application.getClientId(),
         entityLink.documentLinkValue() ) );
   }

   public void clearRecipients()
   {
      envelope.clearRecipients();
   }

   public void setSubject( String subject )
   {
      document.setValue( "Subject", new Value( subject ) );
   }

   public String getSubject()
   {
      return document.stringValue( "Subject" );
   }

   /** Sets the text of the mail. */
   public void setText( String text )
   {
      document.setValue( "Text", new Value( text ) );
   }

   /** The text of the mail: the text set and the text parts. */
   public String getText()
   {
      StringBuilder text = new StringBuilder();
      if ( document.stringValue( "Text" ) != null )
         text.append( document.stringValue( "Text" ) );
      for ( SimpleMailPart part : parts )
         if ( part.getText() != null )
            text.append( text.length() > 0 ? "\n" : "" ).append( part.getText() );
      return text.toString();
   }

   public void addPart( SimpleMailPart part )
   {
      parts.add( part );
   }

   public List<SimpleMailPart> getParts()
   {
      return parts;
   }

   /** Links the mail to a document it is about. */
   public void addReference( DocumentLink reference )
   {
      references.add( reference );
   }

   public List<DocumentLink> getReferences()
   {
      return references;
   }

   public void setFolder( String folder )
   {
      document.setValue( "Folder", new Value( folder ) );
   }

   public String getFolder()
   {
      return document.stringValue( "Folder" );
   }

   /** Sets when the mail is to go out. */
   public void setScheduled( DateTime scheduled )
   {
      document.setValue( "Scheduled", new Value( scheduled.getTime() ) );
   }

   public boolean getSent()
   {
      return document.booleanValue( "Sent" );
   }

   /** Marks the mail as sent and moves it to the "SENT" folder. */
   public void setSent()
   {
      document.setValue( "Sent", new Value( true ) );
      setFolder( "SENT" );
   }

   /** Deletes the stored mail document (into the named archive); the mailer no longer finds it by its references. */
   public void delete( String archiveName ) throws DatastoreException, com.cyteto.v20.application.ApplicationException, com.cyteto.v20.access.AccessException
   {
      BsmMailer.getInstance().forget( this );
      if ( document.getChangeState().isPersistent() )
         document.delete( archiveName );
   }

   /** Stores the mail document; the mailer keeps it so that it is found by its references. */
   public void save() throws DatastoreException
   {
      document.save();
      BsmMailer.getInstance().keep( this );
   }
}
