/*
 * Checks that exporting a collection of customers writes one line per customer to a Customer CSV
 * file and one line per linked contact to a Contact CSV file. Both files land in a CSV datastore
 * named Skyrix inside a temporary directory. The store helper creates the documents, and the
 * collection mixes two customers with a contact. The assertions read both files back, find each
 * column through the header line and compare single cells.
 */
package de.norvovex.modules.skyrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyrixCustomerExportTest {

   @TempDir
   File directory;

   /**
    * Creates a document of the given type and sets the field named like the type to the key. It
    * then applies the values as alternating name/value pairs. A value that is already a Value is
    * used as is, and anything else goes through Value.create. An odd number of values ends with an
    * index exception on values[i + 1].
    */
   private static Document store( Application application, String type, String key, Object... values ) throws Exception {
      Document document = application.create( type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Value ? (Value) values[i + 1] : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   /** The cells of a line, split at the separators outside quotes. */
   private static List<String> cells( String line ) {
      // The lookahead accepts a semicolon only if an even number of quotes follows it up to the
      // line end, which means it lies outside quotes. For example, a;"b; c";d gives three cells,
      // and the middle one keeps its quotes. Limit -1 keeps trailing empty cells, so cell
      // positions still match the header.
      return Arrays.asList( line.split( ";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1 ) );
   }

   @Test
   void storedCustomersAndTheirContactsBecomeLinesOfTheSkyrixFiles() throws Exception {
      Application application = new Application();
      // Adding nanoTime gives each run its own in-memory H2 database, so every run starts empty.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:skyrix" + System.nanoTime() ) );
      SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( "Skyrix" );
      config.setPath( directory.getPath() );
      // The CSV datastore is configured with the temp directory as its path, and the test later
      // reads Skyrix_Customer.csv and Skyrix_Contact.csv from there.
      application.addDatastore( new CSVDatastore( application, config, DocumentPoolConfig.getInstance() ) );

      Document anna = store( application, "Contact", "C1", "ContactName", "Miller", "ContactFirstName", "Anna",
         "Email", "anna@example.org" );
      Document ben = store( application, "Contact", "C2", "ContactName", "Smith", "ContactFirstName", "Ben" );
      ValueList contacts = new ValueList();
      contacts.add( new Value( anna.createDocumentLink() ) );
      // the harmless mistake: a contact that is gone is skipped
      contacts.add( new Value( new DocumentLink( "Default", "Contact", new Value( "gone" ) ) ) );
      contacts.add( new Value( ben.createDocumentLink() ) );
      // Customer1 contains the separator, and the assertions expect it back wrapped in quotes.
      Document acme = store( application, "Customer", "K1", "ContactNumber", "1001", "Customer1", "Acme; Sons",
         "City", "Essen", "Contacts", new Value( contacts ) );
      Document globex = store( application, "Customer", "K2", "ContactNumber", "1002", "Customer1", "Globex" );
      CollectionDocument customers = new CollectionDocument( application );
      customers.addDocument( acme );
      customers.addDocument( globex );
      // documents of another type are left out
      customers.addDocument( anna );

      SkyrixCustomerExport.exportCustomers( application, customers );

      List<String> customerLines = Files.readAllLines( new File( directory, "Skyrix_Customer.csv" ).toPath(), StandardCharsets.UTF_8 );
      // Three lines means the header plus two customers, so the contact placed in the collection
      // adds no line.
      assertEquals( 3, customerLines.size() );
      List<String> header = cells( customerLines.get( 0 ) );
      List<String> first = cells( customerLines.get( 1 ) );
      assertEquals( "1001", first.get( header.indexOf( "ID" ) ) );
      assertEquals( "\"Acme; Sons\"", first.get( header.indexOf( "Customer1" ) ) );
      assertEquals( "Essen", first.get( header.indexOf( "City" ) ) );
      List<String> contactLines = Files.readAllLines( new File( directory, "Skyrix_Contact.csv" ).toPath(), StandardCharsets.UTF_8 );
      // The header is followed by two contact lines: the dangling link between them adds none, and
      // the lines keep the order of the Contacts list.
      assertEquals( 3, contactLines.size() );
      List<String> contactHeader = cells( contactLines.get( 0 ) );
      assertEquals( "Miller", cells( contactLines.get( 1 ) ).get( contactHeader.indexOf( "Name" ) ) );
      assertEquals( "Smith", cells( contactLines.get( 2 ) ).get( contactHeader.indexOf( "Name" ) ) );
      // A contact's CustomerID is its customer's ContactNumber, 1001, not the customer key K1.
      assertEquals( "1001", cells( contactLines.get( 2 ) ).get( contactHeader.indexOf( "CustomerID" ) ) );
   }

}
