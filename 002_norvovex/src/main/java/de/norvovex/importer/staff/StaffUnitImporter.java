package de.norvovex.importer.staff;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.base.Log4JLog;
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
 * Imports the organisational units of the staff from a table separated by ";" whose first line
 * names the columns Unit, Description, ParentUnit and UnitManagers (the managers' personnel numbers,
 * separated by ","). Units are found by their name, updated and created where missing, and linked to
 * their parent unit (stored or named in an earlier row) and their managers; a unit the store refuses
 * (a new one without a manager) is written to the log with the reason.
 */
public class StaffUnitImporter extends Importer {

  /**
   * Copied one-for-one into the Unit fields. ParentUnit and UnitManagers are left out because
   * createDocuments turns them into links.
   */
  protected String[] cols = new String[] { "Unit", "Description" };

  /** The units of this import by name, so a later row can name an earlier one as parent. */
  private Map<String, Document> units = new HashMap<String, Document>();

  public StaffUnitImporter( Application application, Logger logger ) {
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
        keys.put( "Unit", row.get( "Unit" ) );
        add( index, "Unit", getDocument( "Unit", keys ), keys );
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
        Document unit = matches.isEmpty() ? null : matches.get( 0 );
        // A created unit takes the place of any match.
        for( SimpleCompoundComparable identifier : missing ) {
          unit = createDocument( identifier );
        }
        // Neither found nor created: the row yields nothing.
        if( unit == null ) {
          return documents;
        }
        fillDocument( unit, row, importer.getMapping( "Unit" ) );
        // Registered by its name after filling and before its parent is linked, so later rows can
        // name it as parent. A unit naming itself as parent links to itself.
        units.put( unit.stringValue( "Unit" ), unit );
        Value managerNumbers = row.get( "UnitManagers" );
        if( !J.isNull( managerNumbers ) ) {
          ValueList managers = new ValueList();
          // Split on ',' and trimmed, e.g. " 17, 42" gives 17 and 42. An unknown or empty number
          // is logged and left out.
          for( String number : managerNumbers.stringValue().split( "," ) ) {
            Query query = Query.create( false, "Employee" );
            query.add( Query.exp( "PersonalNumber", "=", new Value( number.trim() ) ) );
            CollectionDocument found = application.performQuery( query );
            // Only the first employee with that number is linked.
            if( found.getDocumentCount() > 0 ) {
              managers.add( new Value( found.getDocument( 0 ).createDocumentLink() ) );
            } else {
              logger.error( "Manager " + number.trim() + " of " + unit.stringValue( "Unit" ) + " not found" );
            }
          }
          // This replaces the stored managers, even with an empty list when no number is found.
          unit.setValue( "UnitManagers", managers );
        }
        Value parentName = row.get( "ParentUnit" );
        // An empty ParentUnit leaves the stored parent as it is.
        if( !J.isNull( parentName ) ) {
          linkParent( unit, parentName );
        }
        documents.addDocument( unit );
        return documents;
      }
    };
  }

  /** Links the unit to the named unit of this import, else to the stored one; logs when there is none. */
  private void linkParent( Document unit, Value parentName ) {
    // Units of this import come first, so an earlier row wins over a stored unit of the same name.
    // A parent named only in a later row is found only if it is already stored.
    Document parent = units.get( parentName.stringValue() );
    if( parent == null ) {
      Query query = Query.create( false, "Unit" );
      query.add( Query.exp( "Unit", "=", parentName ) );
      CollectionDocument found = application.performQuery( query );
      parent = found.getDocumentCount() > 0 ? found.getDocument( 0 ) : null;
    }
    if( parent != null ) {
      unit.setValue( "ParentUnit", new Value( parent ) );
    } else {
      // The unit keeps whatever parent it had.
      getLogger().error( "Parent unit " + parentName.stringValue() + " of " + unit.stringValue( "Unit" ) + " not found" );
    }
  }

  @Override
  protected Validator createValidator() {
    return new Validator();
  }

  @Override
  protected Map<String[], String> prepareTypes() {
    Map<String[], String> types = new HashMap<String[], String>();
    // Only Unit is matched. Parents and managers are found by query, not by the matcher.
    types.put( new String[] { "Unit" }, "Unit" );
    return types;
  }

  /**
   * Each column goes to the unit field of the same name.
   */
  @Override
  protected void initMappings() {
    Map<String, String> map = new HashMap<String, String>();
    for( String col : cols ) {
      map.put( col, col );
    }
    mappings.put( "Unit", map );
  }

  @Override
  protected boolean onInvalid( Document document ) {
    // Writes to the import logger why the store refused the unit.
    document.getValidity().log( new Log4JLog( new SimpleLocalTime(), getLogger(), application ), document );
    // the refused unit is no unit of this import: the units below it take their parent anew
    units.remove( document.stringValue( "Unit" ) );
    for( Document unit : units.values() ) {
      // Only units whose parent link equals the refused unit's own link.
      if( document.createDocumentLink().equals( unit.documentLinkValue( "ParentUnit" ) ) ) {
        // as with a parent that is not found, a stored unit keeps its stored parent
        Query query = Query.create( false, "Unit" );
        query.add( Query.exp( "Unit", "=", unit.getValue( "Unit" ) ) );
        CollectionDocument stored = application.performQuery( query );
        unit.setValue( "ParentUnit", stored.getDocumentCount() > 0
            ? stored.getDocument( 0 ).getValue( "ParentUnit" ) : new Value( Value.TYPE_DOCUMENT_LINK ) );
        // The refused name is now looked up in the store only. A stored unit whose update was
        // refused stays the parent. A new one is not found, so the reset parent stays, with a log
        // entry.
        linkParent( unit, document.getValue( "Unit" ) );
      }
    }
    return false;
  }

  @Override
  protected void onSave( Document document ) {
  }

  @Override
  protected void onImport() {
  }

}
