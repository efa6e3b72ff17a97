// Stand-in for the platform's stored timed action (host program not in this repository): a TimedAction
// document the administrator stores (its plugin in Option, schedule, FirstOccurrence, user, recipient
// groups, mail texts), read as the planned action the timed action manager runs at its times.
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimedActionDocument implements TimedAction {

   private final Document document;

   public TimedActionDocument( Document document ) {
      this.document = document;
   }

   public Document getDocument() {
      return document;
   }

   private String text( String field ) {
      Value value = document.hasValue( field ) ? document.getValue( field ) : null;
      return value == null || value.isNull() ? null : value.stringValue();
   }

   private DocumentLink link( String field ) {
      Value value = document.hasValue( field ) ? document.getValue( field ) : null;
      return value == null || value.isNull() ? null : value.documentLinkValue();
   }

   public String getName() {
      return text( "Name" ) != null ? text( "Name" ) : document.getKeyValue().stringValue();
   }

   public boolean equals( PlannedAction other ) {
      return other instanceof TimedActionDocument
         && document.createDocumentLink().toString().equals( ( (TimedActionDocument) other ).document.createDocumentLink().toString() );
   }

   /** The user of the action's User (a link to the employee of that login name). */
   public User getUser() {
      DocumentLink user = link( "User" );
      return user == null ? null
         : AccessManager.getInstance().getUserByName( document.getApplication().getClientId(), user.getKey( 0 ) );
   }

   /**
    * The users of the recipient groups (Usergroup): "Group:ID (NAME)" a group of the access manager,
    * "TYPE: NAME" a group of the product's recipient groups.
    */
   public List<User> getRecipientUsers() {
      List<User> users = new ArrayList<User>();
      Application application = document.getApplication();
      AccessManager accessManager = AccessManager.getInstance();
      if( !document.hasValue( "Usergroup" ) || document.getValue( "Usergroup" ).isNull() ) {
         return users;
      }
      for( Value value : document.collectionValue( "Usergroup" ) ) {
         String group = value.stringValue();
         if( group.startsWith( "Group:" ) ) {
            Group found = accessManager.getGroupById( application.getClientId(),
               Integer.valueOf( group.substring( 6 ).trim().split( "\\s" )[0] ) );
            if( found != null ) {
               users.addAll( accessManager.getUsers( found, true ) );
            }
         } else if( group.indexOf( ':' ) > 0 ) {
            TimedActionsRecipientGroups groups = application.getComponentOfType( TimedActionsRecipientGroups.class );
            if( groups != null ) {
               users.addAll( groups.getUsers( group.substring( 0, group.indexOf( ':' ) ).trim(),
                  group.substring( group.indexOf( ':' ) + 1 ).trim() ) );
            }
         }
      }
      return users;
   }

   public TimedActionExecutionType getExecutionType() {
      return TimedActionExecutionType.System;
   }

   public String getPluginName() {
      return text( "Option" );
   }

   /** Each recipient user once: in the internal mail box, else (external only) at the user's e-mail address. */
   public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) {
      List<MailRecipient> recipients = new ArrayList<MailRecipient>();
      for( User user : getRecipientUsers() ) {
         if( internalMail ) {
            recipients.add( new InternalMailRecpient( application.getAccessManager(), user ) );
         } else if( externalMail && user.getEmail() != null ) {
            recipients.add( new EMailRecipient( user.getEmail() ) );
         }
      }
      return recipients.toArray( new MailRecipient[recipients.size()] );
   }

   public String getMailSubject() {
      return text( "MailSubject" );
   }

   public String getMailMessage() {
      return text( "MailMessage" );
   }

   public DocumentLink getAdditionalInformation() {
      return link( "AdditionalInformation" );
   }

   public String getDocumentType() {
      return text( "DocumentType" );
   }

   public DocumentLink getConfiguration() {
      return link( "Configuration" );
   }

   public String getAdditionalChartResultDirectory() {
      return text( "AdditionalChartResultDirectory" );
   }

   public String getText() {
      return text( "Text" );
   }

   public void notifyFinished() {
   }

   public String getProfiquery() {
      return text( "ProfiQuery" );
   }

   public boolean getIgnoreEmptyResult() {
      return "true".equals( text( "IgnoreEmptyResult" ) );
   }

   public Date getFirstOccurrence() {
      return document.getValue( "FirstOccurrence" ).isNull() ? null : document.getValue( "FirstOccurrence" ).dateValue().getTime();
   }

}
