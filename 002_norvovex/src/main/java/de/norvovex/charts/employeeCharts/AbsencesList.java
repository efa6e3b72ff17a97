/*
 * Builds a report of sickness and accident absences for a set of employees over a date range,
 * merging each employee's consecutive absence records into one row per interval. evaluate picks
 * the employees, falling back to all Employee documents when there are no units. It then calls
 * fillReportDocuments and renders the rows into files through a report definition.
 * fillReportDocuments loads the matching WorkingTime records, groups them by employee and absence
 * caption, and has getSuccessiveDaysOff turn each group into intervals with day and holiday
 * counts. fillReportDocuments sets the begin and end fields, which getSuccessiveDaysOff reads, so
 * the intervals must be built after those fields are set.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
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
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class AbsencesList extends AbstractReportBasedChart {
  
  /**
   * Serves both as the chart document type passed to the parent and as the name of the report
   * definition looked up in evaluate.
   */
  private static final String chartDocumentType = "AbsencesList";
  /**
   * Report range of the current run, set at the start of fillReportDocuments and read by
   * getSuccessiveDaysOff to decide whether the days next to an interval are inside the range.
   */
  private DateTime begin, end;
   
  public AbsencesList(){
  }
  
  public AbsencesList( Application application ){
    super( application, chartDocumentType );
    // Registers the AbsencesList row fields that fillReportDocuments later fills on documents made
    // with application.create.
    createSessionTemplates(application);
  }

  /**
   * Returns true whenever at least one row exists, even when generating the report fails; in that
   * case result is only marked invalid with the exception message. Returns false with "No data
   * found" when there are no rows.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    CollectionDocument units = CostCenterChart.getUnits(application, parameters);
    CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true);

    // employees will be null, when there are no units at all.
    if (employees == null) {
      Query query = new Query();
      query.setDocumentType("Employee");
      employees = application.performQuery(query);
    }
    
    CollectionDocument reportData = fillReportDocuments( employees, parameters );
    // chartParameters is inherited state, not the parameters document passed to this method.
    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, chartParameters );
    if( reportData.getDocumentCount() > 0 ) {
      Document line = reportData.getDocument(0);
      DocumentTemplate template = line.getTemplate();
      // The first row's template is used for the whole report, so every row is assumed to share
      // it.
      if (template == null)
        template = createChartTemplate(line);
      reportDefinition.setTemplate( template );
      OutputFormat format = OutputFormat.DEFAULT;
      try {
        if( !parameters.getValue("Display").isNull() ) {
          // An unknown Display name raises ClassNotFoundException and falls back to DEFAULT, and
          // CHART is also mapped to DEFAULT, so this list report is never drawn as a chart.
          format = OutputFormat.forName( parameters.stringValue("Display") );
          if( format == OutputFormat.CHART )
            format = OutputFormat.DEFAULT;
        }
      } catch( ClassNotFoundException ex ) {
        application.log( ex );
        format = OutputFormat.DEFAULT;
      }
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);    
      // Files are written into the first directory returned.
      String outputDirectory = fileNames[0];
      String urlBase = null;
      if (application instanceof ServletApplication)
        urlBase = ((ServletApplication)application).getServletURL();
      else
        urlBase = ""+application.getSystemProperty("ApplicationURL");
      try {
        Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
        TokenStream parameterInfo = new TokenStream();
        // The parameter summary is written first, then the report's own footer is appended after
        // it, and the combined stream becomes the new footer; without this order the summary would
        // follow the footer text.
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
        Block reportFooter = report.getReportFooter();
        if( reportFooter != null )
          reportFooter.evaluate(null).flush(parameterInfo);
        report.setReportFooter( parameterInfo );
        result.addFiles( report.generate(outputDirectory) );
      } catch( ParseException ex ) {
        application.log( ex );
        // Each handler below does the same thing: log the error, mark the result invalid and show
        // the raw exception message.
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
      return false;
    }
  }
  
  protected CollectionDocument fillReportDocuments( CollectionDocument employees, Document parameters ) {
    CollectionDocument result = new CollectionDocument( application );
    // With no Start, begin becomes the first day of the current month. With no End, end is begin
    // plus one month minus one day, e.g. begin on the 1st gives the last day of that month, while
    // begin on the 15th gives the 14th of the next month.
    begin = parameters.dateValue("Start");
    if (begin == null) {
      begin = new DateTime(application.getLocalTime().now());
      begin.setMidnight(false);
      begin.set(java.util.Calendar.DAY_OF_MONTH, 1);
    }
    end = parameters.dateValue("End");
    if (end == null) {
      end = new DateTime(begin);
      end.add(java.util.Calendar.MONTH, 1);
      end.add(java.util.Calendar.DAY_OF_MONTH, -1);
    }
    // Abfrage, die alle Fehlzeiten zu allen ausgewaehlten Mitarbeitern zusammen sucht
    Query query = new Query();
    query.setDocumentType( "WorkingTime" );
    query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    // Gesamtabfrage WorkingTime WHERE (( Presence = SICKNESS) OR ( Presence = HALF_SICKNESS) OR ( Presence = ACCIDENT) OR ( Presence = HALF_ACCIDENT))  ORDER BY Date ASC 
    QueryExpression[] exp = new QueryExpression[4];
    exp[0]=Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString()) );
    exp[1]=Query.exp( "Presence", "=", new Value( WorkingTimeType.HALF_SICKNESS.toString()) );
    exp[2]=Query.exp( "Presence", "=", new Value( WorkingTimeType.ACCIDENT.toString()) );
    exp[3]=Query.exp( "Presence", "=", new Value( WorkingTimeType.HALF_ACCIDENT.toString()) );
    // The four presence tests form one combined condition, so a record matches if it has any one
    // of those presences and its date lies in the range.
    query.add( new QueryExpression( false, exp ) );
    
    // Erzeugung der Liste der Mitarbeiter-Links.
    List<DocumentLink> employeeLinksList = new ArrayList<DocumentLink>();
    // The links restrict the bulk load below to the selected employees only.
    for( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
      Document employeeDoc = employees.getDocument( empIndex );
      employeeLinksList.add( employeeDoc.createDocumentLink() );
    }
    
    // Sortierung der Datum aufsteigend
    Sorting sorting = new Sorting();
    // Ascending date order is required, because getSuccessiveDaysOff decides whether records are
    // consecutive by comparing each date with the previous one.
    sorting.sort( "Date", true );
    query.setSorting( sorting );
    
    // Ausfuehrung der Query
    CollectionDocument allWorkingTimes = projectile.bulkLoad( query, projectile.getQueryPackages( "Employee", "=", employeeLinksList ) );
    
    // The name and document maps cache each employee's data by key, so every employee is loaded
    // once at most. The TreeMap orders groups by name, then key, then absence caption, so rows
    // come out sorted that way and two employees with the same name stay apart.
    Map<String,String> employeeNamesMap = new HashMap<String,String>();
    Map<String,Document> employeeDocsMap = new HashMap<String,Document>();
    SortedMap<SimpleCompoundComparable,CollectionDocument> employeeAbsencesMap = new TreeMap<SimpleCompoundComparable,CollectionDocument>();
    // Ermittlung der Fehlzeiten dem Mitarbeiter Namen und der Fehlzeitsart Uebersetzung zurodneten.
    for( int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++ ) {
      Document wtDoc = allWorkingTimes.getDocument( wtIndex );
      DocumentLink empLink = wtDoc.documentLinkValue( "Employee" );
      String empKey = null;
      try {
        // If the key cannot be found, the failure is only logged and empKey stays null, which
        // HashMap and the compound key still accept.
        empKey = Links.getFirstKey( application, empLink );
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }
      String presence = wtDoc.stringValue( "Presence" );
      // Wenn Mode HalbTag und Kranktag oder Mode HalbTag und Dienstunfahl
      if( !wtDoc.getValue( "Mode" ).isNull() ) {
        int mode = wtDoc.intValue( "Mode" );
        // Mode 1 marks a half day, so a full sickness or accident record is relabelled as its half
        // variant and grouped under that caption.
        if( mode == 1 ) {
          if( presence.equals( WorkingTimeType.SICKNESS.toString() ) )
            presence = WorkingTimeType.HALF_SICKNESS.toString();
          if( presence.equals( WorkingTimeType.ACCIDENT.toString() ) )
            presence = WorkingTimeType.HALF_ACCIDENT.toString();
        }
      }
      // The localized caption, not the raw presence value, becomes the group key and later the
      // ReasonAbsence column.
      String presenceCaption = application.getCaption( "Value.Presence", presence );
      String employeeName = "";
      if( employeeNamesMap.containsKey( empKey ) )
        employeeName = employeeNamesMap.get( empKey );
      else {
        // Access control is turned off so the name loads whatever the user's rights are. On
        // AccessException the name stays empty and nothing is cached, so the next record of the
        // same employee tries again.
        empLink.setAccessControl( false );
        try {
          Document empDoc = application.getDocument( empLink );
          employeeName = empDoc.stringValue( "Name" );
          if(!empDoc.getValue( "FirstName" ).isNull())
            employeeName += ", " + empDoc.stringValue( "FirstName" );
          employeeNamesMap.put( empKey, employeeName );
          employeeDocsMap.put( empKey, empDoc );
        } catch( AccessException ex ) {
        } catch( DatastoreException ex ) {
          application.log( ex );
        }
      }
      CollectionDocument absences = new CollectionDocument( application, false );
      SimpleCompoundComparable sck = new SimpleCompoundComparable( employeeName, empKey, presenceCaption );
      // A fresh collection is built for every record but is replaced by the existing one when the
      // group already exists, so records of a group accumulate in date order.
      if( employeeAbsencesMap.containsKey( sck ) )
        absences = employeeAbsencesMap.get( sck );
      absences.addDocument( wtDoc );
      employeeAbsencesMap.put( sck, absences );
    }
    Iterator iteratorAbsence = employeeAbsencesMap.keySet().iterator();
    while( iteratorAbsence.hasNext() ) {
      SimpleCompoundComparable sck = (SimpleCompoundComparable)iteratorAbsence.next();
      String employeeName = (String)sck.getComparable( 0 );
      String employeeKey = (String)sck.getComparable( 1 );
      String presence = (String)sck.getComparable( 2 );
      // employeeDoc is null when the employee could not be loaded; getSuccessiveDaysOff then
      // returns no intervals for that group.
      Document employeeDoc= employeeDocsMap.get( employeeKey );
      CollectionDocument absences = employeeAbsencesMap.get( sck );
      List absenceIntervals = getSuccessiveDaysOff( presence, absences, application, employeeDoc );
      Employee employeeEntity = new EmployeeDocument( employeeDoc );
      // MaxCapacity comes from the last contract before the range end and is left unset when there
      // is none.
      EmployeeContract ec = employeeEntity.getContract( end.getTime(), Employee.FindContract.LAST_BEFORE );
      for( int absIndex = 0; absIndex < absenceIntervals.size(); absIndex++ ) {
        AbsenceInterval ai = (AbsenceInterval)absenceIntervals.get( absIndex );
        Document line = application.create( "AbsencesList" );
        line.setValue( "PersonnelNumber", employeeDoc.getValue( "PersonalNumber") );
        line.setValue( "Gender", employeeDoc.getValue( "Gender") );
        line.setValue( "Name", employeeDoc.getValue( "Name") );
        line.setValue( "FirstName", employeeDoc.getValue( "FirstName") );
        line.setValue( "Locale", employeeDoc.getValue( "Locale") );
        if (ec != null)
          line.setValue( "MaxCapacity", ec.getWorkTime() );
        line.setValue( "Active", employeeDoc.getValue( "Active") );
        line.setValue( "Filiale", employeeDoc.getValue( "Filiale") );
        line.setValue( "CostCenter", employeeDoc.getValue( "CostCenter") );
        line.setValue( "Employee", employeeDoc.createDocumentLink() );
        line.setValue( "ReasonAbsence", ai.getabsence() ); 
        line.setValue( "From", ai.getBegin() );
        line.setValue( "To", ai.getEnd() );
        line.setValue( "Days", ai.getDaysOff() );
        result.addDocument( line );
      }
    }
    return result;
  }
  
  @Override
  public void registerChart() {
    // Registered under the EmployeeChart category with the PerformAbsencesList action.
    ChartRegistry.registerChart( "EmployeeChart", "PerformAbsencesList", getClass() );
  }
  
  public byte getType() {
    return 2;
  }
  
  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate( "AbsencesList" );
    return samples;
  }
  
  @Override
  public boolean isDesigneableReport() {
    return true;
  }
  
  /**
   * Walks one group's date-sorted records and merges them into intervals. A record continues the
   * current interval when it falls on the next day, on a Monday after a Friday, or when every day
   * in between has isWorkingDay mode 2. Otherwise the interval is closed at the previous record.
   * days sums fractions per record; bankHolidays counts holidays on record dates, bridged days and
   * the days next to an interval.
   */
  private List getSuccessiveDaysOff( String absence, CollectionDocument daysOff, Application application, Document employee ) {
    List<AbsenceInterval> absenceIntarvals = new ArrayList<AbsenceInterval>();
    double days = 0;
    double bankHolidays = 0;
    // Never cleared between intervals, so a date already checked for one interval adds nothing to
    // a later one in the same group.
    Set<String> bankHolidaysSet = new HashSet<String>();
    
    if (employee == null)
      return absenceIntarvals;
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
    
    DateTime previousDate = null;
    // Only a placeholder; the first record always replaces it.
    DateTime localBegin = application.getLocalTime().now();
    int numberAbsences = daysOff.getDocumentCount();
    ComputationCache computationCache = ComputationCache.getInstance( application );
    EmployeeContractCache contractsCache = computationCache.getEmployeeContractsCache();
    SortedMap<DateTime,Document> projectsCache = new TreeMap<DateTime,Document>();
    Set<String> notes = new HashSet<String>();
    
    for( int i = 0; i < numberAbsences; i++ ) {
      Document wtDoc = daysOff.getDocument( i );
      DateTime date = wtDoc.dateValue( "Date" );
      
      bankHolidays += getBankHolidaysNumber( calendar, employee, date, bankHolidaysSet, contractsCache, projectsCache );
      
      if( previousDate == null ) {
        localBegin = new DateTime( date );
        // Saving the notes
        notes.add( getNote( wtDoc ) );
      } else {
        // For example, Monday followed by Tuesday gives daysTill 1 and stays in the same interval.
        if( previousDate.daysTill( date ) == 1 ) // one day after one day, always should be added to the same interval
          notes.add( getNote( wtDoc ) ); // Saving the notes
        else {
          // A Friday followed by a Monday gives daysTill 3, so the weekend is bridged; checking
          // Friday again adds nothing if that date is already in the set.
          if( previousDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.FRIDAY 
              && date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.MONDAY 
              && previousDate.daysTill( date ) < 5 ) { // Friday to Monday considered like successive day
            bankHolidays += getBankHolidaysNumber( calendar, employee, previousDate, bankHolidaysSet, contractsCache, projectsCache );
          } else { // Days are not successive, so the gap between days will be verified
            // Checks each day between the two records, e.g. Monday then Thursday checks Tuesday
            // and Wednesday. Holidays are counted only up to the first day whose mode is not 2.
            DateTime rangeDate = new DateTime( previousDate );
            rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
            boolean gap = false;
            while( rangeDate.compare( date ) < 0 ) {
              byte dayMode = calendar.isWorkingDay( projectile, employee, rangeDate );
              if( dayMode != 2 ) {
                gap = true;
                break;
              }
              bankHolidays += getBankHolidaysNumber( calendar, employee, rangeDate, bankHolidaysSet, contractsCache, projectsCache );
              rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
            }
            if( gap ) {
              // When the interval closes, the day before its start is also checked for a holiday,
              // but only if it is not before the report begin.
              DateTime previousDateCopy = new DateTime( localBegin );
              previousDateCopy.add( java.util.Calendar.DAY_OF_MONTH, -1 );
              if( previousDateCopy.compare( begin ) >= 0 )
                bankHolidays += getBankHolidaysNumber( calendar, employee, previousDateCopy, bankHolidaysSet, contractsCache, projectsCache );
              AbsenceInterval ai = new AbsenceInterval( employee, absence, localBegin, previousDate, days, bankHolidays, notes );
              notes = new HashSet<String>();
              absenceIntarvals.add( ai );
              // The closed interval keeps days and holidays counted so far; the new interval
              // starts at the current record, whose own fraction is added below.
              previousDate = null;
              days = 0;
              bankHolidays = 0;
              localBegin = new DateTime( date );
            }
            // The note goes into the set of whichever interval the record now belongs to.
            notes.add( getNote( wtDoc ) ); // Saving the notes
          }
        }
      }
      
      // A missing Mode is treated as 0, meaning the day fraction is derived from the hours booked.
      int mode = 0;
      if( !wtDoc.getValue( "Mode" ).isNull() )
        mode = wtDoc.intValue( "Mode" );
      if( mode == 0 ) { // a day
        Employee employeeEntity = new EmployeeDocument( employee );
        double workTimeDay = employeeEntity.findPlannedWorkingTime( projectile, date.getTime(), computationCache, Employee.FindContract.ONLY_SUITABLE, projectsCache );
        double hoursTaken = wtDoc.doubleValue( "Duration" );
        // Hours are divided by planned hours and rounded to half days, e.g. 3 of 8 hours gives
        // 0.375, raised to 0.5; 6 of 8 gives 0.75, raised to 1.0; exactly 0.5 stays. A half
        // holiday forces 0.5 before rounding. A zero duration adds 0.
        double div = hoursTaken / workTimeDay;
        if (div > 1.0)
          div = 1.0;
        // Check if it's a half holiday
        DayMode holidayType = employeeEntity.getCalendar().getDayMode( projectile, date.getTime() );
        if( holidayType == DayMode.HALF_HOLIDAY )
          div = 0.5;
        if( div > 0.0 && div < 0.5 ) // less than 0.5
          div = 0.5;
        else if( div > 0.5 ) // more than 0.5
          div = 1.0;
        days += div;
      } else if( mode == 1 ) { // half day
        days += 0.5;
      } else if( mode == 2 ) { // whole day
        days += 1.0;
      }
      
      // The last record always closes the current interval. The day before its start and the day
      // after its end are also checked for holidays, each only if it lies inside the report range.
      if( i == ( numberAbsences - 1 ) ) { // last record
        DateTime beginCopy = new DateTime( localBegin );
        beginCopy.add( java.util.Calendar.DAY_OF_MONTH, -1 );
        if( beginCopy.compare( begin ) >= 0 )
          bankHolidays += getBankHolidaysNumber( calendar, employee, beginCopy, bankHolidaysSet, contractsCache, projectsCache );
        DateTime previousDateCopy = new DateTime( date );
        previousDateCopy.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        // The day after is counted only if it is strictly before end, while the day before the
        // start may equal begin.
        if( previousDateCopy.compare( end ) < 0 )
          bankHolidays += getBankHolidaysNumber( calendar, employee, previousDateCopy, bankHolidaysSet, contractsCache, projectsCache );
          
        AbsenceInterval ai = new AbsenceInterval( employee, absence, localBegin, date, days, bankHolidays, notes );
        notes = new HashSet<String>();
        absenceIntarvals.add( ai );
      }
      // Set after the interval logic, so the next record is always compared with this one, even
      // after a gap reset.
      previousDate = date;
    }
    return absenceIntarvals;
  }
  
  /**
   * Returns the trimmed note or null. Null entries still enter the note set but are skipped by
   * getAccumulatedNotes.
   */
  private String getNote( Document wtDoc ) {
    Value v = wtDoc.getValue( "Note" );
    if( v != null && !v.isNull() )
      return v.stringValue().trim();
    return null;
  }
  
  /**
   * Returns 1 for a whole holiday, 0.5 for a half holiday and 0 otherwise. Every checked date,
   * holiday or not, is added to the set, so repeat calls for that date return 0. It uses the
   * inherited projectile field rather than the local one in getSuccessiveDaysOff.
   */
  protected double getBankHolidaysNumber( Calendar calendar, Document employee, DateTime date, Set<String> bankHolidaysSet, EmployeeContractCache contractsCache, SortedMap<DateTime, Document> projectsCache ) {
    double bankHolidays = 0; 
    if( bankHolidaysSet.contains( date.getDateString() ) ) {
      return 0;
    }
    // 2 = whole holiday, 1 = half holiday
    byte bankHolidayMode = projectile.isHoliday( calendar.getFiliale(), employee, new PureDate( date ), contractsCache, projectsCache );
    if( bankHolidayMode == 2 )
      bankHolidays += 1;
    else if( bankHolidayMode == 1 )
      bankHolidays += 0.5;
    bankHolidaysSet.add( date.getDateString() );
    
    return bankHolidays;
  }
  
  /**
   * One merged run of absence days for one employee and absence caption, read by
   * fillReportDocuments to build a row.
   */
  private class AbsenceInterval {
    
    private Set notes = new HashSet();
    private DateTime begin, end;
    private double daysOff;
    private Document employee;
    private double numberBankHolidays;
    private String absence;
    
    /**
     * The given note set is kept by reference; getSuccessiveDaysOff starts a new set after each
     * interval, so no two intervals share one.
     */
    private AbsenceInterval( Document employee, String absence, DateTime begin, DateTime end, double daysOff, double bankHolidays, Set notes ) {
      setEmployee( employee );
      setabsence( absence );
      setBegin( begin );
      setEnd( end );
      setDaysOff( daysOff );
      setNumberBankHolidays( bankHolidays );
      setNotes( notes );
    }
    public void setNotes( Set notes ) {
      this.notes = notes;
    }
    public Set getNotes() {
      return notes;
    }
    /**
     * Joins non-null notes, each followed by ". ", e.g. notes a and b give "a. b. ". The order
     * follows HashSet iteration and is not fixed.
     */
    public String getAccumulatedNotes() {
      String an = "";
      Iterator i = notes.iterator();
      while( i.hasNext() ) {
        String note = (String)i.next();
        if( note != null )
          an += note + ". ";
      }
      
      return an;
    }
    public DateTime getBegin() {
      return begin;
    }
    public void setBegin( DateTime begin ) {
      this.begin = begin;
    }
    public DateTime getEnd() {
      return end;
    }
    public void setEnd( DateTime end ) {
      this.end = end;
    }
    public double getDaysOff() {
      return daysOff;
    }
    public void setDaysOff( double daysOff ) {
      this.daysOff = daysOff;
    }
    public Document getEmployee() {
      return employee;
    }
    public void setEmployee( Document employee ) {
      this.employee = employee;
    }
    public double getNumberBankHolidays() {
      return numberBankHolidays;
    }
    public void setNumberBankHolidays( double numberBankHolidays ) {
      this.numberBankHolidays = numberBankHolidays;
    }
    public String getabsence() {
      return absence;
    }
    public void setabsence( String absence ) {
      this.absence = absence;
    }
  }
  
  @Override
  public void createSessionTemplates( Application application ) {
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=AbsencesList" );
      
      dh.put( "FieldName=PersonnelNumber IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
      dh.put( "FieldName=Gender IsKey=0 Type=STRING Descriptive=0 Collection=Gender" );
      dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 " );
      dh.put( "FieldName=FirstName IsKey=0 Type=STRING Descriptive=0 " );
      dh.put( "FieldName=Locale IsKey=0 Type=STRING Descriptive=0 Collection=Locales" );
      dh.put( "FieldName=Active IsKey=0 Type=BOOLEAN Descriptive=0 " );
      dh.put( "FieldName=MaxCapacity IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Caption=MaxCapa" );
      dh.put( "FieldName=Filiale IsKey=0 Type=STRING Descriptive=0 " );
      dh.put( "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0 Collection=CostCenter" );
      dh.put( "FieldName=ReasonAbsence IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=From IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=To IsKey=0 Type=DATE Descriptive=0" );
      // One decimal is enough, since days are counted in half-day steps.
      dh.put( "FieldName=Days IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
      Document template = dh.getDocument( application );
      Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );
    } catch( DuplicateValueException ex ) {
      application.log( ex );
    }
  }

  @Override
  public void createGlobalTemplates() {
  }
}
