// Stand-in for the platform's com.cyteto.v20.util.EMail (the platform is not available here): a mail
// with a subject and attached files, sent through the host's mail service (BsmMailer, whose out box
// holds it; no mail server is reached). Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EMail {

   private final String subject;
   private final List<File> files = new ArrayList<File>();

   public EMail( String subject, SystemConfig config ) {
      this.subject = subject;
   }

   /** Attaches the file as it is when the mail is sent. */
   public void addFile( File file ) {
      files.add( file );
   }

   /** Sends the mail to the envelope's recipients. */
   public void sendTo( MailEnvelope envelope, SmtpServer server ) throws EMailException {
      SimpleMail mail = new SimpleMail( null, envelope, subject, (byte) 0 );
      for( File file : files ) {
         if( !file.isFile() ) {
            throw new EMailException( "Attachment " + file + " not found" );
         }
         mail.addPart( new SimpleMailPart( file ) );
      }
      MemoryLog log = new MemoryLog();
      BsmMailer.getInstance().send( mail, log );
      if( log.hasErrors() ) {
         throw new EMailException( String.valueOf( log.getMessageList() ) );
      }
   }

}
