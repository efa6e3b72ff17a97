package de.norvovex.importer.absences;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.DefaultParser;
import de.norvovex.importer.ImportDialogSourceType;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Imports absences as the CSV absence import reads them: the personnel number in the first column,
 * begin, end and the number of absent days in the fourth to sixth (dates as dd.MM.yyyy). Each
 * working day of the range (at most that many days) that has planned working time and no working
 * time yet becomes an ABSENT WorkingTime of the employee found by the personnel number.
 */
public class AbsenceImporter extends Importer {

  /**
   * This key is used both by the matcher and by prepareTypes, so the two must stay the same.
   */
  private static final String PERSONAL_NUMBER = "PersonalNumber";

  private ImportDialogSourceType sourceType;

  public AbsenceImporter( Application application, Logger logger, ImportDialogSourceType sourceType ) {
    super( application, logger );
    this.sourceType = sourceType;
  }

  @Override
  protected Parser createParser() {
    return DefaultParser.createDefaultParser( sourceType );
  }

  @Override
  protected Matcher createMatcher() {
    return new Matcher( this ) {
      @Override
      public void matchRow( int index, Map<String, Value> row ) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        // The column is taken by position, not by name, so the header text doesn't matter.
        keys.put( PERSONAL_NUMBER, column( row, 0 ) );
        add( index, PERSONAL_NUMBER, getDocument( "Employee", keys ), keys );
      }
    };
  }

  @Override
  protected Converter createConverter() {
    return new Converter( this ) {
      /** The working times created in this import, by employee and day. */
      private Set<String> booked = new HashSet<String>();

      @Override
      protected CollectionDocument createDocuments( Map<String, Value> row, List<Document> matches,
          Set<SimpleCompoundComparable> missing, Document view ) {
        CollectionDocument created = new CollectionDocument( application );
        DateTime start = date( column( row, 3 ) );
        DateTime end = date( column( row, 4 ) );
        Value daysValue = column( row, 5 );
        // A comma counts as the decimal point and the fraction is dropped: "2,5" gives 2 days.
        int days = J.isNull( daysValue ) ? 0 : (int) Double.parseDouble( daysValue.stringValue().trim().replace( ',', '.' ) );
        // rows of unknown employees (missing ones are not created), without dates or days are left out
        if( matches.isEmpty() || start == null || end == null || days <= 0 ) {
          logger.error( "No absence imported from " + row );
          return created;
        }
        // When begin is after end the dates are swapped, so the row still gives a range.
        if( start.compare( end ) > 0 ) {
          DateTime temp = start;
          start = end;
          end = temp;
        }
        // Only the first matching employee gets absences.
        Document employeeDoc = matches.get( 0 );
        try {
          Employee empUtil = new Employee( employeeDoc );
          double hourlyTime = empUtil.getCalendar().getWorkingHoursDay();
          EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
          SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
          Query wtQuery = Query.create( false, "WorkingTime" );
          wtQuery.add( Query.exp( "Date", ">=", new Value( start ) ) );
          wtQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
          wtQuery.add( Query.exp( "Employee", "=", new Value( employeeDoc.createDocumentLink() ) ) );
          // Days on which the employee already has any working time are skipped.
          Set<DateTime> collisions = new HashSet<DateTime>();
          for( Document wtDoc : application.performQuery( wtQuery ) ) {
            collisions.add( wtDoc.dateValue( "Date" ) );
          }
          // The index counts absences created, not days walked. Days without planned time, or
          // already booked, don't use up the count. With 3 days and the second day booked, the
          // first, third and fourth days are created.
          int index = 0;
          DateTime rangeDate = new DateTime( start );
          while( rangeDate.compare( end ) <= 0 && index < days ) {
            // The booked set lives as long as this converter, so overlapping rows for one employee
            // don't book the same day twice.
            String key = employeeDoc.createDocumentLink() + "/" + rangeDate.getDateString();
            double estimatedTime = empUtil.getEstimatedWorkingTime( rangeDate, contractsCache, projectsCache );
            // booked.add comes last, so a day is marked only when a working time is really created
            // for it.
            if( estimatedTime > 0 && !collisions.contains( rangeDate ) && booked.add( key ) ) {
              Document workingTime = application.create( "WorkingTime" );
              workingTime.setValue( "Employee", employeeDoc.createDocumentLink() );
              // rangeDate itself is moved on by add below, so it is not stored directly.
              workingTime.setValue( "Date", new DateTime( rangeDate ) );
              workingTime.setValue( "Duration", estimatedTime );
              workingTime.setValue( "Presence", WorkingTimeType.ABSENT.toString() );
              // Mode is 2 when the planned time reaches the full daily hours, else 1. With 8 daily
              // hours, 8 gives 2 and 4 gives 1.
              workingTime.setValue( "Mode", estimatedTime >= hourlyTime ? 2 : 1 );
              workingTime.setValue( "Note", "CSV Import" );
              created.addDocument( workingTime );
              index++;
            }
            rangeDate.add( java.util.Calendar.DATE, 1 );
          }
        } catch( DatastoreException ex ) {
          application.log( ex );
        }
        return created;
      }
    };
  }

  @Override
  protected Validator createValidator() {
    return new Validator();
  }

  /**
   * Employees are only looked up by the personnel number.
   */
  @Override
  protected Map<String[], String> prepareTypes() {
    Map<String[], String> types = new HashMap<String[], String>();
    types.put( new String[] { PERSONAL_NUMBER }, "Employee" );
    return types;
  }

  @Override
  protected void initMappings() {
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

  /** The value of the row's column at the position (columns in file order), or null. */
  private static Value column( Map<String, Value> row, int position ) {
    // This relies on the row map giving its values in column order.
    List<Value> values = new ArrayList<Value>( row.values() );
    return position < values.size() ? values.get( position ) : null;
  }

  /** A date value as it is, a text as dd.MM.yyyy; null when empty or not a date. */
  private static DateTime date( Value value ) {
    if( J.isNull( value ) ) {
      return null;
    }
    if( value.getType() != Value.TYPE_STRING ) {
      // A value that is not text is taken as a date as it is.
      return value.dateValue();
    }
    SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
    // Not lenient, so a day or month out of range gives null instead of rolling into the next
    // month.
    format.setLenient( false );
    try {
      return new DateTime( format.parse( value.stringValue().trim() ) );
    } catch( ParseException e ) {
      return null;
    }
  }

}
