/*
 * Runs the query plugin against a started server. Two projects and a stored IDQL query setting are
 * saved first, and the plugin is then performed with a hand-built planned action that names the
 * query and a result directory. The assertions check the collected mails, the single file written
 * to the directory and its CSV content. A second run with an unknown query name must collect no
 * mail. In finally the server is shut down and cleared and the components property removed,
 * whatever the outcome.
 */
package de.norvovex.timedAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class Plugin_ProfiqueryTest {

   /** A planned action of the query plugin naming a stored IDQL query and a result directory. */
   private static PlannedAction action( final String query, final String directory ) {
      // getName, getPluginName, getMailSubject, getAdditionalChartResultDirectory and
      // getProfiquery return values; the other members return null, false or nothing, and equals
      // holds only for the same instance.
      return new PlannedAction() {
         public String getName() { return "Weekly projects"; }
         public boolean equals( PlannedAction other ) { return other == this; }
         public User getUser() { return null; }
         public List<User> getRecipientUsers() { return null; }
         public TimedActionExecutionType getExecutionType() { return null; }
         public String getPluginName() { return Plugin_Profiquery.PLUGIN_NAME; }
         public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) { return null; }
         public String getMailSubject() { return "Projects"; }
         public String getMailMessage() { return null; }
         public DocumentLink getAdditionalInformation() { return null; }
         public String getDocumentType() { return null; }
         public DocumentLink getConfiguration() { return null; }
         public String getAdditionalChartResultDirectory() { return directory; }
         public String getText() { return null; }
         public void notifyFinished() { }
         public String getProfiquery() { return query; }
         public boolean getIgnoreEmptyResult() { return false; }
      };
   }

   /**
    * The stored query's result is written in its format, copied to the result directory and
    * mailed to each recipient; an unknown query name sends nothing.
    */
   @Test
   void theStoredQueryResultIsWrittenAndMailedToEachRecipient() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "profiquery" ).toFile().getAbsolutePath() );
      // Names a nested class of another test as the component list, so the server starts with that
      // class's components.
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      try {
         assertTrue( Server.startServer() );
         Server server = Server.getServer();
         for( String name : new String[] { "Website", "Shop" } ) {
            Document project = server.createDocument( "Project" );
            project.setValue( "Name", new Value( name ) );
            project.save();
         }
         // The setting is found by its Name, and the action refers to it by that name; Query
         // selects Project documents and Format asks for CSV.
         Document query = server.createDocument( "Settings", "IDQLQuery" );
         query.setValue( "Name", new Value( "AllProjects" ) );
         query.setValue( "Query", new Value( "Project:" ) );
         query.setValue( "Format", new Value( "CSV" ) );
         query.save();
         File directory = Files.createTempDirectory( "results" ).toFile();
         // Two null recipients: the run below is expected to collect one mail entry per array
         // slot, 2 here.
         MailRecipient[] recipients = { null, null };

         CollectedMails mails = new CollectedMails();
         new Plugin_Profiquery( null ).performAction( server, action( "AllProjects", directory.getAbsolutePath() ), null, recipients, mails );

         assertEquals( 2, mails.getEntries().size() );
         assertEquals( "Projects", mails.getEntries().get( 0 ).getSubject() );
         // The directory was created empty just before the run, so exactly one entry means a
         // single result file was written.
         File[] results = directory.listFiles();
         assertEquals( 1, results.length );
         String text = new String( Files.readAllBytes( results[0].toPath() ), StandardCharsets.UTF_8 );
         // The file text is the assertion message, so a failure shows what was written.
         assertTrue( text.contains( "\"Website\"" ) && text.contains( "\"Shop\"" ), text );

         CollectedMails none = new CollectedMails();
         // A null directory together with the unknown name; nothing may be collected.
         new Plugin_Profiquery( null ).performAction( server, action( "NoSuchQuery", null ), null, recipients, none );
         assertEquals( 0, none.getEntries().size() );
      } finally {
         Server.shutdown( false );
         Server.setNull();
         System.clearProperty( Server.COMPONENTS_PROPERTY );
      }
   }

}
