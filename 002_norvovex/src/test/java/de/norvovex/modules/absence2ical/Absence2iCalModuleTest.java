/*
 * Checks that deleting time entries mails a calendar cancel through the Absence2iCal module, and
 * that an entry deleted with no recipient leaves its file unsent. It also checks that, in the
 * shipped installation, a stored holiday is mailed as an all-day event to its employee. The first
 * test builds a minimal Application whose getModule returns the static module field, so install
 * can swap the module's settings between steps. The second test runs the full server. Sent mails
 * are read from BsmMailer's list, counted before an action so that only later mails are inspected.
 */
package de.norvovex.modules.absence2ical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting a time entry runs its listener, which has the installed module mail a cancel of the
 * entry's calendar event to the recipients.
 */
class Absence2iCalModuleTest {

   /**
    * Shared between install, which replaces it, and the application's getModule, which hands it
    * out; listeners therefore see the module of the latest install.
    */
   private static Absence2iCalModule module;

   /**
    * A bare application with no registered classes and no parent; it answers getModule only for
    * the module's own name and returns null for any other.
    */
   private static final Application application = new Application( "0" ) {
      protected Collection<Class<? extends Component>> getRegisteredClasses() {
         return Collections.emptyList();
      }
      protected Application getParent() {
         return null;
      }
      public SimpleModule getModule( String name ) {
         return Absence2iCalModule.MODULE_NAME.equals( name ) ? module : null;
      }
   };

   /**
    * Builds the module's settings as an unsaved Module document and creates a new module on them.
    * A null recipient becomes an empty string-typed Value rather than a missing field.
    */
   private static void install( File dir, String recipient ) throws Exception {
      Document settings = new Document( application );
      settings.setType( "Module" );
      settings.setValue( "Module", new Value( Absence2iCalModule.MODULE_NAME ) );
      settings.setValue( "DataDir", new Value( dir.getAbsolutePath() ) );
      settings.setValue( "Recipient", recipient == null ? new Value( Value.TYPE_STRING ) : new Value( recipient ) );
      settings.setValue( "ExportTimeEntries", new Value( true ) );
      // The delete action "Cancel" and the subject "Cancelled" are what the test expects on each
      // mail.
      settings.setValue( "DeleteAction", new Value( "Cancel" ) );
      settings.setValue( "DeleteSubject", new Value( "Cancelled" ) );
      module = new Absence2iCalModule( application, new DocumentBasedAbsence2iCalConfig( settings ) );
   }

   /**
    * Stores a one-hour TimeEntry named and keyed by name, linked to the employee "boss" of the
    * Default datastore.
    */
   private static Document entry( String name, String start ) throws Exception {
      SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
      Document entry = new Document( application );
      entry.setType( "TimeEntry" );
      entry.setValue( "TimeEntry", new Value( name ) );
      entry.setValue( "Name", new Value( name ) );
      entry.setValue( "Date", new Value( format.parse( start ) ) );
      // The end is the start plus 3,600,000 ms, one hour; a 10:00 entry ends at 11:00.
      entry.setValue( "DateEnd", new Value( new java.util.Date( format.parse( start ).getTime() + 3600000 ) ) );
      entry.collectionValue( "Users" ).add( new Value( new com.cyteto.v20.document.DocumentLink( "Default", "Employee", new Value( "boss" ) ) ) );
      // The entry is saved so that its later delete runs against a stored document.
      entry.save();
      return entry;
   }

   /**
    * Returns the mails from index count to the end; subList is a view backed by the mailer's list.
    */
   private static List<Mail> sentSince( int count ) {
      List<Mail> sent = BsmMailer.getInstance().getSentMails();
      return sent.subList( count, sent.size() );
   }

