// Stand-in for the platform's recipient reached in the internal mail box of the user a stored person
// (employee) stands for, written from the application's callers. The directory service and access manager
// parameters are typed Object until the platform's access stand-ins exist.
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.mail2.MailRecipient;

public class EntityBasedInternalRecipient implements MailRecipient
{
   private final String clientId;
   private final DocumentLink entityLink;

   public EntityBasedInternalRecipient( String clientId, Object directoryService, Object accessManager,
      DocumentLink entityLink )
   {
      this.clientId = clientId;
      this.entityLink = entityLink;
   }

   public EntityBasedInternalRecipient( Object directoryService, Object accessManager, Document entity )
   {
      this( null, directoryService, accessManager, new DocumentLink( entity ) );
      entityLink.setDocument( entity );
   }

   public DocumentLink getEntityLink()
   {
      return entityLink;
   }

   public boolean isInternal()
   {
      return true;
   }

   /** The internal box is named by the link of the person. */
   public String getAddress()
   {
      return String.valueOf( entityLink );
   }

   /**
    * The user of the person is found through the platform's directory service, which the stand-ins do not hold
    * yet; until then null.
    */
   public User getUser()
   {
      return null;
   }

   public String toString()
   {
      return getAddress();
   }
}
