/*
 * Sets the TimeApprover field of employees from semicolon-separated rows, matching both people by
 * personnel number. For each row the matcher registers two Employee lookups, one per column, and
 * prepareTypes declares both columns as Employee keys. The converter then picks the employee and
 * the approver out of the matched documents by comparing their PersonalNumber with the two row
 * values. A row with either person absent is logged and returns an empty collection; the missing
 * set is never used, so nothing is created.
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
 * Imports who approves the times of each employee from a table separated by ";" whose first line
 * names the columns PersonalNumber and ApproverPersonalNumber. Both employees are found by their
 * personnel number; the employee gets a link to the approver in TimeApprover. No employee is
 * created; rows naming an unknown one change nothing.
 */
public class StaffTimeApproverImporter extends Importer {

  public StaffTimeApproverImporter( Application application, Logger logger ) {
    super( application, logger );
  }

  @Override
  protected Parser createParser() {
    return new DefaultParser( new CsvReader( 0, ';' ) );
  }

  @Override
  protected Matcher createMatcher() {
    return new Matcher( this ) {
      @Override
      public void matchRow( int index, Map<String, Value> row ) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        keys.put( "PersonalNumber", row.get( "PersonalNumber" ) );
        // The column name passed to add ("PersonalNumber" here, "ApproverPersonalNumber" below)
        // tells the two lookups of one row apart, although both search the same Employee field.
        add( index, "PersonalNumber", getDocument( "Employee", keys ), keys );
        Map<String, Value> approverKeys = new LinkedHashMap<String, Value>();
        approverKeys.put( "PersonalNumber", row.get( "ApproverPersonalNumber" ) );
        // The approver is found through the employee field PersonalNumber, filled with the value
        // of the ApproverPersonalNumber column.
        add( index, "ApproverPersonalNumber", getDocument( "Employee", approverKeys ), approverKeys );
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
        Document approver = null;
        // Every match is tested against both numbers, so a row naming the same number in both
        // columns makes one document both employee and approver, and the employee then links to
        // itself.
        for( Document document : matches ) {
          if( J.equal( document.stringValue( "PersonalNumber" ), string( row.get( "PersonalNumber" ) ) ) ) {
            employee = document;
          }
          if( J.equal( document.stringValue( "PersonalNumber" ), string( row.get( "ApproverPersonalNumber" ) ) ) ) {
            approver = document;
          }
        }
        // An empty collection means the row changes nothing.
        if( employee == null || approver == null ) {
          logger.error( "No employee or approver found for " + row );
          return documents;
        }
        // Only the employee is returned for saving; the approver is only referenced by the new
        // value.
        employee.setValue( "TimeApprover", new Value( approver ) );
        documents.addDocument( employee );
        return documents;
      }
    };
  }

  private static String string( Value value ) {
    // Turns a value that J.isNull reports as null into a null string instead of calling
    // stringValue on it.
    return J.isNull( value ) ? null : value.stringValue();
  }

  @Override
  protected Validator createValidator() {
    return new Validator();
  }

  @Override
  protected Map<String[], String> prepareTypes() {
    Map<String[], String> types = new HashMap<String[], String>();
    types.put( new String[] { "PersonalNumber" }, "Employee" );
    types.put( new String[] { "ApproverPersonalNumber" }, "Employee" );
    return types;
  }

  @Override
  protected void initMappings() {
  }

  @Override
  protected boolean onInvalid( Document document ) {
    // Returns false for every invalid document and does not log it here.
    return false;
  }

  @Override
  protected void onSave( Document document ) {
  }

  @Override
  protected void onImport() {
  }

}
