/*
 * Builds one worksheet per employee that shows, for each day from Start to End, the employee's
 * recorded working-time entries with estimated hours, worked hours and their difference, followed
 * by summed overtime and flexible time. getSourceDataSorted loads the non-preliminary WorkingTime
 * documents and groups them by employee link and then by date string. evaluate(Document,
 * ChartResult) sorts the employees and hands each one to the per-employee evaluate, which writes
 * the absence totals and then calls the per-day evaluate once for each date. The shared fields
 * allStart and allEnd are set by the top-level evaluate before either helper reads them. format
 * later prints the worksheets in sorted order, and setPerformingSource switches the employee
 * access checks off.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart registered under the key "PerformAventisAbwesenheitsuebersicht", which writes its data
 * into the inherited spreadSheet and renders it through format.
 */
public class EmployeeChart_Aventis_Anwesenheitsuebersicht
  extends AbstractProjectileChart
{
  /**
   * When true, an employee is skipped unless their document access is at least 2, and the queries
   * and unit links get access control set to false; only setPerformingSource("TimeTracker") clears
   * it.
   */
  private boolean requireEmployeeAccess;
  /**
   * Holds Projectile's maximum number of query expressions, read once in the application
   * constructor.
   */
  int maxPackageSize;

  /**
   * Leaves requireEmployeeAccess false and maxPackageSize 0, because neither is assigned here.
   */
  public EmployeeChart_Aventis_Anwesenheitsuebersicht()
  {
  }
  /**
   * @param app
   */
  public EmployeeChart_Aventis_Anwesenheitsuebersicht(Application app)
  {
    // The name passed to the superclass identifies this chart; the Projectile component must
    // already be registered, or the getMaxQueryExpressions call cannot run.
    super( app, "EmployeeChart_Aventis_Anwesenheitsuebersicht" );

    Projectile projectile = application
                              .getComponentOfType( Projectile.class );
    maxPackageSize = projectile.getMaxQueryExpressions();

    requireEmployeeAccess = true;
  }
  /**
   * Some data in this chart may be displayed to other persons of an organization,
   * e.g. the employees Overtime. Set the performing source to "TimeTracker" s.t. 
   * the access control is not used in this chart.
   */
  @Override
  public void setPerformingSource( String performingSource )
  {
    // The comparison is case-sensitive, and any other value, including null, leaves the current
    // setting as it is, so a call can turn the access check off but never back on.
    if( performingSource != null && performingSource.equals( "TimeTracker" )) {
      requireEmployeeAccess = false;
    }
  }
  /**
   * Columns are numbered 0 to 5 in the order added, and the three hour columns share the
   * application's DurationFormat; setFieldValue calls address these columns by the names given
   * here.
   */
  protected void addColumns( String sheet )
  {
    DurationFormat durationFormat 
      =
        application.getComponentOfType( DurationFormat.class );
    
    // Running column index: each addColumn call uses the current value and then increments it.
    int x = 0;
    
    addColumn( sheet, x ++, "Date", new TemplateBasedValueFormat() );
    addColumn( sheet, x ++, "Times", new TemplateBasedValueFormat() );
    addColumn( sheet, x ++, "Presence", new TemplateBasedValueFormat() );
    addColumn( sheet, x ++, "EstimatedWorkingTime[h]", durationFormat );
    addColumn( sheet, x ++, "WorkingTime[h]", durationFormat );
    addColumn( sheet, x ++, "Difference[h]", durationFormat );
  }
  /**
   * Period bounds shared with the per-employee and per-day evaluate methods, so this top-level
   * evaluate must run before them.
   */
  protected DateTime allStart, allEnd;
  /**
   * Always returns true; employees who cannot be read simply produce no worksheet.
   */
  public boolean evaluate( Document parameters, ChartResult result )
  {
    allStart = parameters.dateValue( "Start" );
    allEnd = parameters.dateValue( "End" );

    SpreadSheet s = spreadSheet;
    s.setWorksheetProperty( "BORDER", "1" );

    // The keys are employee DocumentLinks and the values map date strings to Vector arrays whose
    // element 1 holds that day's WorkingTime documents.
    Hashtable sorted = getSourceDataSorted( parameters );
    Enumeration employees = sorted.keys();
    ValueList employeesSorted = new ValueListImpl( application );
    while( employees.hasMoreElements() ) 
    {
      DocumentLink employeeLink 
        = (DocumentLink)employees.nextElement();
      employeesSorted.add( new Value( employeeLink ) );
    }
    // Hashtable key order is arbitrary, so the links are copied into a ValueList and sorted
    // descriptively to get a stable employee order.
    employeesSorted.sort( application.getDescriptiveSorting() );
    
    for( int i = 0; i < employeesSorted.size(); i ++ )
    {
      DocumentLink employeeLink 
        = employeesSorted.get( i ).documentLinkValue();
      Hashtable employeeData
        = (Hashtable)sorted.get( employeeLink );

      // The flag is true for every employee except the last in sorted order.
      evaluate( employeeLink, employeeData, s, 
                i != employeesSorted.size()-1 );
    }
    return true;
  }
  /**
   * Writes one employee's worksheet: a name row, the absence totals by type, then one block of
   * rows per day, and finally total overtime and total flexible time.
   */
  protected void evaluate( DocumentLink employeeLink, Hashtable employeeData,
                           SpreadSheet sheet, boolean addPageBreak )
  {
    // Declared outside the try block so that it is still in scope after the access check.
    Document employee = null;
    try
    {
      employee = application.getDocument( employeeLink );

      // A low access level ends the method quietly, just as an AccessException does; other
      // datastore failures are also reported to the application.
      if( requireEmployeeAccess && employee.getAccess() < 2 ) {
        return;
      }
    }
    catch( AccessException e )
    {
      return;
    }
    catch( DatastoreException e )
    {
      application.handleException( e );
      return;
    }

    Projectile projectile 
      = application.getComponentOfType( Projectile.class ); 
    // The calendar comes from the employee's "Filiale" value, and its daily working hours are
    // passed through to each per-day call.
    Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
    double workingHoursDayBranch = calendar.getWorkingHoursDay();
   
    Employee employeeUtil = new Employee( employee );
    // The display name also serves as the worksheet name; two employees with the same display name
    // would therefore write into the same worksheet.
    String sheetName = employee.getDisplayName( false );
    DateTime currentDate = new DateTime( allStart );

    // The worksheet must be selected before the columns and headers are added, because those calls
    // act on the selected sheet; the rows then start below the sheet's current last row.
    sheet.selectWorksheet( sheetName );
    addColumns( sheetName );
    generateColumnHeaders();
    int row = sheet.getMaxY()+1;

    setFieldValue( "Date", row, employee.getDisplayName( false ) );
    row++;
    
    // A TreeMap keyed by localized caption, so the absence summary comes out sorted alphabetically
    // by caption, with one summed entry per type.
    TreeMap<String, Double> absences = new TreeMap<String, Double>();
    while( currentDate.compare( allEnd ) <= 0 )
    {
      Vector [] dateData = (Vector [])employeeData.get( 
                                currentDate.getDateString() );
      Vector workingTimes = null;
      if( dateData != null ) {
        workingTimes = dateData[ 1 ];
      }

      if( workingTimes != null ) 
      {
        for( int i = 0; i < workingTimes.size(); i ++ )
        {
          Document workingTime = (Document)workingTimes.elementAt( i );
          // Counts only entries that are not present, planned present or "OverTime"; the durations
          // of all other types are summed across the whole period.
          if( !workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT.toString() ) 
              && !workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT_PLANNED.toString() )
              && !workingTime.stringValue( "Presence" ).equals( "OverTime" )  )
          {
            String presenceName = application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) );
            double time = 0.0;
            // Example: two "Holyday" entries of 8.0 and 4.0 on different days give one summary row
            // for that caption with 12.0 hours.
            if( absences.containsKey( presenceName ) ) {
              time = (absences.get( presenceName )).doubleValue();
            }
            time += workingTime.doubleValue( "Duration" );

            absences.put( presenceName, new Double( time ) );
          }
        }
      }

      // next day
      currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 );
    }
    
    // Leaves an empty row between the name row and the absence summary.
    row++;
    Iterator iterator = absences.keySet().iterator();
    while( iterator.hasNext() )
    {
      String absenceName = (String)iterator.next();
      double time = (absences.get( absenceName )).doubleValue();
      
      setFieldValue( "Date", row, absenceName );
      setFieldValue( "Difference[h]", row, time );
      
      row++;
    }

    // A two-space value in the Date column makes a visible separator row before the daily rows.
    setFieldValue( "Date", row, "  " );
    row++;

    // The date is reset because the absence loop has already moved currentDate past End.
    currentDate = new DateTime( allStart );
    double [] sum = new double[ 2 ];
    while( currentDate.compare( allEnd ) <= 0 )
    {
      // calculate workingtime
      double times [] 
        = evaluate( employeeUtil, employeeLink, employeeData, sheet, currentDate, 
                    employeeUtil.getWorkingTimeDay( currentDate ), workingHoursDayBranch, calendar );
      // Element 0 collects each day's overtime duration and element 1 each day's flexible time
      // (difference), as returned by the per-day evaluate.
      sum[ 0 ] += times[ 0 ];
      sum[ 1 ] += times[ 1 ];

      currentDate.add( java.util.Calendar.DAY_OF_YEAR, 1 );
    }
   
    // The per-day calls append their rows directly to the sheet, so the local row counter is out
    // of date and is recomputed from the sheet.
    row = sheet.getMaxY()+1;
    
    // Both totals go into the Difference[h] column, with localized labels in the Date column.
    setFieldValue( "Date", row, application.getCaption( "Chart", "Total Overtime" ) );
    setFieldValue( "Difference[h]", row, sum[ 0 ] );
    row++;
    setFieldValue( "Date", row, application.getCaption( "Chart", "Total FlexibleTime" ) );
    setFieldValue( "Difference[h]", row, sum[ 1 ] );
    row++;

  }
  /**
   * @return double[] time array: [ 0 ] is overtime, [ 1 ] is flexible time
   */
  protected double [] evaluate( Employee employeeUtil, DocumentLink employeeLink, Hashtable employeeData,
                                SpreadSheet sheet, DateTime date, double workingTimeDayEmployee,
                                double workingTimeDayBranch, Calendar calendar )
  {
    // Stays false if the union-contract lookup fails, so in that case the estimate and difference
    // columns are still filled.
    boolean isNoUnionContract = false;
    try
    {
      // Employees without a union contract get no estimated time or difference cells, and their
      // difference is not added to flexible time.
      isNoUnionContract = !employeeUtil.isUnionContract( date );
    }
    catch( DatastoreException ex )
    {
      application.log( ex );
    }
        
    try {
      // The value passed in by the caller from getWorkingTimeDay is used only if this lookup
      // throws.
      workingTimeDayEmployee = employeeUtil.getEstimatedWorkingTime( date ); // overtime will be added in the row where Presence = Overtime
    } catch( DatastoreException ex ) {
      application.handleException( ex );
    }

    Vector workingTimes = null;
    // The day's entries are looked up by getDateString(), so this text must match the "Date"
    // string values used as keys in getSourceDataSorted.
    Vector [] dateData = (Vector [])employeeData.get( date.getDateString() );
    if( dateData != null ) {
      workingTimes = dateData[ 1 ];
    }
    double [] dayTimes = new double[ 2 ];
    dayTimes[ 0 ] = 0.0; // is added to the sum for total overtime
    dayTimes[ 1 ] = 0.0; // is added to the sum for total flexibletime
    
    if( workingTimes == null ) {
      workingTimes = new Vector();
    }

    Document presence = null;
    Document overtime = null;
    // Starts as the negative estimate; each absence duration and each presence period's hours are
    // added to it, giving the hours worked minus the hours expected.
    double difference = workingTimeDayEmployee * -1.0;

    // Rows are appended below whatever the sheet already contains, including rows from earlier
    // days.
    int row = sheet.getMaxY()+1;
    for( int i = 0; i < workingTimes.size(); i ++ )
    {
      Document workingTime = (Document)workingTimes.elementAt( i );
      // Only one presence entry and one overtime entry are kept per day; if several occur, the
      // last one in query order wins.
      if( workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT.toString() )
          || workingTime.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) 
      {
        presence = workingTime;
      }
      else if( workingTime.stringValue( "Presence" ).equals( "OverTime" ) ) 
      {
        overtime = workingTime;
      }
      else
      {
        // Spare-time compensation is listed but its duration is not credited, so it does not
        // reduce the day's deficit.
        if( workingTime.stringValue( "Presence" ).equals( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() )) 
        {
          setFieldValue( "Date", row, date.getDateString() );   
          setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );   
          setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );  
          row++;
        }
        else
        {
          setFieldValue( "Date", row, date.getDateString() );   
          setFieldValue( "Times", row, workingTime.stringValue( "Times" ) );   
          // Holiday with Mode "1" is shown as half vacation
          if( workingTime.stringValue( "Presence" ).equals("Holyday")) 
          {
            // The Mode check guards against a null value before the string comparison, and only a
            // Mode of exactly "1" is shown as a half vacation.
            if( !workingTime.getValue( "Mode" ).isNull() && workingTime.stringValue( "Mode" ).equals( "1" ) ) 
            {
              setFieldValue( "Presence", row, application.getCaption( "Value.Presence", WorkingTimeType.HALF_VACATION.toString() ) );  
            }
            else 
            {
              setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );  
            }
          }
          else 
          {
            setFieldValue( "Presence", row, application.getCaption( "Value.Presence", workingTime.stringValue( "Presence" ) ) );  
          }
          
          // Example: an estimate of 8.0 and a 4.0-hour absence move the difference from -8.0 to
          // -4.0.
          difference += workingTime.doubleValue( "Duration" );  
          row++;
        }
      }
    }
    // treat a deficit of less than about one minute as zero
    if( difference < 0.0 && difference > -0.0166 ) {
      // The threshold is 0.0166 hours, just under 1/60 hour, so small rounding gaps from period
      // arithmetic do not show as a deficit.
      difference = 0.0;
    }


    // Each presence period gets its own row, and its hours are added to the difference. For
    // example, 08:00–12:00 and 12:30–16:30 against an estimate of 8.0 give a difference of 0.0 and
    // 8.0 worked hours.
    if( presence != null )
    {
      WorkingTime presenceUtil = new WorkingTime( presence );
      for( int i = 0; i < presenceUtil.getPeriodCount(); i ++ )
      {
        TimePeriod period = presenceUtil.getDependentPeriod( i );

        setFieldValue( "Date", row, date.getDateString() );   
        setFieldValue( "Times", row, period.toString() );   
        setFieldValue( "Presence", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );  
        difference += period.getHours();
        row++;
      }
      
      if( presenceUtil.getPeriodCount() > 0 ) 
      {
        // Steps back so that the summary cells go onto the last period row instead of a new row.
        row--;
        if(!isNoUnionContract) 
        {
          setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
        }
        // Worked hours are recovered as estimate plus difference, so they include credited
        // absences: an 8.0 estimate with a difference of -1.0 shows 7.0.
        setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
        if(!isNoUnionContract) 
        {
          setFieldValue( "Difference[h]", row, difference );
        }
        row++;
      }
      else 
      {
        setFieldValue( "Date", row, date.getDateString() );   
        setFieldValue( "Presence", row, application.getCaption( "Value.Presence", presence.stringValue( "Presence" ) ) );  
        if(!isNoUnionContract) 
        {
          setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
        }
        setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
        if(!isNoUnionContract)
        {
          setFieldValue( "Difference[h]", row, difference );
        }
        row++;
      }
    }
    else if( overtime == null ) {
      // When there is neither presence nor overtime, the summary is placed on the last absence row
      // if the day had any entries.
      if( workingTimes.size() > 0 ) {
        row--;
      }
      // An empty day with a positive estimate still gets a row showing the full deficit, e.g. an
      // estimate of 8.0 shows 0.0 worked hours and a difference of -8.0; a day with an estimate of
      // 0 writes nothing.
      if( workingTimeDayEmployee > 0 ) {
        
        setFieldValue( "Date", row, date.getDateString() );   
        if(!isNoUnionContract)
        {
          setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
        }
        setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
        if(!isNoUnionContract)
        {
          setFieldValue( "Difference[h]", row, difference );
        }
      }
    }

    if( overtime != null ) 
    {
      if( presence == null ) 
      {
        // The overtime entry itself has not written a row yet, so only when there are other
        // entries is the previous row reused for the summary.
        if( workingTimes.size() > 1 ) {
          row--;
        }
        setFieldValue( "Date", row, date.getDateString() );
        if(!isNoUnionContract)
        {   
          setFieldValue( "EstimatedWorkingTime[h]", row, workingTimeDayEmployee );
        }
        setFieldValue( "WorkingTime[h]", row, workingTimeDayEmployee + difference );
        if(!isNoUnionContract)
        {
          setFieldValue( "Difference[h]", row, difference );
        }
        row++;
      }
      WorkingTime overtimeUtil = new WorkingTime( overtime );

      // Overtime periods are listed but not added to the difference; their Duration is reported
      // separately as working time and as the day's overtime.
      for( int i = 0; i < overtimeUtil.getPeriodCount(); i ++ )
      {
        TimePeriod period = overtimeUtil.getDependentPeriod( i );

        setFieldValue( "Date", row, date.getDateString() );
        setFieldValue( "Times", row, period.toString() );  
        setFieldValue( "Presence", row, application.getCaption( "Value.Presence", overtime.stringValue( "Presence" ) ) );      
        row++;
      }
      
      // With periods, the duration goes onto the last period row; without periods, a single row
      // with date, caption and duration is written.
      if( overtimeUtil.getPeriodCount() > 0 ) 
      {
        row--;
        setFieldValue( "WorkingTime[h]", row, overtime.doubleValue( "Duration" ) );
        row++;
      }
      else 
      {
        setFieldValue( "Date", row, date.getDateString() );
        setFieldValue( "Presence", row, application.getCaption( "Value.Presence", overtime.stringValue( "Presence" ) ) );
        setFieldValue( "WorkingTime[h]", row, overtime.doubleValue( "Duration" ) );
        row++;
      }
      // The caller adds this value to the Total Overtime sum.
      dayTimes[ 0 ] = overtime.doubleValue( "Duration" );
    }
    
    if(!isNoUnionContract) 
    {
      // Flexible time is reported only for union-contract employees (or when that check failed);
      // otherwise element 1 stays 0.0.
      dayTimes[ 1 ] = difference;
    }

    return dayTimes;
  }
  /**
   * Returns employee link → date string → Vector[2], where only index 1 is filled, with the
   * non-preliminary WorkingTime documents between Start and End sorted by Presence.
   */
  private Hashtable getSourceDataSorted( Document parameters )
  {
    Hashtable<DocumentLink, Hashtable<String, Vector[]>> allData 
      = new Hashtable<DocumentLink, Hashtable<String, Vector[]>>();
    
    DateTime begin = parameters.dateTimeValue( "Start" );
    DateTime end = parameters.dateTimeValue( "End" );
    
    ValueList inputData = parameters.collectionValue( "Inputdata" );
        
    // The input links are split by document type, so that "Unit" and "Employee" selections can be
    // handled separately.
    Hashtable<String, CollectionDocument> documents = new Hashtable<String, CollectionDocument>();
    for( int i = 0; i < inputData.size(); i ++ )
    {
      DocumentLink link = inputData.get( i ).documentLinkValue();
      CollectionDocument typeCollection = documents.get( link.getType() );
      
      if( typeCollection == null ) {
        typeCollection = new CollectionDocumentImpl( application, false );
        documents.put( link.getType(), typeCollection );
      }
      
      typeCollection.addDocumentLink( link );
    } 
     
    Query employeeQuery = new Query();
    employeeQuery.setDocumentType( "Employee" );
    // The "SQL_LoadAll" property is set on every query this method builds.
    employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // Query access control is the inverse of requireEmployeeAccess, the same as for the
    // WorkingTime queries and unit links below.
    employeeQuery.setAccessControl( !requireEmployeeAccess );
        
    boolean allEmployees = true;
    // One cost center becomes a single equality test; several become one expression grouping the
    // per-value tests. Either case marks the selection as filtered.
    if( parameters.hasValue( "CostCenter" ) && parameters.collectionValue( "CostCenter" ).size() != 0 ) 
    {
      allEmployees = false;
      ValueList costCenter = parameters.collectionValue( "CostCenter" );
      
      if( costCenter.size() == 1 ) {
        employeeQuery.add( Query.exp( "CostCenter", "=", costCenter.get( 0 ) ));
      }
      else
      {
        QueryExpression [] expressions = new QueryExpression[ costCenter.size() ];
        for( int i = 0; i < costCenter.size(); i ++ ) {
          expressions[ i ] = Query.exp( "CostCenter", "=", costCenter.get( i ) );        
        }
        employeeQuery.add( new QueryExpression( false, expressions ) );
      }
    }
    // Each selected unit is expanded with its nested subunits before the Unit conditions are
    // built.
    if( documents.get( "Unit" ) != null )
    {
      CollectionDocument units = documents.get( "Unit" );

      Vector allUnits = new Vector();
      for( int i = 0; i < units.getDocumentCount(); i ++ ) 
      {
        addUnit( units.getDocumentLink( i ), allUnits );
      }

      if( allUnits.size() != 0 ) 
      {
        allEmployees = false;
        
        if( allUnits.size() == 1 ) {
          employeeQuery.add( new QueryExpression( "Unit", (byte) 8, 
                                                  new Value( (DocumentLink)allUnits.elementAt( 0 ) ) ));
        }
        else
        {
          QueryExpression [] expressions = new QueryExpression[ allUnits.size() ];
          for( int i = 0; i < allUnits.size(); i ++ ) {
            expressions[ i ] = new QueryExpression( "Unit", (byte) 8, 
                                                    new Value( (DocumentLink)allUnits.elementAt( i ) ) );        
          }
          employeeQuery.add( new QueryExpression( false, expressions ) );
        }
      }
    }
    
    // Three cases: explicit employee links are filtered by the query; otherwise the query runs
    // only if a cost center or unit filter was set; with no filter at all, employees stays null.
    CollectionDocument employees = documents.get( "Employee" );
         
    if( employees == null ) {
      if( !allEmployees ) {
        employees = application.performQuery( employeeQuery );
      }
    }
    else {
      employees = employees.filterDocuments( employeeQuery );
      allEmployees = false;
    }
   
    // With no employee restriction, a single query loads everyone's WorkingTimes in the period, so
    // only employees who have entries appear in the result.
    if( employees == null )
    {        
      Query q = new Query();
      q.setDocumentType( "WorkingTime" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ));
           
      q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
      q.add( Query.exp( "Date", "<=", new Value( end ) ) );

      q.setAccessControl( !requireEmployeeAccess );
 
      // only not preliminary (saved) WorkingTimes should be recognized.
      List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
      Iterator iterator = preliminaryAbsences.iterator();
      while (iterator.hasNext())
      {
        WorkingTimeType type = (WorkingTimeType)iterator.next();
        // Each preliminary type adds one "!=" condition, so every listed type is excluded.
        q.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
      }
 
      q.sort( "Presence", true );
      CollectionDocument wts = application.performQuery( q );

      for( int j = 0; j < wts.getDocumentCount(); j ++ )
      {
        Document wt = wts.getDocument( j );
        DocumentLink employeeLink = wt.documentLinkValue( "Employee" );
        // Entries are grouped first by employee link and then by the Date string, creating the
        // inner table and day array on first use.
        Hashtable<String, Vector []> employeeData = allData.get( employeeLink );
        if( employeeData == null )
        {
          employeeData = new Hashtable<String, Vector []>();
          allData.put( employeeLink, employeeData );
        }
          
        Vector [] dayData = employeeData.get( wt.stringValue( "Date" ) );
        if( dayData == null )
        {
          dayData = new Vector[ 2 ];
          employeeData.put( wt.stringValue( "Date" ), dayData );
        }
        if( dayData[ 1 ] == null ) {
          dayData[ 1 ] = new Vector();
        }

        dayData[ 1 ].addElement( wt );
      }
    }
    else
    {
      // With a selection, one WorkingTime query runs per employee, and each employee gets a table
      // even with no entries, so they still receive a worksheet.
      for( int i = 0; i < employees.getDocumentCount(); i ++ )
      {
        DocumentLink employeeLink = employees.getDocumentLink( i );
              
        Query q;

        q = new Query();
        q.setDocumentType( "WorkingTime" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ));
        
        q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        q.add( Query.exp( "Date", "<=", new Value( end ) ) );
        q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );

        q.setAccessControl( !requireEmployeeAccess );

        // only not preliminary (saved) WorkingTimes should be recognized.
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        Iterator iterator = preliminaryAbsences.iterator();
        while (iterator.hasNext())
        {
          WorkingTimeType type = (WorkingTimeType)iterator.next();
          q.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }

        q.sort( "Presence", true );
        CollectionDocument wts = application.performQuery( q );

        Hashtable<String, Vector []> employeeData = allData.get( employeeLink );
        if( employeeData == null )
        {
          employeeData = new Hashtable<String, Vector []>();
          allData.put( employeeLink, employeeData );
        }
          
        for( int j = 0; j < wts.getDocumentCount(); j ++ )
        {
          Document wt = wts.getDocument( j );
          Vector [] dayData = employeeData.get( wt.stringValue( "Date" ) );
          if( dayData == null )
          {
            dayData = new Vector[ 2 ];
            employeeData.put( wt.stringValue( "Date" ), dayData );
          }
          if( dayData[ 1 ] == null ) {
            dayData[ 1 ] = new Vector();
          }
        
          dayData[ 1 ].addElement( wt );
        }
      }
    }
    return allData;
  }
  /**
   * Adds the unit link before loading it, then recurses depth-first into its "Subunits", so a unit
   * that cannot be read is still used as a filter value but its subunits are not.
   */
  private void addUnit( DocumentLink unitLink, Vector<DocumentLink> allUnits )
  {
    if( unitLink != null ) {
      allUnits.addElement( unitLink );
    
      // Access control on the link follows the same inverse rule as the queries.
      unitLink.setAccessControl( !requireEmployeeAccess );
      try
      {
        Document unit = application.getDocument( unitLink );
        if( unit.hasValue( "Subunits" ) )
        {
          ValueList subUnits = unit.collectionValue( "Subunits" );
          for( int i = 0; i < subUnits.size(); i ++ ) {
            addUnit( subUnits.get( i ).documentLinkValue(), allUnits );
          }
        }
      }
      catch( AccessException ex ) {
        // units that cannot be read are skipped
      }
      catch( DatastoreException ex ) {
        // units that cannot be loaded are skipped
      }
    }
  }
  /**
   * Follows "ParentProject" links upward and returns the last project loaded: the topmost one, or
   * the last one reached before a load failed; it returns null if the first load fails or the link
   * is null.
   */
  public Document getTopProject( DocumentLink projectLink )
  {
    Document project = null;
    
    while( projectLink != null ) {
      // Access control is switched off on each link before it is loaded.
      projectLink.setAccessControl( false );
      try { 
        project = application.getDocument( projectLink );
        projectLink = project.documentLinkValue( "ParentProject" );
      }
      catch( DataNotFoundException ex ) {
        // A missing parent is reported with its link text, and the walk stops with the project
        // loaded so far.
        application.handleException( new ApplicationException( 
                                       new LocalizedString( "Error", "Could not load ParentProject: '$0'", 
                                                            projectLink.toString() )));
        break;
      }
      catch( Exception ex ) {
        application.handleException( ex );
        break;
      }
    }
    
    return project;
  }
  /**
   * Writes the bold title and a space, then each employee worksheet in sorted name order, and
   * finally the chart's parameter information.
   */
  public void format( DocumentWriter output )
  {
    SpreadSheet sheet = spreadSheet;

    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    ValueList sortedList = new ValueListImpl( application );
    for( int i = 0; i < sheet.getWorksheetCount(); i ++ )
    {
      String name = sheet.getWorksheetName( i );
      // The "default" and "message" worksheets are not employee sheets and are left out.
      if( !name.equals( "default" ) && !name.equals( "message" ) ) {
        sortedList.add( new Value( name ) );
      }
    }
    Sorting s = new Sorting( application );
    // The names are sorted again here, because the worksheet order in the spreadsheet is not
    // relied on.
    sortedList.sort( s.getComparator( application ) );
    
    for( int i = 0; i < sortedList.size(); i ++ )
    {
      String name = sortedList.get( i ).stringValue();
      ChartUtils.addWorksheet( this, output, null, name );
      // Page breaks go only between worksheets, never after the last one.
      if( i < sortedList.size()-1 ) {
        output.add( new DocumentWriter.PageBreak() );
      }
    }

    ChartUtils.addDefaultParameterInfo( this, output );
  }
  /**
   * Registers this class in the "EmployeeChart" group under the key
   * "PerformAventisAbwesenheitsuebersicht".
   */
  @Override
  public void registerChart()
  {
    ChartRegistry.registerChart( "EmployeeChart", "PerformAventisAbwesenheitsuebersicht", getClass() );
  }
}
