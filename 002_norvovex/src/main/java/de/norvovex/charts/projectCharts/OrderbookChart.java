/*
 * Builds the order book report. It picks the projects that came through the chart filter, reduced
 * to their top-level projects, or else all top-level projects that are neither passive nor
 * archived. It turns each project into report lines of fixed-price, expense and total amounts and
 * writes the generated report files into the chart result. evaluate stores the Start and End
 * parameters in the begin and end fields, and fillReportDocuments later passes them to
 * OrderbookEntry.createEntry, so evaluate must set them first. The "Orderbook" session template
 * created in the constructor declares every field the report lines carry.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class OrderbookChart extends AbstractReportBasedChart {
  private static final String chartDocumentType = "Orderbook";
  /**
   * Period bounds written by evaluate on each call and read by fillReportDocuments, where null
   * means the bound was not given. Because they are instance fields, a fill always sees the values
   * of the most recent evaluate.
   */
  private DateTime begin, end;

  public OrderbookChart() {
    super();
  }

  /**
   * Session templates are created during construction, so the "Orderbook" line fields exist before
   * any evaluation runs.
   */
  public OrderbookChart( Application application ) {
    super( application, chartDocumentType );
    createSessionTemplates( application );
  }

  /**
   * Returns false, with "No data found", only when no report line was produced. Once there is data
   * it returns true even if report generation fails; in that case result is marked invalid and
   * carries the exception message.
   */
  public boolean evaluate( Document chartParameters, ChartResult result ) {

    // Time spans
    if( !chartParameters.getValue( "Start" ).isNull() )
      begin = chartParameters.dateValue( "Start" );
    else
      begin = null;

    if( !chartParameters.getValue( "End" ).isNull() )
      end = chartParameters.dateValue( "End" );
    else
      end = null;

    // The filter combines the Project filter elements with the ProjectChart configuration file to
    // resolve chartParameters into source collections keyed by document type.
    ChartInputDataFilter filter =
        new ChartInputDataFilter( application, 
                                  new OrderbookChartFilter( application ), 
                                  application.fullname( "./config/charts/ProjectChart.xml" ) );
    Map<String,CollectionDocument> data = filter.getSourceData( chartParameters, false );
    
    // Read projects from input data
    CollectionDocument projects = data.get("Project");
    // A missing "Project" entry means no project selection came with the parameters.
    if( projects == null ) {
      // take all top-level-Projects - if no projects are given as inputdata
      Query q = new Query();
      q.setAccessControl( false );
      q.setDocumentType("Project");
      // Matching an empty ParentProject keeps only projects without a parent, that is, top-level
      // projects.
      q.add(Query.exp( "ParentProject", "=", new Value("") ));
      // Filter out passive and archived projects
      q.add(Query.exp( "Active", "!=", new Value(ProjectActivity.PASSIVE.toString()) ));
      q.add(Query.exp( "Active", "!=", new Value(ProjectActivity.ARCHIVED.toString()) ));
      q.setSorting( new DescriptiveSorting( application ) );
      projects = application.performQuery( q );
    } else {
      // But - if there are projects given - take (only) the top-level projects of given project hierarchy
      projects = projectile.getTopProjects( projects );
      // The given selection is sorted with the descriptive sorting, the same kind the query path
      // applies.
      projects.getCollection().sort( application.getDescriptiveSorting() );
    }
    
    // Lines arrive in sort-map key order, so the first line used below for the template is the
    // first line in report order.
    CollectionDocument reportData = fillReportDocuments( projects );
    
    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, super.chartParameters );
    if( reportData.getDocumentCount() > 0 ) {
      // Set template from report data
      Document line = reportData.getDocument( 0 );
	    // The report template comes from the first line; if that line has none, one is built from
	    // it with createChartTemplate.
	    DocumentTemplate template = line.getTemplate();
      if( template == null )
        template = createChartTemplate( line );
	    reportDefinition.setTemplate( template );
    
      // Falls back to DEFAULT when Display is empty, when forName throws ClassNotFoundException
      // for an unknown name, or when CHART is requested.
      OutputFormat format = OutputFormat.DEFAULT;
      try {
	      if( !chartParameters.getValue( "Display" ).isNull() ) {
	        String formatString = chartParameters.stringValue( "Display" );
	        format = OutputFormat.forName( formatString );
	        if( format == OutputFormat.CHART ) // chart is not a valid output format for a report, therefor we take the DEFAULT format if Chart is desired
            format = OutputFormat.DEFAULT;
	      }
      }
      catch( ClassNotFoundException ex ) {
	      application.log( ex );
	      format = OutputFormat.DEFAULT;
      }
      
      // Index 0 of the returned array is the directory the report is written to; index 1 is the
      // download directory.
      String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
      String outputDirectory = fileNames[ 0 ];
      String downloadDirectory = fileNames[ 1 ];
      // The servlet URL is used when running as a servlet; otherwise the ApplicationURL system
      // property is converted to text.
      String urlBase = null;
      if( application instanceof ServletApplication )
	      urlBase = ((ServletApplication) application).getServletURL();
      else
	      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
      
      try {
	      // Files are added only when generate succeeds; each of the three exception kinds is
	      // logged and turned into an invalid result carrying its message.
	      Report report = Report.createReport( reportDefinition, reportData, format, urlBase, chartParameters );
	      result.addFiles( report.generate( outputDirectory ) );
      }
      catch( ParseException ex ) {
	      application.log( ex );
	      result.setValid( false );
	      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch( ApplicationException ex ) {
	      application.log( ex );
	      result.setValid( false );
	      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch( IOException ex ) {
	      application.log( ex );
	      result.setValid( false );
	      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }


      return true;
    }
    else {
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }
  }

  /**
   * Builds one line per project that yields an entry, plus one subtotal line per configured
   * category and type. It then replaces TurnoverPartTotal with each line's percentage share of the
   * overall turnover. Projects for which createEntry returns null contribute nothing.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects ) {
    CollectionDocument result = new CollectionDocumentImpl( application );
    
    // Read lines to summarize from customization
    Document orderbookConfig = projectile.getCustomization( "Chart_Orderbook" );
    Set sumLineSet = new HashSet();
    if( orderbookConfig != null ) { //Is the customization already defined?
      // The customization is read as ContractCategory<i>/ContractType<i> pairs after one further
      // value: a size of 7 gives (7-1)/2 = 3 pairs, indices 0 to 2, and a size of 0 or 1 gives
      // none.
      int size = ( orderbookConfig.size() - 1 ) / 2;
      String[] categories = new String[size];
      String[] types = new String[size];
      for( int i=0; i < size ; i++ ) {
        String categoryN = orderbookConfig.stringValue( "ContractCategory" + i );
        String typeN = orderbookConfig.stringValue( "ContractType" + i );
        categories[i] = categoryN;
        types[i] = typeN;
      }
      // Create the set of compound keys for doc-comparison
      for( int i = 0; i < size; i++ ) {
        // A pair missing either part is dropped, so it can never trigger summarizing.
        if( categories[i] != null && types[i] != null ) {
          String category = categories[i];
          String type = types[i];
          SimpleCompoundKey scc = new SimpleCompoundKey( category, type );
          sumLineSet.add( scc );
        }
      }
    }

    // The TreeMap keys decide the report order: category caption first, then contract type, then
    // the third component.
    SortedMap sortMap = new TreeMap();
    
    double overallTurnover = 0.0;
    for( int i = 0; i < projects.getDocumentCount(); i++ ) {
      Document project = projects.getDocument(i);

      String contractCategory = ""; // Invoice or Offer
      String contractType = ""; // Fixed or expense order
      DocumentLink customerLink = null;
      String projectNumber = "";
      String active = "";

      // Projects without these fields keep the empty string and are keyed under it.
      if( project.hasValue("ContractCategory") && !project.getValue("ContractCategory").isNull() )
        contractCategory = project.stringValue("ContractCategory");
      if( project.hasValue("ContractType") && !project.getValue("ContractType").isNull() )
        contractType = project.stringValue("ContractType");
      if( !project.getValue("Customer").isNull() )
        customerLink = project.documentLinkValue("Customer");
      // Description takes precedence over Number for the ProjectNumber column.
      if( !project.getValue("Description").isNull() )
        projectNumber = project.stringValue("Description");
      else
        if( !project.getValue("Number").isNull() )
          projectNumber = project.stringValue("Number");

      // Active is stored as its localized caption, not as the raw value.
      if( !project.getValue("Active").isNull() )
        active = application.getCaption("Value.Activity", project.stringValue("Active") );

      // Summarize data for entry
      OrderbookEntry entry = OrderbookEntry.createEntry(project, begin, end, application);

      if( entry != null ) {
        // The sort key uses the localized category caption, while sumKey compares the raw category
        // and type values against the customization.
        String sortKey = application.getCaption("Value.ContractCategory", contractCategory );
        SimpleCompoundKey sumKey = new SimpleCompoundKey( contractCategory, contractType );
        // A project whose raw pair is not configured gets a single line that carries all of its
        // amounts.
        if( !sumLineSet.contains( sumKey ) ) {
          // Insert now the collected entry
          Document lineDoc = application.createDocument("Orderbook");
          lineDoc.setValue("TypeKey", contractCategory);
          lineDoc.setValue("TypeCaption", application.getCaption("Chart", contractCategory) );
          lineDoc.setValue("ContractorGroup", contractType );
          lineDoc.setValue("Contractor", customerLink);
          lineDoc.setValue("ProjectNumber", projectNumber);
          lineDoc.setValue("Active", active);
          lineDoc.setValue("TurnoverFixed", entry.getTurnoverFixed());
          lineDoc.setValue("OfferInvoiceDiffFixed", entry.getDiffOffersInvoicesFixed());
          lineDoc.setValue("OpenOffersFixed", entry.getOpenOffersFixed());

          lineDoc.setValue("TurnoverExpense", entry.getTurnoverExpense());
          lineDoc.setValue("OfferInvoiceDiffExpense", entry.getDiffOffersInvoicesExpense());
          lineDoc.setValue("OpenOffersExpense", entry.getOpenOffersExpense());

          // overallTurnover adds each project once in either branch; subtotal lines never add to
          // it again.
          overallTurnover += entry.getTurnoverTotal();
          lineDoc.setValue("TurnoverTotal", entry.getTurnoverTotal());
          // A placeholder only; the real share is set in the pass after the loop.
          lineDoc.setValue("TurnoverPartTotal", 0.0 );
          lineDoc.setValue("OfferInvoiceDiffPartTotal", entry.getDiffOffersInvoicesTotal());
          lineDoc.setValue("OpenOffersPartTotal", entry.getOpenOffersTotal());

          SimpleCompoundComparable lineCompKey = new SimpleCompoundComparable( sortKey, contractType, projectNumber + "\0" + i );
          // The appended index keeps projects with the same caption, type and number on lines of
          // their own.
          sortMap.put( lineCompKey, lineDoc );
        }
        else {
          //--------------------------------- Summarize your current entry
          Document sumLineDoc = application.createDocument("Orderbook");
          // All projects with the same category caption and type share this one key. The first
          // such project creates a fresh document, and later ones fetch the stored one and add to
          // it.
          SimpleCompoundComparable lineCompKey = new SimpleCompoundComparable( sortKey, contractType, " " ); //The blank for sorting order
          if( sortMap.containsKey( lineCompKey ) )
            sumLineDoc = (Document) sortMap.get( lineCompKey );

          sumLineDoc.setValue("TypeKey", contractCategory);
          sumLineDoc.setValue("TypeCaption", application.getCaption("Chart", contractCategory) );
          sumLineDoc.setValue("ContractorGroup", contractType );

          // Amounts accumulate across the grouped projects; for example, TurnoverFixed values of
          // 100 and then 50 leave 150 on the subtotal line.
          sumLineDoc.setValue("TurnoverFixed", sumLineDoc.doubleValue("TurnoverFixed") + entry.getTurnoverFixed());
          sumLineDoc.setValue("OfferInvoiceDiffFixed", sumLineDoc.doubleValue("OfferInvoiceDiffFixed") + entry.getDiffOffersInvoicesFixed());
          sumLineDoc.setValue("OpenOffersFixed", sumLineDoc.doubleValue("OpenOffersFixed") + entry.getOpenOffersFixed());

          sumLineDoc.setValue("TurnoverExpense", sumLineDoc.doubleValue("TurnoverExpense") + entry.getTurnoverExpense());
          sumLineDoc.setValue("OfferInvoiceDiffExpense", sumLineDoc.doubleValue("OfferInvoiceDiffExpense") + entry.getDiffOffersInvoicesExpense());
          sumLineDoc.setValue("OpenOffersExpense", sumLineDoc.doubleValue("OpenOffersExpense") + entry.getOpenOffersExpense());

          overallTurnover += entry.getTurnoverTotal();
          sumLineDoc.setValue("TurnoverTotal", sumLineDoc.doubleValue("TurnoverTotal") + entry.getTurnoverTotal());
          sumLineDoc.setValue("TurnoverPartTotal", sumLineDoc.doubleValue("TurnoverPartTotal") + 0.0 );
          sumLineDoc.setValue("OfferInvoiceDiffPartTotal", sumLineDoc.doubleValue("OfferInvoiceDiffPartTotal") + entry.getDiffOffersInvoicesTotal());
          sumLineDoc.setValue("OpenOffersPartTotal", sumLineDoc.doubleValue("OpenOffersPartTotal") + entry.getOpenOffersTotal());
          // For an existing key this stores the same document again, so later projects keep adding
          // to it.
          sortMap.put( lineCompKey, sumLineDoc );

          //--------------------------------- Insert your current entry itself
          Document lineDoc = application.createDocument("Orderbook");
          lineDoc.setValue("TypeKey", contractCategory);
          lineDoc.setValue("TypeCaption", application.getCaption("Chart", contractCategory) );
          lineDoc.setValue("ContractorGroup", contractType );
          lineDoc.setValue("Contractor", customerLink);
          lineDoc.setValue("ProjectNumber", projectNumber);
          lineDoc.setValue("Active", active);
          
          SimpleCompoundComparable lineCompKey2 = new SimpleCompoundComparable( sortKey, contractType, projectNumber + "\0" + i );
          // The same index suffix as for ungrouped lines keeps each detail line separate from the
          // others and from the subtotal key " ".
          sortMap.put( lineCompKey2, lineDoc );
        }
      }
    }
    
    //--------------------------------- Calculate shares of turnover
    for( Iterator iterator = sortMap.keySet().iterator(); iterator.hasNext(); ) {
      // The share is the line's TurnoverTotal divided by overallTurnover times 100, so 250 of 1000
      // gives 25.0. Subtotal lines get the share of their summed total. When overallTurnover is
      // not positive, the step is skipped and the earlier values stay.
      Document lineDoc = (Document) sortMap.get( iterator.next() );

      double projectTurnover = lineDoc.doubleValue("TurnoverTotal");
      if( overallTurnover > 0 ) {
        double percentageTurnover = projectTurnover / overallTurnover * 100.0;
        lineDoc.setValue( "TurnoverPartTotal", percentageTurnover);
      }
   }
  
    // Copies the lines into the result in key order, which becomes the report's line order.
    for( Iterator iterator = sortMap.keySet().iterator(); iterator.hasNext(); ) {
      Document lineDoc = (Document) sortMap.get( iterator.next() );
      result.addDocument( lineDoc );
    }    
    return result;
  }
  
  /** Register chart */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart( "ProjectChart", "PerformOrderbookChart", this.getClass() );
  }

  /**
   * @return the chart type (dynamic table)
   */
  public byte getType() {
    return 2;
  }

  /** Get report samples */
  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[1];
    // The only sample is the application's template for the "Orderbook" document type.
    samples[0] = application.getTemplate( chartDocumentType );
    return samples;
  }

  /** The report of this chart can be designed */
  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  /** Create the local session-templates (which are related to this chart) */
  @Override
  public void createSessionTemplates(Application application) {
    try {
    DocumentHelper dh = new DocumentHelper();
    // Each put describes one field; the 16 fields declared here are the ones fillReportDocuments
    // sets on a full line.
    dh.put( "DocumentType=" + chartDocumentType );
    // TypeKey is hidden with Visible=0; the category is shown through TypeCaption instead.
    dh.put( "FieldName=TypeKey IsKey=0 Type=STRING Visible=0 Descriptive=0" );
    dh.put( "FieldName=TypeCaption IsKey=0 Type=STRING Descriptive=0 Caption=Type" );
    dh.put( "FieldName=ContractorGroup IsKey=0 Type=STRING Descriptive=0" );
    dh.put( "FieldName=Contractor IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
    dh.put( "FieldName=ProjectNumber IsKey=0 Type=STRING CaptionsCategory=Document Descriptive=0" );
    dh.put( "FieldName=Active IsKey=0 Type=STRING Descriptive=0" );
    dh.put( "FieldName=TurnoverFixed IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OfferInvoiceDiffFixed IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OpenOffersFixed IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=TurnoverExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OfferInvoiceDiffExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OpenOffersExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=TurnoverTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=TurnoverPartTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OfferInvoiceDiffPartTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    dh.put( "FieldName=OpenOffersPartTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

    Document template = dh.getDocument( application );
    // The chart template built from the helper document is registered as session template
    // "Default". A DuplicateValueException is only logged, so the constructor still completes.
    Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
    } catch( DuplicateValueException ex ) { application.log(ex); }
  }
  
  /** Global templates: none are created for this chart */
  @Override
  public void createGlobalTemplates() {
  }

}
