// Stand-in for the platform's recipient reached at the e-mail address of a stored person (employee, contact),
// written from the application's callers.
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.mail2.MailRecipient;

public class EntityBasedExternalRecipient implements MailRecipient
{
   private final String clientId;
   private final DocumentLink entityLink;

   public EntityBasedExternalRecipient( DirectoryService directoryService, String clientId, DocumentLink entityLink )
   {
      this.clientId = clientId;
      this.entityLink = entityLink;
   }

   public EntityBasedExternalRecipient( DirectoryService directoryService, Document entity )
   {
      this( directoryService, null, new DocumentLink( entity ) );
      entityLink.setDocument( entity );
   }

   public DocumentLink getEntityLink()
   {
      return entityLink;
   }

   public boolean isInternal()
   {
      return false;
   }

   /** The "Email" field of the person, or null when the person's document is not at hand. */
   public String getAddress()
   {
      Document entity = entityLink == null ? null : entityLink.getDocument();
      return entity == null ? null : entity.stringValue( "Email" );
   }

   /** An e-mail address stands for no platform user. */
   public User getUser()
   {
      return null;
   }

   public String toString()
   {
      return String.valueOf( entityLink );
   }
}
