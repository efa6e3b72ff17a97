/*
 * Builds a downloadable report of CRM offers whose last CRM change falls on or after a start date.
 * The offers come from the selected projects, or from all offer headers when no projects are
 * selected. evaluate resolves the date range and the source data, then calls fillReportDocuments,
 * which keeps only offers whose project passes the business-area, classification and project-type
 * lists from the Projectile customization. It turns each kept offer into one line through
 * CRMExportUtils, then renders the lines with the report definition for this chart type.
 * createSessionTemplates defines the 31-field line layout that the report relies on.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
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
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.modules.export.util.CRMExportUtils;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Assessment chart that produces a file-based report rather than a graphic; the lines it reports
 * on are built in fillReportDocuments.
 */
public class ReportCRMExportOffers extends AbstractReportBasedChart {
  
  /**
   * Used as the document type of every report line, the name of the session template and the key
   * for the report definition, so all three must stay in step.
   */
  private static final String chartDocumentType = "ReportCRMExportOffers";

  public ReportCRMExportOffers() {
  }

  /**
   * Registers the line layout as soon as the chart is bound to an application, before any
   * evaluation creates lines of this type.
   */
  public ReportCRMExportOffers( Application application ) {
    super( application, chartDocumentType );
    createSessionTemplates( application );
  }

