/*
 * Runs a whole Importer over two CSV rows into an in-memory H2 datastore that already holds one
 * employee. The anonymous subclass supplies each stage: the file parser, a ZeusEmployeeMatcher, a
 * converter that updates a match or creates a new document, a plain Validator, PersonalNumber as
 * the column that names the Employee type, and a column-to-field mapping. Its hooks count saves
 * and finished imports in a shared array. Afterwards the test queries all employees to see that
 * one row updated the stored employee and the other added a new one.
 */
package de.norvovex.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.zeus.ZeusEmployeeMatcher;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ImporterTest {

   @Test
   void aTableIsImportedIntoMatchedAndNewStoredDocuments() throws Exception {
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      SQLDatastore datastore = new SQLDatastore( application, "Default", "jdbc:h2:mem:importer" + System.nanoTime() );
      application.addDatastore( datastore );
      // Employee with personal number 7 and name Old, which the first CSV row is to match.
      Document stored = application.create( "Employee" );
      stored.setValue( "PersonalNumber", new Value( "7" ) );
      stored.setValue( "Name", new Value( "Old" ) );
      stored.save();

      // Index 0 counts onSave calls and index 1 counts onImport calls. It is an array because the
      // anonymous class cannot assign a captured local variable.
      final int[] saved = new int[2];
      Importer importer = new Importer( application, BSM.getLogger( "importer" ) ) {
         protected Parser createParser() {
            return DefaultParser.createDefaultParser( ImportDialogSourceType.File );
         }
         protected Matcher createMatcher() {
            return new ZeusEmployeeMatcher( this );
         }
         protected Converter createConverter() {
            return new Converter( this ) {
               // Takes the first match if there is one; otherwise it creates a document for the
               // first missing entry. Without a match, the missing set must therefore not be
               // empty, or next() throws NoSuchElementException. The document is filled from the
               // row through the Employee mapping and returned as a one-document collection.
               protected CollectionDocument createDocuments( Map<String, Value> row, List<Document> matches,
                                                             Set<SimpleCompoundComparable> missing, Document view ) {
                  CollectionDocument documents = new CollectionDocument( application );
                  Document document = matches.isEmpty() ? createDocument( missing.iterator().next() ) : matches.get( 0 );
                  fillDocument( document, row, importer.getMapping( "Employee" ) );
                  documents.addDocument( document );
                  return documents;
               }
            };
         }
         protected Validator createValidator() {
            return new Validator();
         }
         protected Map<String[], String> prepareTypes() {
            // The column PersonalNumber identifies rows of type Employee.
            Map<String[], String> types = new HashMap<String[], String>();
            types.put( new String[] { "PersonalNumber" }, "Employee" );
            return types;
         }
         protected void initMappings() {
            // Maps column name to field name. Both columns go to fields of the same name and keep
            // column order.
            Map<String, String> mapping = new LinkedHashMap<String, String>();
            mapping.put( "PersonalNumber", "PersonalNumber" );
            mapping.put( "Name", "Name" );
            mappings.put( "Employee", mapping );
         }
         protected boolean onInvalid( Document document ) {
            return false;
         }
         protected void onSave( Document document ) {
            saved[0]++;
         }
         protected void onImport() {
            saved[1]++;
         }
      };

      String csv = "PersonalNumber;Name\n7;Anna\n8;Bert\n";
      // Called with false as its second argument; the import reports success by returning true.
      assertTrue( importer.autoImport( new ImportSource( new ByteArrayInputStream( csv.getBytes( "UTF-8" ) ) ), false ) );

      // One save per row, and onImport once for the whole run.
      assertEquals( 2, saved[0] );
      assertEquals( 1, saved[1] );
      // A query with only a document type set returns every stored Employee.
      Query query = new Query();
      query.setDocumentType( "Employee" );
      CollectionDocument employees = datastore.query( query );
      // row 7 updated the stored employee, row 8 became a new one
      assertEquals( 2, employees.getDocumentCount() );
      Map<String, String> names = new HashMap<String, String>();
      for( Document employee : employees ) {
         names.put( employee.stringValue( "PersonalNumber" ), employee.stringValue( "Name" ) );
      }
      assertEquals( "Anna", names.get( "7" ) );
      assertEquals( "Bert", names.get( "8" ) );
   }

}
