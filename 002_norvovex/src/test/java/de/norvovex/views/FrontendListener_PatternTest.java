/*
 * Tests the pattern listener's new-mail action using Velocity templates written into a temporary
 * application home before the application is created. The subject template combines $patternname
 * with the Name of $contact. The stored data is contacts, a customer linking them and a pattern
 * linking that customer, all in an in-memory H2 datastore. newMail runs the action on a view of
 * the pattern and returns the document of the view the application shows afterwards, which is the
 * new draft mail.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "New mail" on a pattern opens a draft mail whose subject the installation's Velocity template
 * makes from the pattern and the first contact of its customer.
 */
class FrontendListener_PatternTest {

   @TempDir
   File home;

   private Application application;

   @BeforeEach
   void setUp() throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      // The templates go under config/gui/templates of the application path, which is why that
      // path is set before they are written.
      File templates = new File( home, "config/gui/templates" );
      templates.mkdirs();
      Files.write( new File( templates, "Mail_Pattern_Subject.vm" ).toPath(),
         "$patternname for $contact.stringValue( 'Name' )".getBytes( "UTF-8" ) );
      Files.write( new File( templates, "Mail_Pattern.vm" ).toPath(), "Dear $contact.stringValue( 'Name' )".getBytes( "UTF-8" ) );
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:pattern" + System.nanoTime() ) );
   }

   /**
    * values alternate field name and raw value, e.g. ("Name", "Anna"); Value.create wraps each raw
    * value, and an odd length would fail on values[i + 1].
    */
   private Document store( String type, String key, Object... values ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   private Document newMail( Document pattern ) throws Exception {
      View view = new View( pattern );
      new FrontendListener_Pattern().newMail( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "NewMail" ), view );
      // The action leaves the new mail as the application's current view, so its document is read
      // from there rather than from the pattern's view.
      return application.getCurrentView().getDocument();
   }

   @Test
   void theDraftIsAddressedAboutThePatternAndTheCustomersFirstContact() throws Exception {
      // Anna is linked before Bert, so she is the first contact and the one the subject must name:
      // "Spring for Anna".
      Document anna = store( "Contact", "K1", "Name", "Anna" );
      Document bert = store( "Contact", "K2", "Name", "Bert" );
      Document customer = store( "Customer", "C1", "Contacts",
         Arrays.asList( new Value( anna.createDocumentLink() ), new Value( bert.createDocumentLink() ) ) );
      Document mail = newMail( store( "Pattern", "P1", "Name", "Spring", "Customer", customer.createDocumentLink() ) );
      assertEquals( "Spring for Anna", mail.stringValue( "Subject" ) );
      assertEquals( "DRAFTS", mail.stringValue( "Folder" ) );
   }

   @Test
   void withoutACustomerTheContactStaysUnresolved() throws Exception {
      // An empty document link as Customer leaves no contact to put into the context, and Velocity
      // writes an unresolved reference as it stands in the template.
      Document mail = newMail( store( "Pattern", "P2", "Name", "Autumn", "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
      assertEquals( "Autumn for $contact.stringValue( 'Name' )", mail.stringValue( "Subject" ) );
   }

}
