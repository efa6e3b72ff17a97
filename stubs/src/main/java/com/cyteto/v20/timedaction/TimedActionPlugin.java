// Stand-in for the platform's timed action plugin (host program not in this repository).
package com.cyteto.v20.timedaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.Collection;

/**
 * Runs the planned actions it handles on their source documents and collects their mails.
 */
public interface TimedActionPlugin {

   /** The name a planned action names to be run by this plugin. */
   public String getPluginName();

   public boolean doesHandle( PlannedAction action );

   public boolean getSplitByUser();

   public MailRecipient[] getRecipients( Application application, PlannedAction action, Document source,
      boolean internalMail, boolean externalMail );

   public void performAction( Application application, PlannedAction action, Document source,
      MailRecipient[] recipients, CollectedMails mails );

   public void performAction( Application application, PlannedAction action, Document source,
      MailRecipient recipient, CollectedMails mails );

   public Collection<Document> getSources( Application application, PlannedAction action );

}
