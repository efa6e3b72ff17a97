/*
 * Builds a report of tracked hours and costs per employee and calendar month. evaluate collects
 * the selected projects, employees, jobs and time trackings through CostCenterChart and stores the
 * Start and End dates in fields. It then hands everything to classifyTimeTrackings, which totals
 * hours by job, year and month, prices them through ExternalJobPricing and emits one
 * EmployeeMonthlyChart document per employee and month. evaluate turns those rows into report
 * files added to the ChartResult. createSessionTemplates, called from the application constructor,
 * registers the row document type as a session template when the application has none, so rows can
 * be created.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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

import de.norvovex.charts.orderCharts.OrderChartsUtils;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Report-based chart whose rows are documents of its own session-only document type, one per
 * employee and month in the requested range.
 */
public class Report_EmployeeMonthlyChart extends AbstractReportBasedChart
{

  /**
   * Serves as the document type of every row, as the report template name returned by
   * getTemplateName, and as the name of the session template.
   */
  private static final String chartDocumentType = "EmployeeMonthlyChart";
  
  /**
   * Set only by the constructor that takes an application; evaluate, classifyTimeTrackings and the
   * template methods all dereference it.
   */
  private Application application;

  /**
   * Range bounds copied from the Start and End parameters by evaluate and read by
   * classifyTimeTrackings, so they must be set before classification runs.
   */
  private DateTime begin;

  private DateTime end;
  
  /**
   * Leaves application, begin and end unset; members that use them need an instance built with the
   * other constructor.
   */
  public Report_EmployeeMonthlyChart()
  {
    super();
  }

  /**
   * Registers the session template right away so that rows of the chart document type can be
   * created when evaluate runs.
   */
  public Report_EmployeeMonthlyChart( Application application )
  {
    super( application, "EmployeeMonthlyChart_Report" );
    this.application = application;
    createSessionTemplates( application );
  }

