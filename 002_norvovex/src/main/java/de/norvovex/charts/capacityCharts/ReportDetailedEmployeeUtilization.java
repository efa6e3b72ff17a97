/*
 * Builds a detailed employee utilization report for capacity charts, with one row per employee,
 * project and job, plus an absence row per employee. evaluate picks employees from the input links
 * or by query and has fillReportDocuments compute each employee's periodic capacity. fillJobLines
 * and fillAbsenceLine fill rows whose layout comes from createReportDocument: the fixed fields
 * first, then one group of periodic fields per period. evaluate reads that layout from the first
 * row to set each report column's visibility, format and caption from two report definitions, and
 * then writes the report files. The constructor that takes an application creates the session
 * templates that both row types need.
 */
package de.norvovex.charts.capacityCharts;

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
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Hashtable;

public class ReportDetailedEmployeeUtilization extends AbstractReportBasedChart {

  /**
   * Document type of the per-period field group; each row repeats its fields once per period, with
   * a "_<periodIndex>" suffix added to each name.
   */
  private static final String partDocumentType = "ReportDetailedUtilization";
  /**
   * Document type of the fixed leading columns of each row; its name is also used as the document
   * type of the combined report definition built in evaluate.
   */
  private static final String chartDocumentType = "ReportDetailedUtilizationLine";

  /**
   * No-argument constructor; unlike the other constructor, it creates no session templates.
   */
  public ReportDetailedEmployeeUtilization() {

  }

  /**
   * The templates are created right after the base class is set up, so both document types exist
   * before evaluate or createReportDocument call application.create on them.
   */
  public ReportDetailedEmployeeUtilization( Application application ) {

    super( application, partDocumentType);
    createSessionTemplates( application );
  }



  /**************************************************************************************************************************/

