/*
 * Builds a report of employees whose rest between working days is under 11 hours, or who took a
 * single break within a day longer than a configured maximum but under 11 hours. The report is
 * built from time-tracking records. evaluate resolves the requested units, employees and date
 * range, has fillReportDocuments turn the matching time bits into one row document per finding,
 * and passes the rows to the report engine to produce output files. The rows use a session
 * template that the constructor registers through createSessionTemplates, so that template must
 * exist before the first row is created.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ReportMandatoryRest extends AbstractReportBasedChart {

  /**
   * Document type name used for the session template, the report definition lookup and every row
   * created by fillReportDocuments.
   */
  private String chartDocumentType = "ReportMandatoryRest";

  // minimum rest time in hours
  private final static double DIFF = 11.0;
  /**
   * Threshold in hours that a gap inside one day must exceed to count as a break row; stays 6.0
   * unless the default document carries MaxBreakTime.
   */
  private double maxBreakTime = 6.0;

  /**
   * Neither registers the session template nor reads MaxBreakTime, so maxBreakTime keeps its 6.0
   * default here.
   */
  public ReportMandatoryRest() {
  }


  public ReportMandatoryRest( Application application ) {
    super( application, "ReportMandatoryRest" );
    // Registers the row template before anything else in this class calls application.create with
    // chartDocumentType.
    createSessionTemplates( application );
    if( projectile.getProjectileDefault().getDocument().hasValue( "MaxBreakTime" ) )
      maxBreakTime = projectile.getProjectileDefault().getDocument().doubleValue( "MaxBreakTime" );

  }


  /**
   * Returns true whenever row data was found, even if report generation then fails; in that case
   * the failure is reported through result instead. Returns false only when no rows were produced.
   */
  public boolean evaluate( Document chartRequest, ChartResult result ) {
    DateTime begin = null;
    DateTime end = null;
    // Start and End are optional; a null bound leaves that side of the date filter open in
    // fillReportDocuments.
    if( !chartRequest.getValue( "Start" ).isNull() ) begin = chartRequest.dateValue( "Start" );
    if( !chartRequest.getValue( "End" ).isNull() ) end = chartRequest.dateValue( "End" );

    CollectionDocument units = CostCenterChart.getUnits( application, chartRequest );
    CollectionDocument employees = CostCenterChart.getEmployees( application, chartRequest, units, true );
    final CollectionDocument reportData = fillReportDocuments( employees, begin, end );

    final ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, chartRequest );

    int dc = reportData.getDocumentCount();

    if( dc > 0 ) {

      // The template is taken from the first row, since all rows are created from the same
      // document type; createChartTemplate is the fallback when that row has none.
      Document document = reportData.getDocument( 0 );
      DocumentTemplate documentTemplate = document.getTemplate();
      if( documentTemplate == null ) documentTemplate = createChartTemplate( document );

      reportDefinition.setTemplate( documentTemplate );


      Report report = null;
      OutputFormat format = OutputFormat.DEFAULT;

      try {
        // An explicit CHART display is mapped back to DEFAULT, and an unknown format name throws
        // ClassNotFoundException, which also falls back to DEFAULT.
        if( !chartRequest.getValue( "Display" ).isNull() ) {
          format = OutputFormat.forName( chartRequest.stringValue( "Display" ) );
          if( format == OutputFormat.CHART ) {
            format = OutputFormat.DEFAULT;
          }
        }
      } catch( ClassNotFoundException ex ) {
        application.log( ex );
        format = OutputFormat.DEFAULT;
      }

      String outputDirectory;
      String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
      // Only the first returned downloadable directory is used as the output location.
      outputDirectory = fileNames[ 0 ];


      String urlBase = null;
      if( application instanceof ServletApplication ) {
        urlBase = ( ( ServletApplication ) application ).getServletURL();
      } else {
        urlBase = "" + application.getSystemProperty( "ApplicationURL" );
      }

      try {

        report = Report.createReport( reportDefinition, reportData, format, urlBase, chartRequest );

        // The footer is rebuilt so the chart's default parameter description comes first, followed
        // by the output of any footer already defined in the report definition.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

        Block footer = report.getReportFooter();
        if( footer != null ) {
          footer.evaluate( null ).flush( parameterInfo );
        }

        report.setReportFooter( parameterInfo );

        result.addFiles( report.generate( outputDirectory ) );

      } catch( ParseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch( ApplicationException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch( IOException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch( BaseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }

      return true;
    } else {
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
    }
    return false;
  }


  /**
   * Rows come out ordered by employee key and then by day, because they are emitted while
   * iterating a sorted map. One day can yield both a rest-time row and a break row.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument employees, DateTime begin, DateTime end ) {

    CollectionDocument collectionDocument = new CollectionDocument( application );


    CollectionDocument jobs = null;

    // With a null employee collection, no job restriction is built and the time-bit query runs
    // over all employees.
    if( employees != null ) {
      Query query_JOB = Query.create( false, "Job" );
      Vector employeeVector = new Vector();
      for( int i = 0; i < employees.getDocumentCount(); i++ ) {
        employeeVector.addElement( employees.getDocumentLink( i ) );
      }

      jobs = projectile.bulkLoad( query_JOB, projectile.getQueryPackages( "Employee", "=", employeeVector ) );
    }


    Query query_TIME_BIT = Query.create( false, DocumentType.TIME_BIT );

    if( begin != null ) {
      query_TIME_BIT.add( "Date", ">=", new Value( begin ) );
    }

    if( end != null ) {
      query_TIME_BIT.add( "Date", "<=", new Value( end ) );
    }

    // Only entries with positive booked time and both Start and End set are considered. The Job
    // and Occupation joins below drop entries whose occupation is marked as travel.
    query_TIME_BIT.add( "Time", ">", new Value( 0.0 ) );
    query_TIME_BIT.add( "Start", "!=", new Value( Value.TYPE_STRING ) );
    query_TIME_BIT.add( "End", "!=", new Value( Value.TYPE_STRING ) );

    query_TIME_BIT.add( DocumentType.TIME_BIT + ".Job", "->", "Job" );
    query_TIME_BIT.add( "Job.Occupation", "->", "Occupation" );
    query_TIME_BIT.add( "Occupation.TravelOccupation", "=", new Value( false ) );

    // Sorting by date, then start, gives TimeTracking its records in chronological order.
    query_TIME_BIT.sort( "Date", true );
    query_TIME_BIT.sort( "Start", true );

    query_TIME_BIT.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
    query_TIME_BIT.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
    query_TIME_BIT.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Start" ) );
    query_TIME_BIT.setSpecialProperty( "SQL_FieldRequired_4", new Value( "End" ) );


    CollectionDocument tts = new CollectionDocument( application );


    if( jobs != null ) {
      Vector jobVector = new Vector();
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        jobVector.addElement( jobs.getDocumentLink( i ) );
      }

      tts = projectile.bulkLoad( query_TIME_BIT, projectile.getQueryPackages( "Job", "=", jobVector ) );
    } else {
      // Unrestricted fallback used when no employee collection was supplied.
      tts = application.performQuery( query_TIME_BIT );
    }


    Map jobCache = new HashMap();

    Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

    SortedMap<SimpleCompoundComparable, TimePeriod> periodsMap = new TreeMap();

    // Each tracking's employee is resolved from its first time bit; jobCache avoids reloading the
    // same job for every tracking.
    for( TimeTracking ttUtil : timeTrackingUtils ) {

      int periodCount = ttUtil.getPeriodCount();

      Document ttDoc = ttUtil.getTimeBit( 0 );

      Document employee = TimeTracking.getEmployee( ttDoc, jobCache );
      Document job = ttUtil.getJob();

      if( employee != null && job != null ) {

        String employeeKey = employee.stringValue( "Employee" );

        for( int periodIndex = 0; periodIndex < periodCount; periodIndex++ ) {

          TimePeriod timePeriod = ttUtil.getPeriod( periodIndex );

          DateTime periodStart = timePeriod.getStart();
          if( periodStart != null ) {
            // The key orders periods by employee and then start time. Two periods of one employee
            // with the same start collapse into one, and the later put wins.
            SimpleCompoundComparable sck = new SimpleCompoundComparable( employeeKey, periodStart );
            periodsMap.put( sck, timePeriod );
          }
        }
      }
    }


    SortedMap<SimpleCompoundComparable, DateTime> lastLeaveTime = new TreeMap();
    SortedMap<SimpleCompoundComparable, DateTime> firstComeTime = new TreeMap();
    SortedMap<SimpleCompoundComparable, DateTime> periodEndTime = new TreeMap();

    SortedMap<SimpleCompoundComparable, TimePeriod> breakPeriods = new TreeMap();

    // Walks periods in employee-then-start order, so per employee-day the first period seen is the
    // earliest and the last one seen is the latest.
    for( SimpleCompoundComparable scc : periodsMap.keySet() ) {
      String employeeKey = ( String ) scc.get( 0 );

      TimePeriod timePeriod = periodsMap.get( scc );
      DateTime periodStart = timePeriod.getStart();
      DateTime periodEnd = timePeriod.getEnd();

      // Day key for grouping. periodStart is never null here, because only periods with a start
      // were put into periodsMap.
      DateTime date = new DateTime( periodStart );
      date.setMidnight( false );

      if( periodStart == null || periodEnd == null ) continue;


      SimpleCompoundComparable sck =
        new SimpleCompoundComparable( employeeKey, date );

      // Overwritten on every period, so it ends up holding the end of the day's last period;
      // firstComeTime keeps only the first start.
      lastLeaveTime.put( sck, periodEnd );

      if( !firstComeTime.containsKey( sck ) ) {
        firstComeTime.put( sck, periodStart );
      }


      // gap between the previous period of the same day and this one
      if( periodEndTime.containsKey( sck ) ) {

        DateTime lastTimeBitEnd = periodEndTime.get( sck );

        // Example: periods 08:00–12:00 and 19:30–22:00 give a 7.5 h gap; with maxBreakTime 6.0,
        // 7.5 > 6.0 and 7.5 < 11, so it is stored. A later qualifying gap on the same day replaces
        // it.
        TimePeriod breakPeriod = new TimePeriod( lastTimeBitEnd, periodStart );

        double breakDuration = Value.round( breakPeriod.getHours(), 1 );

        if( breakDuration > maxBreakTime && breakDuration < DIFF ) {
          breakPeriods.put( sck, breakPeriod );
        }
      }
      // Remembered so the next period of the same day can measure its gap from this end.
      periodEndTime.put( sck, periodEnd );
    }


    Map<String, Value> unitCache = new HashMap();


    // For each worked day, the rest is measured from the last leave of the previous calendar day.
    // A day with no recorded work the day before, such as a Monday after a free weekend, yields no
    // rest row.
    for( SimpleCompoundComparable scc : firstComeTime.keySet() ) {


      String employeeKey = ( String ) scc.get( 0 );

      DateTime date = ( DateTime ) scc.get( 1 );

      DateTime dateBefore = new DateTime( date );
      dateBefore.add( Calendar.DAY_OF_MONTH, -1 );

      SimpleCompoundComparable scc2 = new SimpleCompoundComparable( employeeKey, dateBefore );


      if( lastLeaveTime.containsKey( scc2 ) ) {

        DateTime lastLeave = lastLeaveTime.get( scc2 );
        DateTime firstCome = firstComeTime.get( scc );

        if( lastLeave != null && firstCome != null ) {

          TimePeriod period = new TimePeriod( lastLeave, firstCome );
          // Example: leave 22:00, come 07:00 the next day gives 9.0 h; 9.0 > 0 and 9.0 < 11, so a
          // row with RestTime 9.0 is written. A non-positive difference, from overlapping times,
          // is ignored.
          double diff = Value.round( period.getHours(), 4 );

          if( diff > 0 && diff < DIFF ) {

            Document employee = null;
            try {
              DocumentLink el = new DocumentLink( "Default", "Employee", new Value( employeeKey ) );
              // The employee is loaded with access checks disabled. If loading fails, the error is
              // logged and the row is skipped.
              el.setAccessControl( false );
              employee = application.getDocument( el );
            } catch( Exception ex ) {
              application.log( ex );
            }

            if( employee != null ) {

              Value unit = new Value( Value.TYPE_DOCUMENT_LINK );

              // The unit is the employee's first Unit entry, or an empty link value when there is
              // none. It is cached per employee key, including the empty case, so the unit
              // collection is read once per employee.
              if( unitCache.containsKey( employeeKey ) ) {
                unit = unitCache.get( employeeKey );
              } else {
                ValueList units = employee.collectionValue( "Unit" );
                if( units.size() > 0 ) {
                  unit = units.get( 0 );
                }
                unitCache.put( employeeKey, unit );
              }

              Document line = application.create( chartDocumentType );
              line.setValue( "Employee", employee.createDocumentLink() );
              line.setValue( "Unit", unit );
              line.setValue( "DateLeave", lastLeave );
              line.setValue( "DateCome", firstCome );
              line.setValue( "RestTime", diff );

              collectionDocument.addDocument( line );
            }

          } // diff > 0
        }
      }

      // The break row reuses the same layout: DateLeave and DateCome are the break bounds.
      // RestTime here is the unrounded break length, unlike the 4-decimal value used for rest
      // rows.
      if( breakPeriods.containsKey( scc ) ) {

        Document employee = null;
        try {
          DocumentLink el = new DocumentLink( "Default", "Employee", new Value( employeeKey ) );
          el.setAccessControl( false );
          employee = application.getDocument( el );
        } catch( Exception ex ) {
          application.log( ex );
        }

        if( employee != null ) {

          Value unit = new Value( Value.TYPE_DOCUMENT_LINK );

          if( unitCache.containsKey( employeeKey ) ) {
            unit = unitCache.get( employeeKey );
          } else {
            ValueList units = employee.collectionValue( "Unit" );
            if( units.size() > 0 ) {
              unit = units.get( 0 );
            }
            unitCache.put( employeeKey, unit );
          }

          TimePeriod breakPeriod = breakPeriods.get( scc );

          Document line = application.create( chartDocumentType );
          line.setValue( "Employee", employee.createDocumentLink() );
          line.setValue( "Unit", unit );
          line.setValue( "DateLeave", breakPeriod.getStart() );
          line.setValue( "DateCome", breakPeriod.getEnd() );
          line.setValue( "RestTime", breakPeriod.getHours() );

          collectionDocument.addDocument( line );
        }
      }
    }


    return collectionDocument;
  }


  public void registerChart() {
    // Makes this class available under the EmployeeChart category with the given chart name.
    ChartRegistry.registerChart( "EmployeeChart", "PerformReportMandatoryRest", this.getClass() );
  }


  public byte getType() {
    return 2;
  }


  /**
   * Offers the session template registered by createSessionTemplates as the single sample for
   * report design.
   */
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
    samples[ 0 ] = application.getTemplate( chartDocumentType );
    return samples;
  }


  public boolean isDesigneableReport() {
    return true;
  }


  /**
   * Defines the five row fields (employee link, unit link, leave time, come time and a
   * duration-typed rest value) and registers them as a session template under chartDocumentType. A
   * DuplicateValueException while building the template is only logged.
   */
  public void createSessionTemplates( Application application ) {

    try {

      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
      dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
      dh.put( "FieldName=DateLeave IsKey=0 Type=DATETIME Descriptive=0" );
      dh.put( "FieldName=DateCome IsKey=0 Type=DATETIME Descriptive=0" );
      dh.put( "FieldName=RestTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

      Document template = dh.getDocument( application );
      Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
    } catch( DuplicateValueException ex ) {
      application.log( ex );
    }
  }


  public void createGlobalTemplates() {
  }

}
