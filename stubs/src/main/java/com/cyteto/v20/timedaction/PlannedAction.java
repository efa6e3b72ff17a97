// Stand-in for the platform's planned (timed) action (host program not in this repository).
package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.List;

/**
 * An action the timed action manager runs through the plugin that handles it.
 */
public interface PlannedAction {

   public String getName();

   public boolean equals( PlannedAction other );

   public User getUser();

   public List<User> getRecipientUsers();

   public TimedActionExecutionType getExecutionType();

   public String getPluginName();

   public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail );

   public String getMailSubject();

   public String getMailMessage();

   public DocumentLink getAdditionalInformation();

   public String getDocumentType();

   public DocumentLink getConfiguration();

   public String getAdditionalChartResultDirectory();

   public String getText();

   public void notifyFinished();

   public String getProfiquery();

   public boolean getIgnoreEmptyResult();

}
