/*
 * Imports employees from a ';' separated table whose first line names the columns. Each row is
 * matched to an Employee by PersonalNumber and, when it has a Unit value, to a Unit by that value.
 * The converter picks the employee and the unit out of the matches, or creates the employee when
 * it is missing. It then fills the employee from the columns in cols and links the unit. The cols
 * field drives both the field mapping and, in LOGAImporter, the column names of a headerless file.
 */
package de.norvovex.importer.staff;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.DefaultParser;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.importer.reader.CsvReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports the staff (employees) from a table separated by ";" whose first line names the columns
 * PersonalNumber, Name, FirstName, Email, Login and Unit. Employees are found by their personnel
 * number, updated from the row and created where missing; the unit is looked up by its name and
 * linked, a unit not found is left out.
 */
public class StaffImporter extends Importer {

  /**
   * Columns copied one to one into Employee fields; Unit is left out because it is set only
   * through the unit lookup.
   */
  protected String[] cols = new String[] { "PersonalNumber", "Name", "FirstName", "Email", "Login" };

  public StaffImporter( Application application, Logger logger ) {
    super( application, logger );
  }

  @Override
  protected Parser createParser() {
    // Column names come from the file's first line, because no names are set here.
    return new DefaultParser( new CsvReader( 0, ';' ) );
  }

  @Override
  protected Matcher createMatcher() {
    return new Matcher( this ) {
      @Override
      public void matchRow( int index, Map<String, Value> row ) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        keys.put( "PersonalNumber", row.get( "PersonalNumber" ) );
        add( index, "PersonalNumber", getDocument( "Employee", keys ), keys );
        // The unit is looked up only when the row has a Unit value; a unit that is not found adds
        // no match.
        if( !J.isNull( row.get( "Unit" ) ) ) {
          Map<String, Value> unitKeys = new LinkedHashMap<String, Value>();
          unitKeys.put( "Unit", row.get( "Unit" ) );
          Document unit = getDocument( "Unit", unitKeys );
          if( unit != null ) {
            addMatch( index, "Unit", unit );
          }
        }
      }
    };
  }

  @Override
  protected Converter createConverter() {
    return new Converter( this ) {
      @Override
      protected CollectionDocument createDocuments( Map<String, Value> row, List<Document> matches,
          Set<SimpleCompoundComparable> missing, Document view ) {
        CollectionDocument documents = new CollectionDocument( application );
        Document employee = null;
        Document unit = null;
        // Matches are sorted by document type; if several share a type, the last one wins.
        for( Document document : matches ) {
          if( J.equal( document.getType(), "Employee" ) ) {
            employee = document;
          } else if( J.equal( document.getType(), "Unit" ) ) {
            unit = document;
          }
        }
        // Only a created document of type Employee is used; other created documents and null
        // results are dropped.
        for( SimpleCompoundComparable identifier : missing ) {
          Document document = createDocument( identifier );
          if( document != null && J.equal( document.getType(), "Employee" ) ) {
            employee = document;
          }
        }
        // A row without an employee yields an empty collection.
        if( employee != null ) {
          fillDocument( employee, row, importer.getMapping( "Employee" ) );
          if( unit != null ) {
            // The unit is written only when one was found, so an existing employee keeps its unit
            // when the lookup fails.
            employee.setValue( "Unit", new Value( unit ) );
          }
          documents.addDocument( employee );
        }
        return documents;
      }
    };
  }

  @Override
  protected Validator createValidator() {
    return new Validator();
  }

  @Override
  protected Map<String[], String> prepareTypes() {
    Map<String[], String> types = new HashMap<String[], String>();
    types.put( new String[] { "PersonalNumber" }, "Employee" );
    // Unit documents are keyed by their own Unit field, matching the lookup in the matcher.
    types.put( new String[] { "Unit" }, "Unit" );
    return types;
  }

  /**
   * Each column goes to the employee field of the same name.
   */
  @Override
  protected void initMappings() {
    Map<String, String> map = new HashMap<String, String>();
    // Identity mapping: column "Email" goes to field "Email", and so on for each entry of cols.
    for( String col : cols ) {
      map.put( col, col );
    }
    mappings.put( "Employee", map );
  }

  @Override
  protected boolean onInvalid( Document document ) {
    return false;
  }

  @Override
  protected void onSave( Document document ) {
  }

  @Override
  protected void onImport() {
  }

}
