/*
 * Covers both default parsers. The file parser turns semicolon-separated text into rows keyed by
 * the header, and the datastore parser reads the stored documents of a named type from an
 * in-memory H2 datastore. Each test also checks one way a parser refuses its input.
 */
package de.norvovex.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ImportReaderTest {

   @Test
   void aFileTableIsParsedIntoRowsByItsHeader() throws Exception {
      // Semicolon-separated with a header row. The second row quotes a value that holds a
      // semicolon, a blank line follows, and the last row has only two of three columns.
      String csv = "Int. Code;Bezeichnung;Ort\n"
         + "P1;\"Bau; Nord\";Berlin\n"
         + "\n"
         + "P2;Umbau\n";
      ImportSource source = new ImportSource( new ByteArrayInputStream( csv.getBytes( "UTF-8" ) ) );
      ImportData data = DefaultParser.createDefaultParser( ImportDialogSourceType.File ).parse( source );

      // The blank line gives no row.
      assertEquals( 2, data.size() );
      assertEquals( "Bau; Nord", data.get( 0 ).get( "Bezeichnung" ).stringValue() );
      // The header "Int. Code" becomes the key Int__Code: the dot and the space each turn into an
      // underscore.
      assertEquals( "P2", data.get( 1 ).get( "Int__Code" ).stringValue() );
      // the short row keeps its missing column, empty
      assertNull( data.get( 1 ).get( "Ort" ).stringValue() );
      // a parser needs to know its source type
      assertThrows( IllegalArgumentException.class, () -> DefaultParser.createDefaultParser( null ) );
   }

   @Test
   void storedDocumentsOfTheTemplateAreReadAsRows() throws Exception {
      // A bare application with no registered component classes and no parent is enough to host
      // the datastore.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nanoTime suffix gives each run its own in-memory database.
      SQLDatastore datastore = new SQLDatastore( application, "Default", "jdbc:h2:mem:import" + System.nanoTime() );
      application.addDatastore( datastore );
      for( String name : new String[] { "Anna", "Bert" } ) {
         Document employee = application.create( "Employee" );
         employee.setValue( "Name", new Value( name ) );
         employee.save();
      }
      // A stored Customer must not show up among the Employee rows.
      application.create( "Customer" ).save();

      ImportData data = DefaultParser.createDefaultParser( ImportDialogSourceType.Datastore )
         .parse( new ImportSource( datastore, "Employee" ) );
      assertEquals( 2, data.size() );
      // Rows follow the order of storing: Bert was saved second.
      assertEquals( "Bert", data.get( 1 ).get( "Name" ).stringValue() );
      // a stream source given to the datastore reader has no template to read
      assertThrows( ImportException.class, () -> DefaultParser.createDefaultParser( ImportDialogSourceType.Datastore )
         .parse( new ImportSource( new ByteArrayInputStream( new byte[0] ) ) ) );
   }

}
