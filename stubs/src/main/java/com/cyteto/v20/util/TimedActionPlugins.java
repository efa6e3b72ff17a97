// Stand-in for the platform's set of timed action plugins of a product (host program not in this
// repository); the product implements it and the host hands it to the timed action manager.
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionPlugin;

public interface TimedActionPlugins {

   public TimedActionPlugin getPlugin( PlannedAction action );

   public MailRecipient[] getRecipients( Application application, PlannedAction action, Document source,
      boolean internalMail, boolean externalMail );

   public void performAction( Application application, PlannedAction action, Document source,
      MailRecipient[] recipients, CollectedMails mails );

   public void setAvailableActions( Application application, String documentType );

   public Document createConfigurationDocument( Application application, String documentType, String actionType );

}
