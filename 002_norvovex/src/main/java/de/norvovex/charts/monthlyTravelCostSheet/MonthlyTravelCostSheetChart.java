/*
 * Builds monthly travel cost sheet reports for one employee. evaluate loads employee, project and
 * invoice data through a chart filter and lets the sheet model calculate its lines. groupLines
 * then splits those lines into one or more collections, and each collection becomes a formatted
 * report with custom header and footer streams. The reports are combined into one compound report
 * written to the downloadable charts directory. The external flag, fixed by the constructor used,
 * decides between one report for all lines and one report per project/employee pair with the
 * per-project header, while a Spain-version check blanks or adds fields in the header and footer
 * layouts.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.charts.employeeCharts.MonthlyTravelCostSettings;
import de.norvovex.modules.multiCurrency2.MultiCurrencyUtils;
import de.norvovex.pmkernel.util.RealtechUtil;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MonthlyTravelCostSheetChart extends AbstractReportBasedChart {
  /**
   * Used as the chart name by the one-argument constructor, as the report definition and template
   * key, and as the document type for placeholder lines.
   */
  public static final String chartDocumentType = "MonthlyTravelCostSheet";

  /**
   * Set only by the constructors: false for the application-only constructor, true for the named
   * one, and left at its default false by the no-argument constructor. It selects grouping, header
   * layout, reimbursement calculation and footer layout.
   */
  private boolean external;
  
  /**
   * Collects one report per line group on every evaluate call and is never cleared, so repeated
   * evaluations on the same instance keep adding to it.
   */
  private List<Report> reports;
  
  
  /**
   * Leaves application and session templates unset; only the reports list is prepared here.
   */
  public MonthlyTravelCostSheetChart() {
    super();
    reports = new ArrayList<Report>();
  }
  

  /**
   * Internal variant: all sheet lines go into a single report, and the line templates are created
   * for the session right away.
   */
  public MonthlyTravelCostSheetChart(Application application) {
    super(application, chartDocumentType);
    reports = new ArrayList<Report>();
    external = false;
    createSessionTemplates( application );
  }


  /**
   * External variant under a caller-chosen chart name: lines are grouped per project and employee,
   * and each group gets the external header.
   */
  public MonthlyTravelCostSheetChart(Application application, String name) {
    super( application, name );
    reports = new ArrayList<Report>();
    this.external = true;
    createSessionTemplates( application );
  }


  /**
   * Erzeugt ggf. ein Reporting-Template für das Diagramm
   */
  public void createTemplate() {
    // Same call as createSessionTemplates, so both paths produce the same template for the chart
    // document type.
    MonthlyTravelCostSheetModelImpl.createTemplate( application, chartDocumentType );
  }

  /**
   * Always returns true; failures during report generation are reported through
   * result.setValid(false) and an error message instead of the return value.
   */
  public boolean evaluate(Document parameters, ChartResult result) {
    EmployeeChartFilter employeeFilter = new EmployeeChartFilter( application );
    ChartInputDataFilter filter = new ChartInputDataFilter(
      application,
      employeeFilter,
      application.fullname( "./config/charts/EmployeeChart.xml" )
    );
    
    // The filter applies the employee chart configuration to the given parameters and returns
    // source collections keyed by document type.
    Map<String,CollectionDocument> data =  filter.getSourceData( parameters );
    CollectionDocument employees = data.get("Employee");
    // Only the first employee of the filtered collection is used, so the parameters are expected
    // to select at least one employee.
    Document employee = employees.getDocument(0);
    DateTime start = parameters.dateValue("Start");
    DateTime end = parameters.dateValue("End");
    CollectionDocument projects = data.get("Project");
    CollectionDocument invoiceHeaders = data.get("InvoiceHeader");
    // The invoice header is optional and stays null when the filter returned no InvoiceHeader
    // collection.
    Document invoiceHeader = null;
    if (invoiceHeaders != null) {
      invoiceHeader = invoiceHeaders.getDocument(0);
    }
    
    MonthlyTravelCostSheetModel sheet = new MonthlyTravelCostSheetModelImpl(
      	employee,
      	projects,
      	invoiceHeader,
      	start,
      	end
    );
    // Must run before groupLines, which reads the lines that calculate produces; the external flag
    // is passed on so the model can compute the variant the layout expects.
    sheet.calculate(external);
    
    CollectionDocument[] reportData = groupLines( sheet, external );
    ReportDefinition reportDefinition = getReportDefinition(
      chartDocumentType,
      chartParameters
    );
    
    // The line template is taken from the first line of the first group. It is created only when
    // that line has none, and the definition keeps its own template when the first group is empty.
    if (reportData[0].getDocumentCount() > 0) {
      Document line = reportData[0].getDocument(0);
      DocumentTemplate template = line.getTemplate();
      if( template == null) {
        template = createChartTemplate(line);
      }
      reportDefinition.setTemplate( template  );
    }
    
    
    // A requested display format replaces the default, except CHART, which is mapped back to
    // DEFAULT because this chart renders as a report. An unknown format name raises
    // ClassNotFoundException, which is logged and also falls back to DEFAULT.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if( format == OutputFormat.CHART ) {
          format = OutputFormat.DEFAULT;
         }
      }
    } catch( ClassNotFoundException ex ) {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }  
    
    CompoundReport compoundReport = new CompoundReport( "" );
    // Single page per report is enabled only when the parameter is present and true.
    compoundReport.setSinglePagePerReport( parameters.hasValue("SinglePagePerReport") &&
        parameters.booleanValue("SinglePagePerReport") );
    
    String[] fileNames = application.getDownloadableDirectories(
      "./charts",
      "$charts",
      true
    );
    // The first downloadable directory for the charts area is the target for the generated files.
    String outputDirectory = fileNames[0];
    
    String urlBase = null;
    // Links in the report point either to the servlet URL or, outside a servlet, to the
    // ApplicationURL system property; a missing property yields the string "null".
    if( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication)application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }
    
    try {
      for( int i = 0; i < reportData.length; i++ ) {
        // This report gets the custom header and footer and goes into the compound report.
        FormatingReport report = (FormatingReport)Report.createReport(
          reportDefinition,
          reportData[i],
          format,
          urlBase,
          parameters
        );
        
        // A second report built from the same definition and data is stored in the reports list
        // returned by getReports. The header and footer changes below are applied only to the
        // first report.
        FormatingReport report2 = (FormatingReport)Report.createReport(
            reportDefinition,
            reportData[i],
            format,
            urlBase,
            parameters
          );
       
       reports.add( report2 );
        
        report.setTitle("");
        
        
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format(
          application,
          parameterInfo
        );
        // The internal header is always built. For external sheets it is replaced by the
        // per-project header, which reads project and customer from the group's first line; groups
        // built by groupLines are never empty.
        TokenStream header = createHeader( employee, end );
        if( external ) {
          header = createHeaderExternal( employee, reportData[i].getDocument(0), start, end );
        }
        // Any report header defined in the report definition is rendered into the custom header
        // stream, so both end up in the header that is set next.
        Block reportHeader = report.getReportHeader();
        if( reportHeader != null ) {
          reportHeader.evaluate( null ).flush( header );
        }
        report.setReportHeader( header );
        
        // The parameter summary becomes the footer first, together with any footer from the
        // definition.
        Block reportFooter = report.getReportFooter();
        if( reportFooter != null ) {
          reportFooter.evaluate( null ).flush( parameterInfo );
        }
        report.setReportFooter( parameterInfo );
        
        double totalSum = 0.0;
        double restTicketsSum = 0.0;
        int numberRestaurantTickets = 0;
        
        boolean spainClient = RealtechUtil.isRealtechSpainVersion(employee);
        // The reimbursement total depends on both the Spain-version check and the external flag.
        totalSum = MonthlyTravelCostSheetModelImpl.getReimbursementAmount(reportData[i], spainClient, external);	
        // Restaurant ticket amounts and counts are summed over the group's lines that carry those
        // fields. For example, lines with 12.50 and 7.50 and ticket counts 2 and 1 give 20.00 and
        // 3.
        for(int j = 0; j < reportData[i].getDocumentCount(); j++) {
          Document reportLineDoc = reportData[i].getDocument(j);
          if(reportLineDoc.hasValue("ReceiptsWithRestaurantTickets")) {
            restTicketsSum += reportLineDoc.doubleValue("ReceiptsWithRestaurantTickets");
          }
          if(reportLineDoc.hasValue("NumberRestaurantTickets")) {
            numberRestaurantTickets += reportLineDoc.intValue("NumberRestaurantTickets");
          }
        }
                
        TokenStream footer = createFooter( employee, totalSum, restTicketsSum, numberRestaurantTickets, external, end );
        // Reads back the footer set above, which now holds the parameter summary, flushes it into
        // the totals stream, and replaces it, so the final footer contains both.
        reportFooter = report.getReportFooter();
        if( reportFooter != null ) {
          reportFooter.evaluate( null ).flush( footer );
        }
        report.setReportFooter( footer );
        
        compoundReport.add( report, true );
      }
      // Files are added to the result only when every group was rendered; the first failing group
      // ends the loop before anything is generated.
      result.addFiles( compoundReport.generate( outputDirectory ) );
    } catch( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage()) );
    } catch( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage()) );
    } catch( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage()) );
    } catch( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage()) );
    }
  
    
    return true;
  }
  
  
  /**
   * Returns the line collections that evaluate renders one by one. The external path returns one
   * collection per distinct project/employee key. The internal path returns a single collection
   * holding all sheet lines, which may be empty.
   */
  private CollectionDocument[] groupLines(
    MonthlyTravelCostSheetModel sheet,
    boolean external
  ) {
    int sheetSize = sheet.size();
    if( external ) {
      Map<SimpleCompoundKey, CollectionDocument> groupMap =
          new HashMap<SimpleCompoundKey, CollectionDocument>();
      
      for(int i = 0; i < sheetSize; i ++ ) {
        Document lineDoc = sheet.get(i);
        // Lines without a project or an employee are left out of the external report entirely.
        if(lineDoc.getValue("Project").isNull() || lineDoc.getValue("Employee").isNull()) continue;
        Value employeeValue = lineDoc.getValue("Employee");
        Value projectValue = lineDoc.getValue("Project");
        if(employeeValue.isNull() || projectValue.isNull()) continue;
          
        String empKey = null;
        try {
          // An unresolvable link is logged and leaves the key part null, so such lines are still
          // grouped, under a null key part.
          empKey = Links.getFirstKey(application, employeeValue.documentLinkValue());
        } catch(DataNotFoundException ex) {
          application.log(ex);
        }
        
        String proKey = null;
        try {
          proKey = Links.getFirstKey(application, projectValue.documentLinkValue());
        } catch(DataNotFoundException ex) {
          application.log(ex);
        }
        
        // Project key first, then employee key; lines sharing both land in the same collection in
        // their sheet order.
        SimpleCompoundKey sck = new SimpleCompoundKey(proKey, empKey);
        
        CollectionDocument reportData = new CollectionDocumentImpl(application);
        
        if(groupMap.containsKey(sck)) {
          reportData = groupMap.get(sck);
        }
        reportData.addDocument(lineDoc);
        groupMap.put(sck, reportData);
      }
      
      // With no groups, a single collection with one new MonthlyTravelCostSheet document is
      // returned, so evaluate can still read a first line for the template and header.
      int max = groupMap.size();
      CollectionDocument[] reportData = new CollectionDocument[1];
      reportData[0] = new CollectionDocumentImpl( application );
      if( max > 0 ) {
        reportData = new CollectionDocument[max];
      } else {
        reportData[0].addDocument( application.create( "MonthlyTravelCostSheet" ) );
      }
      int index = 0;
      // Group order follows the HashMap key iteration, which is unspecified, so the order of
      // reports in the output is not tied to sheet order.
      for(Iterator iterator = groupMap.keySet().iterator(); iterator.hasNext();) {
        reportData[index] = groupMap.get(iterator.next());
        index ++;
      }
      return reportData;
    }
    CollectionDocument[] reportData = new CollectionDocument[1];
    reportData[0] = new CollectionDocumentImpl( application );
    for(int i = 0; i < sheetSize; i++) {
      reportData[0].addDocument(sheet.get(i));
    }
    return reportData;
  }
  
  
  /**
   * Sorgt dafür, dass im Expense Report der Employee Name erscheint
   */
  public TokenStream createHeader( Document employeeDoc, DateTime end ) {
    // Cells are written in sequence into an 8-column table. The counts keep each row at eight
    // cells: three label rows, each followed by a blank row, plus one extra blank row at the end.
    TokenStream stream = new TokenStream();
    
    boolean spainClient = RealtechUtil.isRealtechSpainVersion(employeeDoc); 
    
    DateTime monthBegin = new DateTime(end);
    monthBegin.set(Calendar.DAY_OF_MONTH, 1);
    
    Table headerInfo = new Table( 8 );
    SimpleCell emptyCell = new SimpleCell(" ");
    SimpleCell cell = null;
    SimpleCell titleCell = new SimpleCell(application.getCaption(
      "Application",
      "Travel and Accommodation Expenses"
    ));
    titleCell.setBold(true);
    
    String spaceShort = "      ";
    String spaceLong = "                ";
    
    String employeeName = "";
    String employeeFirstName = "";
    String shortName = "";
    // Missing name parts stay empty strings; the first name is appended as ", FirstName" only when
    // present, so employeeName reads like "Berg, Anna".
    if( !employeeDoc.getValue("Name").isNull() ) {
      employeeName = employeeDoc.stringValue( "Name" );
    }
    if( !employeeDoc.getValue("FirstName").isNull() ) {
      employeeFirstName = employeeDoc.stringValue( "FirstName" );
      employeeName += ", " + employeeFirstName;
    }
    // Without a stored short name, initials are built from the first letter of the first name
    // followed by the first letter of employeeName. For first name "Anna" and name "Berg" this
    // gives "AB".
    if( employeeDoc.hasValue("ShortName") && !employeeDoc.getValue("ShortName").isNull() ) {
      shortName = employeeDoc.stringValue( "ShortName" );
    } else {
      if( employeeFirstName.length() > 0 ) {
        shortName += employeeFirstName.substring(0, 1);
      }
      if( employeeName.length() > 0 ) {
        shortName += employeeName.substring(0, 1);
      }
    }
    // Calendar months are zero-based, so the end date's month is shifted by one and padded to two
    // digits. For example, March gives 2, then "3", then "03".
    String month = ""+ ( end.get(Calendar.MONTH)+1 );
    if( month.length() < 2 ) {
      month = "0" + month;
    }
    String year = ""+end.get(Calendar.YEAR);
    
    String personnelNr = "";
    if( !employeeDoc.getValue("PersonalNumber").isNull() ) {
      personnelNr = employeeDoc.stringValue( "PersonalNumber" );
    }
    
    String costCenter = "";
    if( !employeeDoc.getValue("CostCenter").isNull() ) {
      costCenter = employeeDoc.stringValue( "CostCenter" );
    }
    
    String branch = "";
    if( !employeeDoc.getValue("Filiale").isNull() ) {
      branch = employeeDoc.stringValue( "Filiale" );
    }

    String department = "";
    if( !employeeDoc.getValue("Department").isNull() ) {
      department = employeeDoc.stringValue( "Department" );
    }
    
    try {
      stream.write(headerInfo);
      
      stream.write(titleCell);
      stream.write(new SimpleCell(spaceShort));
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Name:"
      ));
      cell.setBold(true);
      stream.write(cell);
      
      stream.write(new SimpleCell( "  " + employeeName + spaceLong ));
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Month/Year:"
      ));
      cell.setBold(true);
      stream.write(cell);
      
      stream.write(new SimpleCell(  "  " + month + "/" + year + spaceLong));
     
      
      // The Spain version blanks the location, firm, residence and initials labels, and in the
      // initials case also the value, while keeping the cell positions so the rows stay aligned.
      if( !spainClient ) {
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Accounting Location:"
      ));
      } else {
        cell = new SimpleCell( " " );
      }
      cell.setBold(true);
      stream.write(cell);
      stream.write(emptyCell);
      // Fills the eight cells of the blank row that separates the label rows.
      for( int i = 0; i < 8; i++ ) {
        stream.write(emptyCell);  
      }
      // First cell of the second row, standing under the title column.
      stream.write(emptyCell);
      
      
      
      
      stream.write(new SimpleCell(spaceShort));
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Pers.-Nr:"
      ));
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell( "  " + personnelNr + spaceLong));
     
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Empl. cost center:"
      ));
      cell.setBold(true);
      stream.write(cell);
      
      stream.write(new SimpleCell("  " + costCenter + spaceLong));
      
      
      if( !spainClient ) {
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Firm:"
      ));
      } else {
        cell = new SimpleCell( " " );
      }
      cell.setBold(true);
      stream.write(cell);
      stream.write(emptyCell);
      for( int i = 0; i < 8; i++ ) {
        stream.write(emptyCell);  
      }
      
      // First cell of the third row, standing under the title column.
      stream.write(emptyCell);
      
      
      
      
      stream.write(new SimpleCell(spaceShort));
      
      if( !spainClient ) {
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Initials:"
      ));
      } else {
        cell = new SimpleCell( " " );
        shortName = "  ";
      }
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell( "  " + shortName + spaceLong ));
      
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Branch/Dept.:"
      ));
      cell.setBold(true);
      stream.write(cell);
      
      stream.write(new SimpleCell("  " +branch + "/" + department + spaceLong));
      
      
      if( !spainClient ) {
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Residence:"
      ));
      } else {
        cell = new SimpleCell( " " );
      }
      cell.setBold(true);
      stream.write(cell);
      stream.write(emptyCell);
      for( int i = 0; i < 8; i++ ) {
        stream.write(emptyCell);  
      }
      
      // Adds one more blank row after the last separator, so the header ends with two empty rows.
      for( int i = 0; i < 8; i++ ) {
        stream.write(emptyCell);  
      }
      
      
      
      
      stream.close(headerInfo);
    } catch( FormatterException ex ) {
      application.log(ex);
    }
    return stream;
  }
  
  
  
  
  
  /**
   * Sorgt dafür, dass im ExecPart bei Exportbarem Sheet, die
   * verschiednen Zwischenüberschriften und Informationen vorhanden sind
   */
  public TokenStream createHeaderExternal( Document employeeDoc, Document lineDoc, DateTime begin,  DateTime end ) {
    // Lays out a 4-column table. The first row holds the title and the travel expenses caption;
    // each later row starts with two blank cells followed by a bold label and its value for
    // customer, project description, project number, employee and time frame.
    TokenStream stream = new TokenStream();
    Table headerInfo = new Table( 4 );
    SimpleCell emptyCell = new SimpleCell(" ");
    SimpleCell cell = null;
    SimpleCell titleCell = new SimpleCell("SAMPLECORP          ");
    titleCell.setBold(true);
    
    
    String employeeName = "";
    String employeeFirstName = "";
    String customerName = "";
    if(!lineDoc.getValue("Customer").isNull()) {
      // The customer name is the caption of the linked customer document.
      customerName = application.getCaption(lineDoc.documentLinkValue( "Customer" ), false);
    }
    
    String projectName = "";
    if(!lineDoc.getValue("Project").isNull()) {
      Document projectDoc;
      try {
        // An access error while following the project link is swallowed silently, and a datastore
        // error is logged; in both cases the project description stays empty.
        projectDoc = lineDoc.followLink("Project", false);
        if(projectDoc != null && !projectDoc.getValue("Description").isNull()) {
          projectName = projectDoc.stringValue("Description");
        }
      } catch( AccessException ex ) {
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    }
    
    String projectNumber = "";
    if(!lineDoc.getValue("ProjectNumber").isNull()) {
      projectNumber = lineDoc.stringValue("ProjectNumber");
    }
    
    // The employee linked on the line takes precedence; if following the link fails, the evaluated
    // employee is used instead.
    Document tempEmp = employeeDoc;
    if(!lineDoc.getValue("Employee").isNull()) {
      try {
        tempEmp = lineDoc.followLink("Employee");
      } catch( Exception ex ) {
        application.log( ex );
      }
    }

    if( !tempEmp.getValue("Name").isNull() ) {
      employeeName = tempEmp.stringValue( "Name" );
    }
    if( !tempEmp.getValue("FirstName").isNull() ) {
      employeeFirstName = tempEmp.stringValue( "FirstName" );
    }
    
    
    try {
      stream.write(headerInfo);
      
      stream.write(titleCell);
      stream.write(new SimpleCell("   "));
     
      
      cell = new SimpleCell(application.getCaption(
        "Menu",
        "Travel Expenses"
      ));
      cell.setBold(true);
      stream.write(cell);
      stream.write(emptyCell);
      stream.write(emptyCell);
      stream.write(emptyCell);
      cell = new SimpleCell(application.getCaption(
        "Chart",
        "Customer"
      )+":");
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell("  " + customerName));
      stream.write(emptyCell);
      stream.write(emptyCell);
      
      
      cell = new SimpleCell(application.getCaption(
        "Chart",
        "Project Description"
      )+":");
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell("  " + projectName));
      stream.write(emptyCell);
      stream.write(emptyCell);
      
      
      cell = new SimpleCell(application.getCaption(
        "Chart",
        "Project Number"
      )+":");
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell("  " + projectNumber));
      stream.write(emptyCell);
      stream.write(emptyCell);
      
      cell = new SimpleCell(application.getCaption(
        "Chart",
        "Employee"
      )+":");
      cell.setBold(true);
      stream.write(cell);
      stream.write(new SimpleCell("  " + employeeName + " , " + employeeFirstName));
      stream.write(emptyCell);
      stream.write(emptyCell);
      
      cell = new SimpleCell(application.getCaption(
        "Chart",
        "Time Frame"
      )+":");
      cell.setBold(true);
      stream.write(cell);
      // The time frame shows the evaluation start and end dates, not the dates of the group's
      // lines.
      stream.write(new SimpleCell("  " + begin.getDateString() + " - " + end.getDateString()));
      
      
      stream.close(headerInfo);
    } catch( FormatterException ex ) {
      application.log(ex);
    }
    return stream;
  }

  
  /**
   * Lays out an 11-column footer. Row by row it writes a blank row, the total with date and
   * employee signature captions (or blank cells when external), an optional private insurance
   * deduction, another blank row, the optional Spain restaurant ticket totals, and an optional
   * signature line. Amounts use two decimals in the user's locale.
   */
  public TokenStream createFooter( Document employee, double sum, double restTicketsSum, int numberRestaturantTickets, boolean external, DateTime end ) {
	  
	NumberFormat userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());	  
	    
    // The settings component decides whether the signature line is added at the end.
    MonthlyTravelCostSettings settings = application.getComponentOfType( MonthlyTravelCostSettings.class ); 
	    
    TokenStream stream = new TokenStream();
    
    boolean spainClient = RealtechUtil.isRealtechSpainVersion(employee);
    
    int columnsNumber = 11;
    Table footerInfo = new Table( columnsNumber );
    SimpleCell emptyCell = new SimpleCell(" ");
    SimpleCell cell = null;
    
    String spaceLong = "                             ";
    
    try {
      stream.write(footerInfo);
      
      for( int i = 0; i < columnsNumber; i++ ) {
        stream.write(emptyCell);
      }
      
      // Four wide cells push the total label to the fifth column; with amount and currency the row
      // reaches seven cells and is completed to eleven below.
      stream.write(new SimpleCell(spaceLong));
      stream.write(new SimpleCell(spaceLong));
      stream.write(new SimpleCell(spaceLong));
      stream.write(new SimpleCell(spaceLong));
      
      cell = new SimpleCell(application.getCaption(
        "Application",
        "Total sum"
      )+":");
      
      if(spainClient) {
    	  cell = new SimpleCell(application.getCaption("Application", "Total sum expenses") + ":");
      }
      
      cell.setBold(true);
      stream.write(cell);
     
      // The currency label defaults to the application's default currency. When the MultiCurrency2
      // module is active it is replaced by the employee's currency constant.
      Projectile projectile = application.getComponentOfType( Projectile.class);
      String defaultCurrency = projectile.getDefaultCurrency().getPrintConstant();
      
      if(application.hasModule("MultiCurrency2")) {
    	  defaultCurrency = MultiCurrencyUtils.getCurrencyConstant(application, employee);
      }
    
      stream.write(new SimpleCell(StringUtils.printPrecision(sum, 2, null, userNumberFormat)));
      stream.write(new SimpleCell(defaultCurrency));
      
      // Both branches add four cells, completing the eleven-cell total row.
      if(!external) {
        
        stream.write(new SimpleCell(spaceLong));
        
        
        cell = new SimpleCell(application.getCaption(
          "Document",
          "Date"
        ));
        cell.setBold(true);
        stream.write(cell);
        stream.write(new SimpleCell(spaceLong));
        
        
        cell = new SimpleCell(application.getCaption(
          "Document",
          "Employee"
        ));
        cell.setBold(true);
        stream.write(cell);
        
      } else {
        stream.write(new SimpleCell(spaceLong));
        stream.write(new SimpleCell(spaceLong));
        stream.write(new SimpleCell(spaceLong));
        stream.write(new SimpleCell(spaceLong));
      }
      
      // Deduct the own contribution to a private insurance from the contract valid at the end date
      DocumentTemplate contractTemp = application.getTemplate("EmployeeContract");
      // The deduction is considered only if the contract template defines both fields. It is
      // applied only when a contract valid at the end date exists, has private insurance set, and
      // shows the own contribution field.
      if((contractTemp.hasValue("PrivatInsurance") && contractTemp.hasValue("OwnContribution"))) {
        Employee empUtil = new Employee(employee);
        Document contract = empUtil.getContract(end);
        
        double ownContribution;
        if(contract != null && contract.hasValue("PrivatInsurance") && contract.booleanValue("PrivatInsurance") &&
            contract.isVisible(contract.getIndex("OwnContribution"))) {
          ownContribution = contract.doubleValue("OwnContribution"); 
          
          // Four blanks, label, amount and currency, then eight blanks, finish one row and indent
          // the next by four cells, so the final amount sits in the same columns as the deduction.
          for(int i=0; i<4; i++) {
            stream.write(emptyCell);
          }
          
          cell = new SimpleCell(application.getCaption(
              "Application",
              "Less own contribution private insurance"
            )+":");
            cell.setBold(true);
            stream.write(cell);
          
            stream.write(new SimpleCell(StringUtils.printPrecision(ownContribution, 2, null, userNumberFormat)));
            stream.write(new SimpleCell(defaultCurrency));
            
            for(int i=0; i<8; i++) {
              stream.write(emptyCell);
            }
            
            cell = new SimpleCell(application.getCaption(
                "Application",
                "Final amount"
              )+":");
              cell.setBold(true);
              stream.write(cell);

              // The final amount subtracts the contribution from the total. For example, 250.00
              // with an own contribution of 40.00 prints 210.00.
              stream.write(new SimpleCell(StringUtils.printPrecision(sum-ownContribution, 2, null, userNumberFormat)));
              stream.write(new SimpleCell(defaultCurrency));
              
              for(int i=0; i<4; i++) {
                stream.write(emptyCell);
              }
        }
      }
      
      for( int i = 0; i < columnsNumber; i++ ) {
        stream.write(emptyCell);
      }
      
      
      
      // Restaurant ticket totals for the Spain version
      if(spainClient) {
        stream.write(new SimpleCell(spaceLong));
      
        stream.write(new SimpleCell(spaceLong));
        
        stream.write(new SimpleCell(spaceLong));
      
        stream.write(new SimpleCell(spaceLong));
      
   
        
        cell = new SimpleCell(application.getCaption(
          "Application",
          "Total sum restaurant tickets"
        )+":");
        cell.setBold(true);
        stream.write(cell);
      
        stream.write(new SimpleCell(StringUtils.printPrecision(restTicketsSum, 2, null, userNumberFormat)));
        stream.write(new SimpleCell(defaultCurrency));
        
        for(int i=0; i<4; i++) {
          stream.write(emptyCell);
        }
        
        stream.write(new SimpleCell(spaceLong));
        
        stream.write(new SimpleCell(spaceLong));
        stream.write(new SimpleCell(spaceLong));
        stream.write(new SimpleCell(spaceLong));
        
        cell = new SimpleCell(application.getCaption(
            "Application",
            "Total number restaurant tickets"
          )+":");
          cell.setBold(true);
          stream.write(cell);
            
          stream.write(new SimpleCell(StringUtils.printPrecision(numberRestaturantTickets, 0, null, userNumberFormat)));
          stream.write(new SimpleCell("  "));
          
          for(int i=0; i<4; i++) {
            stream.write(emptyCell);
          }
      }
      
      // Two blank rows come first. The underscore line is as long as the localized "Signing"
      // caption, so a seven-character caption gives seven underscores; each of the two cells is
      // padded with ten blanks to fill its row.
      if( settings.showSignatureLine() ) {
        for( int i = 0; i < columnsNumber*2; i++ ) {
          stream.write(emptyCell);
        }
        String underscore = "";
        String signatureName = Loc.name( "Signing" ).toString( application );
        for( int i = 0; i < signatureName.length(); i++  ) {
          underscore += "_";
        }
      
        cell = new SimpleCell(underscore);
        stream.write(cell);
        for( int i = 0; i < columnsNumber-1; i++ ) {
          stream.write(emptyCell);
        }
      
        cell = new SimpleCell(signatureName);
        stream.write(cell);
        for( int i = 0; i < columnsNumber-1; i++ ) {
          stream.write(emptyCell);
        }
      }
      
      stream.close(footerInfo);
    } catch( FormatterException ex ) {
      application.log(ex);
    }
    return stream;
  }
  
  @Override
  public void registerChart() {
    // Registers this class under the assessment chart category with the travel costs name.
    ChartRegistry.registerChart(
      "AssessmentChart",
      "TravelCosts",
      this.getClass()
    );
  }

   public byte getType() {
     return 2;
   }
  
  
  
  
  @Override
  public DocumentTemplate[] createReportSamples() {
    // Offers the chart document type's template as the only sample for report design.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate( chartDocumentType );
    return samples;
  }
  
  @Override
  public boolean isDesigneableReport() {
    return true;
  }
  
  /**
   * Returns the same list instance that evaluate appends to, holding the reports built without the
   * custom header and footer.
   */
  public List<Report> getReports() {
    return reports;
  }
  
  @Override
  public void createSessionTemplates( Application application ) {
    // Called from both application constructors, so the line template exists before evaluate runs.
    MonthlyTravelCostSheetModelImpl.createTemplate( application, chartDocumentType );
  }
  
  @Override
  public void createGlobalTemplates() {
  }
}