  /**
   * Returns true whenever at least one line was built, even if report generation later fails;
   * failures show up only through result.setValid(false) and the error message. Returns false only
   * when no offer passed the filters.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    DateTime  start = parameters.dateTimeValue( "Start" );
    DateTime  end = parameters.dateTimeValue( "End" );

        // The default period applies only when both bounds are missing; if just one is given, the
        // other stays null.
        if( start == null && end == null ) {
          TimePeriod period = DateUtils.createPeriod( (byte) 32 );
          start = period.getStart();
          end   = period.getEnd();
        }
        
        // The filter resolves the user's selection in parameters into collections of source
        // documents keyed by document type.
        ChartInputDataFilter filter =
          new ChartInputDataFilter(
            application, 
            new ReportGroupedInvoiceFilter( application ),
            Fullname.fullname( "./config/charts/ChartCost.xml" ) );
          
        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        // May be null when no projects were selected, which fillReportDocuments treats as a
        // request for all offers.
        CollectionDocument projects = data.get( "Project" );
        CollectionDocument reportData = fillReportDocuments( projects, start, end );
        
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

        // The first line's template serves as the column layout for the whole report, so every
        // line is expected to share it.
        if( reportData.getDocumentCount() > 0 ) {
          Document  line = reportData.getDocument( 0 );
          DocumentTemplate  template = line.getTemplate();
          
          // Falls back to a template derived from the line itself when the created document
          // carries none.
          if( template == null )
            template = createChartTemplate( line );
          
          reportDefinition.setTemplate( template );

          OutputFormat  format = OutputFormat.DEFAULT;
          
          try {
            if( !parameters.getValue( "Display" ).isNull() ) {
              format = OutputFormat.forName( parameters.stringValue( "Display" ) );

              // A chart output format is replaced by the default format, so this class always
              // emits a report file.
              if( format == OutputFormat.CHART )
                format = OutputFormat.DEFAULT;
            }
          }
          catch( ClassNotFoundException ex ) {
            // An unknown Display name does not abort the run; the report is produced in the
            // default format instead.
            application.log( ex );
            format = OutputFormat.DEFAULT;
          }

          String[]    fileNames =
            application.getDownloadableDirectories( "./charts", "$charts", true );
          // Only the first downloadable directory is used as the target for generated files.
          String      outputDirectory = fileNames[ 0 ];
          String      urlBase = null;

          // Outside a servlet the base URL comes from a system property; the string concatenation
          // turns a missing property into the text "null" rather than a null reference.
          if( application instanceof ServletApplication )
            urlBase = ( (ServletApplication) application ).getServletURL();
          else
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            
          try {
            Report      report = Report.createReport( reportDefinition, reportData, format,
                                                      urlBase, parameters );
            // The new footer is assembled in a fresh token stream: the default parameter
            // description is written first, then the evaluated content of any footer from the
            // report definition is appended after it.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo( this ).
            format( application, parameterInfo );

            Block       reportFooter = report.getReportFooter();

            if( reportFooter != null ) {
              reportFooter.evaluate( null ).flush( parameterInfo );
            }

            // Replaces the definition's footer with the combined stream, so the parameter summary
            // always precedes the original footer text.
            report.setReportFooter( parameterInfo );
            result.addFiles( report.generate( outputDirectory ) );
          }
          catch( ParseException ex ) {
            // All four failure types are handled the same way: logged, the result marked invalid
            // and the exception message passed through without a category.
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
          catch( BaseException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
          }
          
          return( true );
        }
        else {
          result.setValid( false );
          result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
          return( false );
        }
  }


  

  
  /**
   * Builds one line per qualifying offer. Offers are first collected by date, then filtered
   * through their linked project, and finally skipped when they have no offer lines.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects, DateTime start, DateTime end ) {
      CollectionDocument result = new CollectionDocument( application );

      
      // Each filter list defaults to an empty list, so a missing customization or a missing key
      // leaves that list empty.
      Document config = projectile.getCustomization("Projectile");
      ValueList unitFilterOffers = new ValueList(application);
      ValueList classificationFilterOffers = new ValueList(application);
      ValueList projectTypeFilterOffers = new ValueList(application);
      if(config != null){
        if(config.hasValue("BuinessAreaFilter2"))
          unitFilterOffers = config.collectionValue("BuinessAreaFilter2");
        if(config.hasValue("ClassificationFilter2"))
         classificationFilterOffers = config.collectionValue("ClassificationFilter2");
        if(config.hasValue("ProjectTypeFilter2"))
         projectTypeFilterOffers = config.collectionValue("ProjectTypeFilter2");
        
      }

      
      CollectionDocument offers = new CollectionDocument( application );

      // With no project selection the query covers every offer header changed on or after start.
      if(projects == null) {
                Query query = Query.create( false, "OfferHeader" );

                query.add( "LastChangeCRM", ">=", new Value(start));

                offers = application.performQuery( query );

      }
      else {

        // Each project contributes its own offers that match the same date expression; they are
        // appended to one collection, so the later loop treats all offers alike.
        for(int p = 0; p < projects.getDocumentCount(); p++) {
          Document project = projects.getDocument( p );
          Project projectUtil = new Project( project );

          Vector exps = new Vector();
          exps.add( Query.exp( "LastChangeCRM", ">=", new Value( start ) ) );

          CollectionDocument pOffers = projectUtil.getActualOfType( true, false, "OfferHeader", new Vector(), exps );
          offers.add( pOffers, false );
        }

      }

      // useProject starts false for each offer, so an offer whose project link is missing or
      // cannot be followed is dropped.
      for(Document offer: offers) {
        boolean useProject = false;

        try {
                        Document project = offer.followLink( "Project", false );
                        if(project != null) {
                            // The business area is read two links away, through the project's
                            // unit, rather than from the project itself.
                            Value businessArea = project.getLinked( "Unit.BusinessArea2", false );
                            Value classification = project.getValue( "ProjectClassification" );
                            Value projectType = project.getValue( "ProjectType" );

                            // The classification and project-type lists exclude matching values,
                            // while the business-area list must contain the value. For example,
                            // with business areas [A], excluded classifications [X] and no
                            // excluded types, a project in area A with classification Y passes,
                            // while one in area A with classification X fails. With an empty
                            // business-area list no offer passes.
                            if(!classificationFilterOffers.contains( classification ) && !projectTypeFilterOffers.contains( projectType ) && unitFilterOffers.contains( businessArea ))
                                useProject = true;
                        }

                  }
                  catch( Exception ex ) {
                      // Any exception while reading the project is logged and only that offer is
                      // skipped; the loop continues with the next one.
                      application.log( ex );
                  }

        if(useProject) {

                        ValueList offerLines = offer.collectionValue( "OfferLines" );
                        // Offers without offer lines produce no report line, even when their
                        // project passes the filters.
                        if(offerLines.size() > 0) {

                            // Each line is a fresh document of the chart type; CRMExportUtils
                            // copies the offer data into its generic fields.
                            Document line = application.create( chartDocumentType );
                            CRMExportUtils.fillDocumentOffer( line, offer, application );
                            
                            result.addDocument( line );
                        }
        }
      }
      return( result );
  }


  /**
   * Makes the chart available under the assessment chart group with the given action name.
   */
  public void registerChart() {
    ChartRegistry.registerChart( "AssessmentChart", "PerformReportCRMExportOffers",
                                  getClass() );
  }
  