  public boolean evaluate( Document parameters, ChartResult result ) {

    // Reads the parameters, selects the employees and builds the rows, then derives the column
    // setup from the first row and generates the report. Returns false only when there are no
    // rows; generation errors are recorded in result while true is still returned.
    ComputationCache computationCache = ComputationCache.getInstance( application );
    String period = parameters.stringValue( "Period" );
    DateTime begin = null;
    // Start and End stay null when their parameter values are null, and are passed on unchanged to
    // PeriodicEmployeeCapacity.
    if ( !parameters.getValue( "Start" ).isNull() ) {
      begin = parameters.dateValue( "Start" );
    }
    DateTime end = null;
    if ( !parameters.getValue( "End" ).isNull() ) {
      end = parameters.dateValue( "End" );
    }
    boolean topProjectsOnly = false;
    // Optional flags default to false when the parameter has no value.
    if ( parameters.hasValue( "TopProjectsOnly" ) ) {
      topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
    }
    boolean useProjectProbability = false;
    if ( parameters.hasValue( "UseProjectProbability" ) ) {
      useProjectProbability = parameters.booleanValue( "UseProjectProbability" );
    }
    ValueList inputData = parameters.collectionValue( "Inputdata" );
    ValueList relevantProjectActivities = null;
    if ( parameters.hasValue( "RelevantProjectActivities" ) ) {
      relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
    }
    // A missing or empty activity list falls back to seven fixed project activity states before
    // being passed to the capacity computation.
    if ( relevantProjectActivities == null || relevantProjectActivities.size() == 0 ) {
      relevantProjectActivities = new ValueListImpl( application );
      relevantProjectActivities.add( new Value( ProjectActivity.PASSIVE.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.BEING_PLANNED.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.RESOURCE_CLEARANCE.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.ACTIVE.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.OPEN.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.ADVANCE.toString() ) );
      relevantProjectActivities.add( new Value( ProjectActivity.COMMISSIONED.toString() ) );
    }
    /* Selection:
     * - units in inputData are collected and used to filter the employee query
     * - employees in inputData are added directly to the report list
     * - if inputData contains no employees, all active employees (filtered by units if any) are fetched
     * - if inputData contains employees, units are ignored
     */
    ValueList units = null;
    // Collects the values that have type code 8 and link to a Unit; units stays null when there
    // are none, which later means no unit filter.
    if ( inputData != null ) {
      for ( int i = 0; i < inputData.size(); i++ ) {
        Value value = inputData.get( i );
        if ( value.getType() == 8 && value.documentLinkValue().getType().equals( "Unit" )) {
          if ( units == null ) {
            units = new ValueListImpl( application );
          }
          units.add( value, (byte) 1 );
        }
      }
    }

    CollectionDocument employees = null;
    if ( inputData != null ) {
      for ( int i = 0; i < inputData.size(); i++ ) {
        Value value = inputData.get( i );
        // The collection is created at the first employee link, before that employee is loaded. So
        // once any employee link is present, the query below is skipped, even if no listed
        // employee loads or is active; that leads to "No data found".
        if ( value.getType() == 8 && value.documentLinkValue().getType().equals( "Employee" )) {
          if ( employees == null ) {
            employees = new CollectionDocument( application, false );
            employees.sort( application.getDescriptiveSorting() );
          }
          try {
            DocumentLink link = value.documentLinkValue();
            // Access control is turned off on the link before loading; on an access or datastore
            // failure the employee is silently skipped.
            link.setAccessControl( false );
            Document employeeDoc = application.getDocument( link );
            // Only employees whose Active flag is true are kept, matching the Active filter of the
            // query path.
            if ( employeeDoc.booleanValue( "Active" ) ) {
              employees.addDocument( employeeDoc, (byte) 1 );
            }
          }
          catch ( AccessException ex ) {
          }
          catch ( DatastoreException ex ) {
          }
        }
      }

    }
    // Query path, used only when inputData held no employee links at all.
    if ( employees == null ) {
      Query q = new Query();
      q.setDocumentType( "Employee" );
      q.add(Query.exp("Active", "=", new Value(true)));
      if ( units != null ) {
        // One unit gives a single contains expression; several units give one contains expression
        // each, grouped into one compound expression.
        if ( units.size() == 1 ) {
          q.add( Query.exp( "Unit", "contains", units.get( 0 ) ) );
        }
        else {
          int unitCount = units.size();
          QueryExpression[] exp = new QueryExpression[unitCount];
          for ( int i = 0; i < unitCount; i++ ) {
            exp[i] = Query.exp( "Unit", "contains", units.get( i ) );
          }
          q.add( new QueryExpression( false, exp ) );
        }
      }
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setSorting( new DescriptiveSorting( application ) );
      employees = new CollectionDocument( application, false );
      // Query results are copied one by one into the employees collection that the rows are built
      // from.
      CollectionDocument temp = application.performQuery( q );
      for ( int i = 0; i < temp.getDocumentCount(); i++ ) {
        employees.addDocument( temp.getDocument( i ), (byte) 1 );
      }
    }

    CollectionDocument reportData = fillReportDocuments( employees, period, begin, end, topProjectsOnly, relevantProjectActivities, computationCache, useProjectProbability );
    Document fixedPartDoc = application.create( chartDocumentType );
    // Number of fixed fields; createReportDocument adds these first, so row field indexes below
    // offset are fixed columns and the rest are periodic. Example: 6 fixed fields and 2 periods of
    // 6 fields give indexes 0–5 fixed and 6–17 periodic.
    int offset = fixedPartDoc.size();
    ReportDefinition reportFixedDefinition = getReportDefinition( chartDocumentType, parameters );
    int reportFixedSize = reportFixedDefinition.size();
    ReportDefinition reportPeriodicDefinition = getReportDefinition( partDocumentType, parameters );
    int reportPeriodicSize = reportPeriodicDefinition.size();

    ReportDefinition reportDefinition = null;
    // With no rows, the result is marked invalid and false is returned before the first row is
    // read.
    if ( reportData.getDocumentCount() == 0 ) {
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }

    // The column layout and template are taken from the first row only.
    Document line = reportData.getDocument( 0 );
    DocumentTemplate template = line.getTemplate();
    if ( template == null ) {
      template = createChartTemplate( line );
    }
    reportDefinition = new StandardReport( application, chartDocumentType, template );
    reportDefinition.setTemplate( template );
    // Holds the label of the current period block. PeriodName is the first field of each block, so
    // it is updated before that block's other columns. Fixed columns come before any block, so
    // their captions start with an empty name and a space.
    String lastPeriodName = "";
    for ( int fieldIndex = 0; fieldIndex < template.size(); fieldIndex++ ) {
      String fieldName = template.getName( fieldIndex );
      if ( fieldName.startsWith( "PeriodName" ) ) {
        lastPeriodName = line.stringValue( fieldIndex );
      }
      // Every column starts hidden and takes its settings only if its name starts with a field
      // name of the matching definition.
      ReportColumn rcLine = reportDefinition.get( fieldIndex );
      // Initialized as not visible, assign to versions below if appearing in one of both parts
      rcLine.setVisible( false );
      // reportFixedDefinition must be evaluated -> first columns, Period must be appended
      if ( fieldIndex < offset ) {
        // Matching is by prefix, so "Employee" matches a definition column for "Employee". If
        // several definition columns match one field, the last match overwrites the settings.
        for ( int columnIndex = 0; columnIndex < reportFixedSize; columnIndex++ ) {
          ReportColumn rcFixed = reportFixedDefinition.get( columnIndex );
          String rcField = rcFixed.fieldName( application, false );
          if ( fieldName.startsWith( rcField ) ) {
            rcLine.setVisible( rcFixed.isVisible() );
            rcLine.setAggreagate( rcFixed.getAggregate() );
            rcLine.setColumnWidth( rcFixed.getColumnWidth() );
            rcLine.setNumberFormat( rcFixed.getNumberFormat() );
            rcLine.setValueBasedFormats( rcFixed.getValueBasedFormats() );
            String fieldCaption = fieldName;
            String rcCaption = rcFixed.getCaption();
            if ( rcCaption != null ) {
              rcLine.setCaption( lastPeriodName + " " + rcCaption );
            }
            else {
              rcLine.setCaption( lastPeriodName + " " + application.getCaption( "Document", fieldCaption ) );
            }
          }
        }
      }
      else {
        // reportPeriodicDefinition must be evaluated -> middle columns, Period must be appended
        for ( int columnIndex = 0; columnIndex < reportPeriodicSize; columnIndex++ ) {
          ReportColumn rcPeriodic = reportPeriodicDefinition.get( columnIndex );
          String rcField = rcPeriodic.fieldName( application, false );
          if ( fieldName.startsWith( rcField ) ) {
            rcLine.setVisible( rcPeriodic.isVisible() );
            rcLine.setAggreagate( rcPeriodic.getAggregate() );
            rcLine.setColumnWidth( rcPeriodic.getColumnWidth() );
            rcLine.setNumberFormat( rcPeriodic.getNumberFormat() );
            rcLine.setValueBasedFormats( rcPeriodic.getValueBasedFormats() );
            // strip the "_<periodIndex>" suffix
            int suffixStart = fieldName.lastIndexOf( '_' );
            // Example: "Hours1_3" gives "Hours1" as the caption lookup key; without an underscore,
            // the last two characters are dropped instead.
            String fieldCaption = suffixStart >= 0 ? fieldName.substring( 0, suffixStart ) : fieldName.substring( 0, fieldName.length() - 2 );
            String rcCaption = rcPeriodic.getCaption();
            if ( rcCaption != null ) {
              rcLine.setCaption( lastPeriodName + " " + rcCaption );
            }
            else {
              rcLine.setCaption( lastPeriodName + " " + application.getCaption( "Document", fieldCaption ) );
            }
          }
        }
      }
    }
    // An unknown Display name is logged and the default output format is kept.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if ( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
      }
    }
    catch ( ClassNotFoundException ex ) {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }
    String[] fileNames;

    // The report is written to the first directory returned.
    fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    String outputDirectory = fileNames[0];

    String urlBase = null;
    // The URL base comes from the servlet application if there is one, otherwise from the
    // ApplicationURL system property, converted to text by concatenation.
    if ( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication)application).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }
    try {
      Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
      // The new footer starts with the chart's default parameter info, followed by the existing
      // footer's evaluated output when one exists.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      // Generated files are added to the result. Each caught exception is logged and marks the
      // result invalid with its message, but execution still reaches return true.
      result.addFiles( report.generate( outputDirectory ) );
    }
    catch ( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    return true;
  }

  /**************************************************************************************************************************/

  protected CollectionDocument fillReportDocuments( CollectionDocument employees, String period, DateTime begin, DateTime end,
          boolean topProjectsOnly, ValueList relevantProjectActivities, ComputationCache computationCache, boolean useProjectProbability ) {
    // For each employee, computes periodic capacity and adds job rows for every loaded project in
    // an accepted state. An absence row is added when any period has absence. An employee that
    // raises DataNotFoundException is handled and skipped, and rows already added for that
    // employee remain.
    CollectionDocument reportDocuments = new CollectionDocument( application, false );
    // The period string is converted once into a constant and a factor that all employees share.
    int periodConstant = CapacityChart.periodString2Constant( period );
    int periodFactor = CapacityChart.periodString2Factor( period );

    for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
      Document employeeDoc = employees.getDocument( empIndex );
      PeriodicEmployeeCapacity result = null;
      try {
        result = new PeriodicEmployeeCapacity( employeeDoc, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache, useProjectProbability );
        ValueList projects = result.getProjects( !topProjectsOnly );
        for ( int projectIndex = 0; projectIndex < projects.size(); projectIndex++ ) {
          DocumentLink projectLink = projects.get( projectIndex ).documentLinkValue();
          projectLink.setAccessControl( false );
          Document projectDoc = null;
          // Project load failures are passed to handleException, leaving projectDoc null so the
          // project is skipped.
          try {
            projectDoc = application.getDocument( projectLink );
          }
          catch ( AccessException ex ) {
            application.handleException( ex );
          }
          catch ( DataNotFoundException ex ) {
            application.handleException( ex );
          }
          if ( projectDoc != null && !projectDoc.getValue( "Active" ).isNull() ) {
            String active = projectDoc.stringValue( "Active" );
            // The project's Active value must be one of seven fixed states; this check does not
            // use the relevantProjectActivities parameter.
            if ( active.equals( ProjectActivity.ACTIVE.toString() ) || active.equals( ProjectActivity.PASSIVE.toString() ) || active.equals( ProjectActivity.OPEN.toString() ) || active.equals( ProjectActivity.BEING_PLANNED.toString() ) || active.equals( ProjectActivity.RESOURCE_CLEARANCE.toString() ) || active.equals( ProjectActivity.ADVANCE.toString() ) || active.equals( ProjectActivity.COMMISSIONED.toString() )) {
              CollectionDocument joblines = fillJobLines( employeeDoc, projectDoc, result, period, topProjectsOnly );
              if ( joblines != null ) {
                reportDocuments.add( joblines, true );
              }

            }
          }
        }
        // An absence row is added only if at least one period is nonzero: [0, 0, 8] adds a row,
        // all zeros adds none.
        double[] absenceCapacities = result.getAbsenceCapacity( CapacityDisplayMode.HOURS );
        boolean absenceFound = false;
        for ( int capaIndex = 0; capaIndex < absenceCapacities.length; capaIndex++ ) {
          double factor = absenceCapacities[capaIndex];
          if ( factor != 0d ) {
            absenceFound = true;
          }
        }
        if ( absenceFound ) {
          reportDocuments.addDocument( fillAbsenceLine( employeeDoc, result, period ) );
        }
      }
      catch ( DataNotFoundException ex ) {
        application.handleException( ex );
      }

    }
    return reportDocuments;
  }

  /************************************************************************************************************************/

  protected CollectionDocument fillJobLines( Document employeeDoc, Document projectDoc, PeriodicEmployeeCapacity result, String period, boolean topProjectsOnly ) {
    // Returns one row per project job that has an entry in the job capacity table. When the
    // project's capacity is zero in every period it returns an empty collection, and it never
    // returns null.
    DocumentLink projectLink = projectDoc.createDocumentLink();
    double[] projectCapacities = result.getCapacity( projectLink, topProjectsOnly, CapacityDisplayMode.HOURS );
    CollectionDocument jobLines = new CollectionDocument( application, false );
    boolean capacityUsed = false;
    for ( int capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++ ) {
      double factor = projectCapacities[capaIndex];
      if ( factor != 0d ) {
        capacityUsed = true;
      }
    }
    Document lineDoc = createReportDocument( result, period );
    if ( capacityUsed == false ) {
      return jobLines;
    }
    // Job capacity arrays are read at indexes 0 to periodCount - 1, one per period of this
    // employee's result.
    int periodCount = result.periodCount();
    ComputationCache recalculateCache = projectile.getComputationCache();

    Project projectUtil = new Project( projectDoc );
    CollectionDocument jobs = projectUtil.getJobs( topProjectsOnly, false );
    Hashtable<DocumentLink, double[]> capacities = result.getJobCapacities();
    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      DocumentLink jobLink = jobs.getDocumentLink( i );
      double hourlyPriceInternal = 0d;

      double hourlyPriceExternal = 0d;
      // A job that fails to load leaves jobUtil null, so no price lookup runs and its internal
      // price stays zero.
      jobLink.setAccessControl( false );
      Document jobDoc = null;
      Job jobUtil = null;
      try {
        jobDoc = application.getDocument( jobLink );
        if ( jobDoc != null ) {
          jobUtil = new Job( jobDoc );
        }
      }
      catch ( AccessException ex ) {
      }
      catch ( DatastoreException ex ) {
      }
      // Jobs without an entry in the capacity table produce no row.
      double[] jobCapacity = capacities.get( jobLink );
      // Each job gets a fresh row; a fixed field is written only if the row has a value for it.
      lineDoc = createReportDocument( result, period );
      if ( lineDoc.hasValue("Employee") ) {
        lineDoc.setValue( "Employee", employeeDoc.createDocumentLink() );
      }
      if ( lineDoc.hasValue("Project") ) {
        lineDoc.setValue( "Project", projectDoc.createDocumentLink() );
      }
      if ( lineDoc.hasValue("TopProject") ) {
        // TopProject and Customer are copied from the project document, and Status takes the
        // project's Active value.
        lineDoc.setValue( "TopProject", projectDoc.getValue("TopProject")  );
      }
      if ( lineDoc.hasValue( "Job" ) ) {
        lineDoc.setValue( "Job", jobLink );
      }
      if ( lineDoc.hasValue( "Customer" ) ) {
        lineDoc.setValue( "Customer", projectDoc.getValue("Customer") );
      }
      if ( lineDoc.hasValue( "Status" ) ) {
        lineDoc.setValue( "Status", projectDoc.getValue("Active") );
      }
      if (jobCapacity != null) {
        for (int p = 0; p < periodCount; p++) {
          TimePeriod timePeriod = result.getPeriodInterval( p );
          DateTime periodBegin = timePeriod.getStart();
          // The internal price is reset every period, while the external price starts at zero per
          // job and keeps the last value obtained.
          hourlyPriceInternal = 0d;
          if (jobUtil != null) {
            try {
              // Both prices are looked up at the start of each period; a datastore failure is
              // logged and the loop continues.
              hourlyPriceExternal = ExternalJobPricing.getExternalPrice( jobDoc, projectile.getSettings(), periodBegin, recalculateCache, false );
              hourlyPriceInternal = JobPricing.getHourlySalary( application, jobDoc, periodBegin, recalculateCache, true ).doubleValue();
            } catch (DatastoreException ex) {
              application.log(ex);
            }
          }
          double hours = jobCapacity[p];
          // Example: 8 hours at salary 50 and external price 80 give InternalWorkCost 400 and
          // ExternalWorkCost 640.
          lineDoc.setValue( "Hours1_" + p, hours );
          lineDoc.setValue( "Salary_" + p, hourlyPriceInternal );
          lineDoc.setValue( "InternalWorkCost_" + p, hours * hourlyPriceInternal );
          lineDoc.setValue( "ExternalPrice_" + p, hourlyPriceExternal);
          lineDoc.setValue( "ExternalWorkCost_" + p, hours * hourlyPriceExternal );
        }
        jobLines.addDocument( lineDoc );
      }
    }
    return jobLines;
  }

  /************************************************************************************************************************/

  protected Document fillAbsenceLine( Document employeeDoc, PeriodicEmployeeCapacity result, String period ) {
    // Builds a row that sets only Employee and the per-period Hours1 values, with no project, job
    // or price fields set.
    Document lineDoc = createReportDocument( result, period );
    int periodCount = result.periodCount();
    double[] capacity = result.getAbsenceCapacity( CapacityDisplayMode.HOURS );
    lineDoc = createReportDocument( result, period );
    DocumentLink link = employeeDoc.createDocumentLink();
    String caption = application.getCaption( link, false );
    // The temporary caption joins the employee caption and the localized "Absences" caption, so
    // this row reads differently from the employee's job rows.
    link.setTempCaption( caption + ": " + application.getCaption( "Chart", "Absences" ) );
    lineDoc.setValue( "Employee", link );
    for ( int p = 0; p < periodCount; p++ ) {
      // The absence array comes from the same result as periodCount, so it is read over the same
      // period range.
      double hours = capacity[p];
      lineDoc.setValue( "Hours1_" + p, hours );
    }
    return lineDoc;
  }

  /************************************************************************************************************************/

  protected Document createReportDocument( PeriodicEmployeeCapacity result, String period ) {
    // Builds an empty row in the layout that evaluate relies on: the fixed fields with their
    // default values first, then each periodic field repeated per period.
    Document linePart = application.create( partDocumentType );

    ReportDefinition reportDefinition = getReportDefinition( partDocumentType, parameters() );

    int periodCount = result.periodCount();
    DocumentTemplate template = linePart.getTemplate();
    if ( template == null ) {
      template = createChartTemplate( linePart );
    }
    reportDefinition.setTemplate( template );

    Document lineDoc = new Document( application );
    lineDoc.setDatastore( linePart.getDatastore() );
    Document fixedPartDoc = application.create( chartDocumentType );
    // A field that is already present raises DuplicateValueException, which is logged and skipped.
    for ( int f = 0; f < fixedPartDoc.size(); f++ ) {
      try {
        DocumentField df = fixedPartDoc.getField( f );
        lineDoc.add( df, df.getDefaultValue() );
      }
      catch ( DuplicateValueException ex ) {
        application.log( ex );
      }

    }

    // append one column per periodic field and period, named "<field>_<periodIndex>"
    for ( int periodIndex = 0; periodIndex < periodCount; periodIndex++ ) {
      String periodName = "";
      // Example with two periods and the session template: PeriodName_0, Hours1_0, Salary_0,
      // ExternalPrice_0, InternalWorkCost_0, ExternalWorkCost_0, then the same six fields with
      // suffix _1.
      TimePeriod interval = result.getPeriodInterval( periodIndex );
      DateTime start = interval.getStart();
      DateTime periodEnd = interval.getEnd();
      periodName = CapacityChart.getPeriodStatement( period, start, periodEnd );
      for ( int docIndex = 0; docIndex < linePart.size(); docIndex++ ) {
        String name = linePart.getName( docIndex );
        String columnName = name + "_" + periodIndex;
        byte type = linePart.getType( docIndex );
        lineDoc.addValue( columnName, new Value( type ), false );
        // The first field of each block receives the period label from getPeriodStatement; with
        // the session template this is PeriodName, which evaluate reads for captions.
        if ( docIndex == 0 ) {
          lineDoc.setValue( columnName, periodName );
        }
        // SubType is copied so that DURATION and MONEY settings carry over to the suffixed
        // columns.
        Value subType = linePart.getProperty( name, "SubType" );
        if ( subType != null ) {
          lineDoc.setProperty( columnName, "SubType", subType );
        }
      }
    }
    return lineDoc;
  }

  /**************************************************************************************************************************/
  
  /**
   * Registers this chart
   */
  @Override
  public void registerChart() {
    // Registers this class in the CapacityChart category under the key
    // PerformReportDetailedUtilization.
    ChartRegistry.registerChart( "CapacityChart", "PerformReportDetailedUtilization", this.getClass() );
  }

  /**************************************************************************************************************************/

  public byte getType() {
    return 2;
  }
  /**************************************************************************************************************************/

  /**
   * Creates sample report(s)
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    // The two templates are returned with the fixed row type first, then the periodic one.
    DocumentTemplate[] samples = new DocumentTemplate[2];
    samples[0] = application.getTemplate( chartDocumentType );
    samples[1] = application.getTemplate( partDocumentType );
    return samples;
  }

  /**************************************************************************************************************************/

  /**
   * Tells whether the report of this class can be designed.
   *
   * @return  Always true
   */
  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  /**************************************************************************************************************************/

  /**
   * Creates all templates required for this specific class.
   */
  @Override
  public void createSessionTemplates( Application application ) {
    // The periodic template is created only if it does not exist yet; a DuplicateValueException
    // leaves it unregistered without notice.
    if ( application.getTemplate( partDocumentType ) == null ) {
      try {

        DocumentHelper dh = new DocumentHelper();

        dh.put( "DocumentType="+partDocumentType );
        // PeriodName is hidden; it only carries the period label that evaluate uses as a caption
        // prefix.
        dh.put( "FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0 Visible=0" );
        dh.put( "FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=Salary IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=ExternalPrice IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=InternalWorkCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=ExternalWorkCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

        Document template = dh.getDocument( application );
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
      }
      catch ( DuplicateValueException ex ) {
      }
    }
    try {

      // The fixed template is built and registered on every call, with no existence check; a
      // DuplicateValueException is ignored.
      DocumentHelper dh = new DocumentHelper();

      dh.put( "DocumentType="+chartDocumentType );
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
      dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
      dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
      // Status is a string with value-based formats; fillJobLines fills it from the project's
      // Active value.
      dh.put( "FieldName=Status IsKey=0 Type=STRING Collection=Activity ValueBasedFormats=ProjectActivity CaptionsCategory=Value.Active Descriptive=0" );

      Document template = dh.getDocument( application );
      Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
    }
    catch ( DuplicateValueException ex ) {
    }
  }
  /**************************************************************************************************************************/

  /**
   * This chart needs no global templates.
   */
  @Override
  public void createGlobalTemplates() {
  }

}