   @Test
   void aDeletedTimeEntryIsCancelledInTheCalendarOfTheRecipients() throws Exception {
      // Each run gets its own in-memory H2 database, named with System.nanoTime, so stored entries
      // of earlier runs cannot interfere.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:absence2ical" + System.nanoTime() ) );
      // Registers the listener package so that deleting a TimeEntry triggers its listener;
      // unbindListeners undoes this after all tests.
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
      File dir = Files.createTempDirectory( "absence2ical" ).toFile();
      // Two addresses separated by a semicolon; each mail is expected to carry both as recipients.
      install( dir, "team@example.org; boss@example.org" );

      Document review = entry( "Review", "2026-05-04 10:00" );
      Document planning = entry( "Planning", "2026-05-05 14:00" );
      // Taken after both entries are saved, so only the mails caused by the deletes are counted.
      int count = BsmMailer.getInstance().getSentMails().size();
      review.delete();
      planning.delete();
      List<Mail> sent = sentSince( count );
      // One mail per deleted entry, in the order of deletion, as the per-index checks below
      // assume.
      assertEquals( 2, sent.size() );
      for ( Mail mail : sent ) {
         assertEquals( "Cancelled", mail.getSubject() );
         assertEquals( 2, mail.getEnvelope().getRecipients().size() );
         assertTrue( mail.getParts().get( 0 ).getText().contains( "METHOD:CANCEL" ) );
      }
      String first = sent.get( 0 ).getParts().get( 0 ).getText();
      // Only the date part of DTSTART is checked; the text after "T" is left open.
      assertTrue( first.contains( "SUMMARY:Review" ) && first.contains( "DTSTART:20260504T" ), first );
      assertTrue( sent.get( 1 ).getParts().get( 0 ).getText().contains( "SUMMARY:Planning" ) );
      // Both mails went out, so the module keeps no unsent file.
      assertEquals( 0, module.getUnsentFiles().size() );

      // without a recipient the mail cannot go out: its file is kept as unsent
      install( dir, null );
      // The module now has no recipient but reuses the same data directory.
      Document retro = entry( "Retro", "2026-05-06 09:00" );
      count = BsmMailer.getInstance().getSentMails().size();
      retro.delete();
      assertEquals( 0, sentSince( count ).size() );
      // The cancel for Retro could not be sent and is kept as one unsent file.
      assertEquals( 1, module.getUnsentFiles().size() );
   }

   /**
    * The module of the shipped installation: a holiday a user stores goes out as an all-day event to
    * the employee it names; a presence that is not exported sends nothing.
    */
   @Test
   void aStoredHolidayIsMailedToItsEmployee() throws Exception {
      // A fresh temporary directory gives the server its own data; the second argument is passed
      // as null.
      de.norvovex.builder.ProjectileRunner runner = new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         com.cyteto.v20.application.UserApplication user = new com.cyteto.v20.application.UserApplication(
            new com.cyteto.v20.access.User( 7307, com.cyteto.v20.application.Server.getServer().getClientId(), "admin" ) );
         // The employee's Email is where the holiday mail must go.
         Document ann = user.create( "Employee" );
         ann.setValue( "Employee", new Value( "ann" ) );
         ann.setValue( "Email", new Value( "ann@example.com" ) );
         ann.setValue( "Active", new Value( true ) );
         ann.setValue( "WorkTime", new Value( 100.0 ) );
         ann.save();
         int count = BsmMailer.getInstance().getSentMails().size();
         // Stores one working time per presence value on the same day, so only the presence
         // decides whether a mail is sent.
         for( String presence : new String[] { "Holiday", "Present" } ) {
            Document absence = user.create( "WorkingTime" );
            absence.setValue( "WorkingTime", new Value( presence ) );
            absence.setValue( "Employee", new Value( ann.createDocumentLink() ) );
            absence.setValue( "Presence", new Value( presence ) );
            absence.setValue( "Date", new Value( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2026-05-04" ) ) );
            absence.save();
         }
         List<Mail> sent = sentSince( count );
         // A single mail: the holiday was sent and the "Present" entry sent nothing.
         assertEquals( 1, sent.size() );
         // The first recipient is cast to EMailRecipient to read its address.
         assertEquals( "ann@example.com", ( (com.cyteto.v20.mail.mail2.recipient.EMailRecipient) sent.get( 0 ).getEnvelope().getRecipients().get( 0 ) ).getAddress() );
         String text = sent.get( 0 ).getParts().get( 0 ).getText();
         // PUBLISH with a DTSTART of type DATE marks a published all-day event.
         assertTrue( text.contains( "METHOD:PUBLISH" ) && text.contains( "DTSTART;VALUE=DATE:20260504" ), text );
      } finally {
         runner.stopServer();
      }
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      // Clears the listener registration added in the first test, so other test classes do not
      // inherit it.
      TemplateListeners.reset();
   }

}