  /**
   * Returns true whenever at least one row was produced, even if report generation then failed and
   * result was marked invalid; returns false only when there are no rows.
   */
  public boolean evaluate( Document parameters, ChartResult result )
  {
    // zuerst die Daten gruppieren...
    Projectile projectile = application.getComponentOfType(
      Projectile.class );
    // This cache is passed through classifyTimeTrackings to every pricing lookup for the whole
    // run.
    ComputationCache recalculateCache = projectile.getComputationCache();

    CollectionDocument projects = CostCenterChart.getProjects( application,
      parameters, false );
    if( projects != null )
    {
      // A non-null project selection is replaced by getTopProjects and then extended by
      // addSubProjects before jobs are looked up from it.
      projects = projectile.getTopProjects( projects );
      projects = projectile.addSubProjects( projects );
    }
    else 
    {
      Query q = new Query();
      q.setDocumentType("Project");
    }
    
    
    CollectionDocument units = CostCenterChart.getUnits(application, parameters);
    
    // Jobs are looked up with this employee selection before the fallback below, so a null
    // selection reaches getJobs as null.
    CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, new CollectionDocumentImpl(application, false), true );
    CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);
    // Without an employee selection every Employee document is queried, so each one gets its own
    // jobs looked up during classification.
    if(employees == null)
    {
      Query q = new Query();
      q.setDocumentType("Employee");
      employees = application.performQuery( q );
    }
    // An empty list stands in when no units were selected, so getActualTimeForUnit always receives
    // a non-null unit list.
    ValueList unitsList = new ValueListImpl(application);
    if(units != null)
    {
      unitsList = units.getCollection();
    }
    
    CollectionDocument timeTrackings = CostCenterChart
        .getTimeTrackings(application, parameters, jobs, false);
    
    // These assignments must come before classifyTimeTrackings, which reads begin and end from the
    // fields rather than taking them as arguments.
    begin = parameters.dateValue("Start");
    end = parameters.dateValue("End");
    
    CollectionDocument reportData = new CollectionDocumentImpl(application,false); 
    
    reportData = classifyTimeTrackings(timeTrackings, employees, unitsList, recalculateCache);

    // Und dann das Ergebnis als Report zurückgeben
    
    
    
    ReportDefinition reportDefinition = getReportDefinition(getTemplateName(), parameters);

    // The first row decides the report template; createChartTemplate builds one from that row when
    // it carries none.
    if ( reportData.getDocumentCount() > 0 )
    {
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if ( template == null )
      {
        // Keine Template aus der Datenbank. Also die Standardtemplate
        // erzeugen
        template = createChartTemplate( line );
      }

      reportDefinition.setTemplate( template );

      // Jetzt noch die Employees ins Klare bringen
      for ( int i = 0; i < reportData.getDocumentCount(); i++ )
      {
        Document d = reportData.getDocument( i );
        try
        {
        	DocumentLink e = d.documentLinkValue("Employee");
        	e.setTempCaption(application.getCaption(e, false));
        	d.set("Employee", new Value( Value.TYPE_DOCUMENT_LINK ));
        	d.set("Employee", e);
        }
        catch (Exception e){
        	//do nothing
        }
      }

      // Sorting happens after captions are set.
      sort(parameters, reportData);
      
      reportDefinition.setShowAutoringInformation( false );

      // The Display parameter selects the output format; a request for CHART, a missing value or
      // an unknown name all fall back to DEFAULT.
      OutputFormat format = OutputFormat.DEFAULT;
      try
      {
        if ( !parameters.getValue( "Display" ).isNull() )
        {
          format = OutputFormat.forName( parameters.stringValue( "Display" ) );
          if ( format == OutputFormat.CHART )
          {
            format = OutputFormat.DEFAULT;
          }
        }
      }
      catch ( ClassNotFoundException ex )
      {
        application.log( ex );
        format = OutputFormat.DEFAULT;
      }

      String[] fileNames = application.getDownloadableDirectories(
        "./charts", "$charts", true );
      // Only the first of the downloadable chart directories receives the generated files.
      String outputDirectory = fileNames[0];

      // Links in the report are based on the servlet URL when running as a servlet, otherwise on
      // the ApplicationURL system property turned into text.
      String urlBase = null;
      if ( application instanceof ServletApplication )
      {
        urlBase = ( (ServletApplication)application ).getServletURL();
      }
      else
      {
        urlBase = "" + application.getSystemProperty( "ApplicationURL" );
      }

      try
      {
        Report report = Report.createReport( reportDefinition, reportData,
          format, urlBase, parameters );

        // The default parameter description is written first, any existing report footer is
        // evaluated and appended after it, and the combined stream then replaces the footer.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this )
          .format( application, parameterInfo );

        Block reportFooter = report.getReportFooter();
        if ( reportFooter != null )
        {
          reportFooter.evaluate( null ).flush( parameterInfo );
        }

        report.setReportFooter( parameterInfo );
        result.addFiles( report.generate( outputDirectory ) );
      }
      catch ( ParseException ex )
      {
        // Each generation failure is logged and copied into result as an invalid result with the
        // exception message; evaluate still returns true afterwards.
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( ApplicationException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( IOException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( BaseException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }

      return true;
    }
    else
    {
      // With no rows no report is generated; result becomes invalid with a "No data found"
      // message.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }
  }

  /**
   * Gruppiert alle Zeitbuchungen
   * 
   * @param timeTrackings
   *          Liste mit allen Zeitbuchungen
   * @return Liste mit Dokumenten des Typs "EmployeeMonthlyChart"
   */
  protected CollectionDocument classifyTimeTrackings(
    CollectionDocument timeTrackings, CollectionDocument employees,
    ValueList units, ComputationCache recalculateCache )
  {
    // Rows are collected here in employee order and, within each employee, in month order.
    CollectionDocument result = new CollectionDocumentImpl( application, false );
    
    // Working row filled for the current employee and month; it is replaced by a fresh document
    // after every addDocument.
    Document line = application.create(chartDocumentType);

    // Zwischenspeicher, so dass bei mehrfach vorkommenden Mitarbeitern
    // nur eine DB-Abfrage benötigt wird.
    Map<String, CollectionDocument> contractsCache = new HashMap<String, CollectionDocument>();

    // Hashtable(JobNumber)
    // + Hashtable(Year)
    // + Hashtable(Month)
    // + double[] {timesum, totalTimeOnlyResWorkers}
    Hashtable<String, Hashtable<String, Hashtable<String, double[]>>> jobTimesSorted = new Hashtable<String, Hashtable<String, Hashtable<String, double[]>>>();
    
    // Zuerst die Zeiten abhängig von Job, Jahr und Monat zuweisen
    for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ )
    {
      Document timeTracking = timeTrackings.getDocument( ttIndex );

      Document jobDoc = null;
      try
      {
        // A time tracking whose Job link cannot be followed is logged and left out of all totals.
        jobDoc = timeTracking.followLink( "Job", false );
      }
      catch ( Exception ex )
      {
        application.log( ex );
      }
      if ( jobDoc != null )
      {

        // Returns the tracked time at index 0 and the resource time at index 1; contractsCache is
        // shared across all trackings in this run.
        double[] temp = OrderChartsUtils
          .getActualTimeForUnit( timeTracking, jobDoc, units, contractsCache );
        double time = temp[0];
        double resourceTime = temp[1];
        // Only trackings with positive time are bucketed, so resource time of a tracking with zero
        // time is dropped as well.
        if ( time > 0 )
        {
          String jobKey = null;
          try
          {
            // The job's first key becomes the outer table key and must equal the job's "Job" value
            // used for lookup in the employee loop.
            jobKey = Links.getFirstKey( application,
              timeTracking.documentLinkValue( "Job" ) );
          }
          catch ( DataNotFoundException ex )
          {
            application.log( ex );
          }
          Hashtable<String, Hashtable<String, double[]>> jobTable = jobTimesSorted
            .get( jobKey );
          if ( jobTable == null )
          {
            jobTable = new Hashtable<String, Hashtable<String, double[]>>();
            jobTimesSorted.put( jobKey, jobTable );
          }
          // für dieses Jahr
          String year = "" + timeTracking.dateTimeValue( "Date" ).get(
            Calendar.YEAR );
          String month = "" + timeTracking.dateTimeValue( "Date" ).get(
            Calendar.MONTH );
          Hashtable<String, double[]> yearTable = jobTable.get( year );
          if ( yearTable == null )
          {
            yearTable = new Hashtable<String, double[]>();
            jobTable.put( year, yearTable );
          }
          // The first tracking for a job and month creates the pair; later ones add to it, e.g. 3
          // h and then 5 h in the same month give times[0] = 8.
          double[] times = yearTable.get( month );
          if ( times == null )
          {
            times = new double[2];
            times[0] = time;
            times[1] = resourceTime;
            yearTable.put( month, times );
          }
          else
          {
            times[0] += time;
            times[1] += resourceTime;
          }
        }
      }

    }
    // Rows are built per employee from the bucketed totals of that employee's jobs.
    for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ )
    {
      Document employee = employees.getDocument( empIndex );
      // Suche alle Jobs des Mitarbeiters
      Query q = new Query();
      q.setDocumentType( "Job" );
      // Runs one Job query per employee, matching jobs whose Employee field links to this
      // employee.
      q.add( Query.exp( "Employee", "->", new Value( new DocumentLink(
        employee ) ) ) );
      CollectionDocument jobs = application.performQuery( q );

      // Set as soon as any of the employee's jobs has bucketed times in any month and never reset,
      // so such an employee gets a row for every month of the range, with zeros in months without
      // times, while an employee without any gets no rows.
      boolean dataFound = false;
      DateTime currentDate = new DateTime( begin );

      // Both ends are inclusive. For example, a start in mid-January and an end in March visit
      // January, February and March, whatever the day of month.
      while ( currentDate.get( Calendar.YEAR ) * 12 + currentDate.get( Calendar.MONTH )
        <= end.get( Calendar.YEAR ) * 12 + end.get( Calendar.MONTH ) )
      {
        // Totals start from zero for each month and cover all of the employee's jobs in that
        // month.
        double totalTime = 0;
        double totalTimeInternal = 0;
        double totalTimeRes = 0;
        double totalTimeInternalRes = 0;
        double effort = 0;
        double effortRes = 0;

        for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
        {
          Document job = jobs.getDocument( jobIndex );

          // Looks up the job's buckets by its "Job" string; jobs without any bucketed tracking
          // contribute nothing.
          Hashtable jobTimes = (Hashtable)jobTimesSorted.get( job
            .stringValue( "Job" ) );
          if ( jobTimes != null )
          {
            dataFound = true;
            // für dieses Jahr
            String year = "" + currentDate.get( Calendar.YEAR );
            String month = "" + currentDate.get( Calendar.MONTH );
            Hashtable yearTable = (Hashtable)jobTimes.get( year );
            if ( yearTable != null )
            {

              double[] values = (double[])yearTable.get( month );
              if ( values != null )
              {
                double time = values[0];
                double trackedResourceTime = values[1];

                DocumentLink resourceItemLink = null;

                // Resource hours count only for jobs with a non-null ResourceItem, which is also
                // passed to the pricing lookup.
                if ( job.hasValue( "ResourceItem" )
                  && !job.getValue( "ResourceItem" ).isNull() )
                {
                  resourceItemLink = job.documentLinkValue( "ResourceItem" );
                }

                try
                {
                    
                  // Only the first returned pricing entry supplies the work and resource prices
                  // for this job and month.
                  List<PricingInformation> detailedPricings = 
                      ExternalJobPricing.getHourlyPricesExternal( 
                      application, projectile.getSettings(), 
                      job, 
                      job.documentLinkValue("Project"), 
                      job.documentLinkValue( "Occupation" ), 
                      job.documentLinkValue( "Employee" ),
                      resourceItemLink,
                      null, null, null, null, recalculateCache);
                  
                  PricingInformation detailedPricing = detailedPricings.get(0);

                  // A project counts as external only when it loads and its External flag is set;
                  // no project link, a missing project or denied access all leave the job
                  // internal.
                  boolean internal = true;
                  DocumentLink projectLink = job.documentLinkValue( "Project" );
                  if ( projectLink != null )
                  {
                    // Access control is switched off on the link so the External flag can be read
                    // regardless of the current user's rights to the project.
                    projectLink.setAccessControl( false );
                    Document project = null;
                    try
                    {
                      project = application.getDocument( projectLink );
                    }
                    catch ( DataNotFoundException ex )
                    {
                      application.log( ex.toString() );
                    }
                    catch ( AccessException ex )
                    {
                      // no project available
                    }
                    if ( project != null )
                    {
                      if ( project.booleanValue( "External" ) )
                      {
                        internal = false;
                      }
                    }
                  }

                  // if potentialDetailedPrice is internal
                  if ( internal == true )
                  {
                    // interne Projekte
                    totalTimeInternal += time;
                    // Work effort is time times the work price for internal and external projects
                    // alike, e.g. 10 h at 80 give 800; only internal time also feeds the
                    // unproductive hours.
                    effort += time * detailedPricing.getWorkPrice();
                  }
                  else
                  {
                    // externes Projekt
                    effort += time * detailedPricing.getWorkPrice();
                  }

                  // Eigene globale totals für Stunden eintragen
                  totalTime += time;
                  // Resource hours are priced with the resource price, e.g. 4 h at 25 add 100 to
                  // effortRes.
                  if ( resourceItemLink != null )
                  {
                    totalTimeRes += trackedResourceTime;
                    // Für sachmittel
                    if ( internal == true )
                    {
                      totalTimeInternalRes += trackedResourceTime;
                      effortRes += trackedResourceTime
                        * detailedPricing.getResourcePrice();

                    }
                    // Für fremdprojekte
                    else
                    {
                      effortRes += trackedResourceTime
                        * detailedPricing.getResourcePrice();
                    }
                  }

                }
                catch ( DatastoreException ex )
                {
                  // A pricing failure skips this job's month entirely, so its hours are missing
                  // from the hour totals as well as from the efforts.
                  application.log( ex.toString() );
                }
              }

            }
          }
        }
        // Übertrage nur dann, wenn es dazu Daten in den Zeitbuchungen gab
        if ( dataFound )
        {
          // Datenzeile erzeugen (index ist 0->11 für Monate)
          // Year
          line.setValue( "Year", currentDate.get( Calendar.YEAR ) );
          // Monat
          line.setValue( "Month", currentDate.get( Calendar.MONTH ) );
          // Monatsname
          switch ( currentDate.get( Calendar.MONTH ) )
          {
          // Month names are fixed English strings chosen by the zero-based Calendar month
          // constant.
          case Calendar.JANUARY:
            line.setValue( "MonthName", "January" );
            break;
          case Calendar.FEBRUARY:
            line.setValue( "MonthName", "February" );
            break;
          case Calendar.MARCH:
            line.setValue( "MonthName", "March" );
            break;
          case Calendar.APRIL:
            line.setValue( "MonthName", "April" );
            break;
          case Calendar.MAY:
            line.setValue( "MonthName", "May" );
            break;
          case Calendar.JUNE:
            line.setValue( "MonthName", "June" );
            break;
          case Calendar.JULY:
            line.setValue( "MonthName", "July" );
            break;
          case Calendar.AUGUST:
            line.setValue( "MonthName", "August" );
            break;
          case Calendar.SEPTEMBER:
            line.setValue( "MonthName", "September" );
            break;
          case Calendar.OCTOBER:
            line.setValue( "MonthName", "October" );
            break;
          case Calendar.NOVEMBER:
            line.setValue( "MonthName", "November" );
            break;
          case Calendar.DECEMBER:
            line.setValue( "MonthName", "December" );
            break;
          default:
            line.setValue( "MonthName", "???" );
            break;
          }
          // Employee
          line.setValue( "Employee", new DocumentLink( employee ) );
          // Employee Name
          String employeeName = "";
          // The name is built as "Name, FirstName", e.g. "Doe, Jane"; with no Name the text starts
          // with ", " and with no FirstName it is the Name alone.
          if ( !employee.getValue( "Name" ).isNull() )
          {
            employeeName = employee.stringValue( "Name" );
          }
          if ( !employee.getValue( "FirstName" ).isNull() )
          {
            employeeName += ", "
              + employee.stringValue( "FirstName" );
          }
          line.setValue( "EmployeeName", employeeName );

          // HoursMan
          line.setValue( "HoursMan", totalTime );

          // HoursRes
          line.setValue( "HoursRes", totalTimeRes );

          // Effort
          line.setValue( "Effort", effort );

          // EffortRes
          line.setValue( "EffortRes", effortRes );

          // EffortSum
          line.setValue( "EffortSum", effort + effortRes );
          
          // HoursUnproductive
          line.setValue( "HoursUnproductive", totalTimeInternal );

          // ResHoursUnproductive
          line.setValue( "ResHoursUnproductive", totalTimeInternalRes );

          // A new document is created after each add so that later months do not overwrite a row
          // already in the result.
          result.addDocument( line );
          line = application.create(chartDocumentType);

        } // dataFound

        // increment month
        currentDate.add( Calendar.MONTH, 1 );
      }

    } // for employees

    return result;
  }

  @Override
  public void registerChart()
  {
    // Registers this class under the "OrderChart" group with the key
    // "PerformReport_EmployeeMonthlyChart".
    ChartRegistry.registerChart( "OrderChart",
      "PerformReport_EmployeeMonthlyChart", getClass() );
  }

  public byte getType()
  {
    return 2;
  }

  public String getTemplateName()
  {
    // The same name identifies the report template and the document type of the rows.
    return chartDocumentType;
  }

  @Override
  public DocumentTemplate[] createReportSamples()
  {
    // The single sample is whatever template the application holds for the chart document type.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate(chartDocumentType);
    return samples;
  }

  @Override
  public boolean isDesigneableReport()
  {
    return true;
  }

  @Override
  public void createSessionTemplates( Application application )
  {
    // Templates are built only when the application has none for this document type, so repeated
    // construction does not register them twice.
    if ( application.getTemplate( chartDocumentType ) == null )
    {
      try
      {
        // Templates initialisieren
        DocumentHelper dh = new DocumentHelper();
        
        // Field names here must match those written by classifyTimeTrackings; hours use the
        // DURATION subtype and efforts the MONEY subtype.
        dh.put("DocumentType="+chartDocumentType); // Document Type
        
        // Key Felder
        dh.put(
          "FieldName=Name Type=STRING IsKey=1 FieldValue=Default" );
        
        dh.put(
          "FieldName=Year IsKey=0 Type=INTEGER Size=0 Descriptive=0");
        
        dh.put(
          "FieldName=Month IsKey=0 Type=INTEGER Size=0 Descriptive=0");

        dh.put(
          "FieldName=MonthName IsKey=0 Type=STRING Size=0 Descriptive=20");
        
        // Employee is a link restricted to Employee documents; evaluate later sets its caption for
        // display.
        dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee " +
        		"Size=50 Descriptive=0");
        
        dh.put("FieldName=EmployeeName IsKey=0 Type=STRING Size=50 Descriptive=0");
        
        // Zahlen Felder
        dh.put(
          "FieldName=HoursMan IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );

        dh.put(
          "FieldName=HoursRes IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );

        dh.put(
          "FieldName=Effort IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );

        dh.put(
          "FieldName=EffortRes IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );

        dh.put(
          "FieldName=EffortSum IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
                
        dh.put(
            "FieldName=HoursUnproductive IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );

        dh.put(
          "FieldName=ResHoursUnproductive IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
           
        // The field definitions are turned into a document, converted by createChartTemplate and
        // added as session template "Default".
        Document template = dh.getDocument(application);

        Templates.addSessionTemplate( application, "Default",
          createChartTemplate( template ) );
      }
      catch ( DuplicateValueException ex )
      {
        // A duplicate value while building the template is logged and nothing is registered.
        application.log( ex );
      }
    }
  }

  @Override
  public void createGlobalTemplates()
  {
    // Templates gibt es nur in der Session
  }

}
