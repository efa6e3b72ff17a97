// Stand-in for the platform's recipient reached in the internal mail box of the user a stored person
// (employee) stands for, written from the application's callers.
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.mail2.MailRecipient;

public class EntityBasedInternalRecipient implements MailRecipient
{
   private final String clientId;
   private final DirectoryService directoryService;
   private final DocumentLink entityLink;

   public EntityBasedInternalRecipient( String clientId, DirectoryService directoryService,
      AccessManager accessManager, DocumentLink entityLink )
   {
      this.clientId = clientId;
      this.directoryService = directoryService;
      this.entityLink = entityLink;
   }

   public EntityBasedInternalRecipient( DirectoryService directoryService, AccessManager accessManager,
      Document entity )
   {
      this( entity.getClientId(), directoryService, accessManager, new DocumentLink( entity ) );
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

   /** The user the person stands for, found through the directory service; null if none. */
   public User getUser()
   {
      return directoryService == null ? null : directoryService.getUser( clientId, entityLink );
   }

   public String toString()
   {
      return getAddress();
   }
}