  public byte getType() {
    return( 2 );
  }


  /**
   * Offers the single template of the chart document type as the sample layout for report design.
   */
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[]  samples = new DocumentTemplate[ 1 ];

    samples[ 0 ] = application.getTemplate( chartDocumentType );

    return( samples );
  }


  @Override
public boolean isDesigneableReport() {
    return( true );
  }
  
  /**
   * Declares the line layout as a session template. A DuplicateValueException from the helper is
   * logged, and the template is then not added.
   */
  public void createSessionTemplates( Application application ) {
    try {
      DocumentHelper  dh = new DocumentHelper();

      dh.put( "DocumentType="+chartDocumentType );
      // Every field is a non-key string except Field23 and Field24, which are floats; captions are
      // looked up in the CRMOffer caption category.
      dh.put( "FieldName=Field1 IsKey=0 Type=STRING Caption=FI71 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field2 IsKey=0 Type=STRING Caption=FI72 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field3 IsKey=0 Type=STRING Caption=KP77 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field4 IsKey=0 Type=STRING Caption=KP78 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field5 IsKey=0 Type=STRING Caption=PR5001 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field6 IsKey=0 Type=STRING Caption=PR5002 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field7 IsKey=0 Type=STRING Caption=PR7001 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field8 IsKey=0 Type=STRING Caption=PR8 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field9 IsKey=0 Type=STRING Caption=PR10 CaptionsCategory=CRMOffer" );

      dh.put( "FieldName=Field10 IsKey=0 Type=STRING Caption=PR24 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field11 IsKey=0 Type=STRING Caption=PR7005 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field12 IsKey=0 Type=STRING Caption=PR4005 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field13 IsKey=0 Type=STRING Caption=PR7002 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field14 IsKey=0 Type=STRING Caption=PR72 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field15 IsKey=0 Type=STRING Caption=PR7017 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field16 IsKey=0 Type=STRING Caption=PR7018 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field17 IsKey=0 Type=STRING Caption=PR7003 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field18 IsKey=0 Type=STRING Caption=PR7004 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field19 IsKey=0 Type=STRING Caption=PR7005 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field20 IsKey=0 Type=STRING Caption=PR7019 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field21 IsKey=0 Type=STRING Caption=PR7009 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field22 IsKey=0 Type=STRING Caption=PR7020 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field23 IsKey=0 Type=FLOAT Caption=PR7011 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field24 IsKey=0 Type=FLOAT Caption=PR7013 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field25 IsKey=0 Type=STRING Caption=PR7014 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field26 IsKey=0 Type=STRING Caption=PR7015 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field27 IsKey=0 Type=STRING Caption=PR7016 CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field28 IsKey=0 Type=STRING Caption=FIEndCustomer CaptionsCategory=CRMOffer" );

      dh.put( "FieldName=Field29 IsKey=0 Type=STRING Caption=KPEndCustomer CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field30 IsKey=0 Type=STRING Caption=ProjectStart CaptionsCategory=CRMOffer" );
      dh.put( "FieldName=Field31 IsKey=0 Type=STRING Caption=ProjectIntevalMonth CaptionsCategory=CRMOffer" );

      
      // Converts the collected field definitions into a document, which createChartTemplate then
      // turns into the registered template.
      Document  template = dh.getDocument( application );

      Templates.addSessionTemplate( application, "Default",
                                     createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex ) {
      application.log( ex );
    }
  }


  @Override
  public void createGlobalTemplates() {
  }
  
}
