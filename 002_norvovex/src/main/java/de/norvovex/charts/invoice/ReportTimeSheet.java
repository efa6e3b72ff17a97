/*
 * Builds printable time-sheet proofs for one or more invoices by turning their lines into three
 * kinds of chart rows and rendering each kind as a formatted report. evaluate loads the selected
 * invoices and may switch the application language to the customer's. It then calls
 * fillReportDocuments, which produces sum rows per billed job, detail rows from the job's time
 * trackings, and cost rows for every other kind of source. The rows are laid out either as one run
 * of sum, detail and cost reports or, when grouping by project is enabled, as per-project sections
 * built by groupLinesAccordingProject, with createHeader and createFooter supplying the invoice
 * header and net amount. Printing settings and the version2183 and secondCurrency flags, set in
 * the constructor, steer both row building and layout.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.ilv.ILVUtils;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Drive;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Rendered as a report-based chart; the three row type names below are also the names of the
 * templates that createSessionTemplates defines and that application.create uses to build each
 * row.
 */
public class ReportTimeSheet
   extends AbstractReportBasedChart {

  /**
   * Type of sum rows, one per job line of an invoice; it is also the name under which the chart is
   * registered and whose report definition supplies the report currency.
   */
  private static final String chartDocumentType = "ReportTimeSheet";
  /**
   * Type of detail rows: one per tracking period in the 2183 layout, otherwise one per
   * TimeTracking group of a job.
   */
  private static final String chartDocumentDetailType = "ReportTimeSheetDetail";
  /**
   * Type of cost rows, used for every invoice line whose source is not a job, for lines without a
   * readable source and for the drive and receipt rows of a travel breakdown.
   */
  private static final String chartDocumentCostType = "ReportTimeSheetCost";

  /**
   * Printing settings read once in the constructor; their flags decide the header layout, the net
   * amount footer, grouping by project and the travel breakdown. The no-argument constructor
   * leaves this and the flags below unset.
   */
  private PrintingSettings settings;

  /**
   * When true, evaluate switches the application language to the customer's before rendering and
   * restores the previous language at the end.
   */
  private boolean international;
  /**
   * Set from the ShowSecondCurrency system property; when true, cost rows also get their amount
   * converted into the secondary currency, stored in a field named after that currency's print
   * constant.
   */
  private boolean secondCurrency;
  /**
   * Copied from the printing settings; selects the per-period detail rows, the extra cost fields
   * CostSort, Date and Description2, and the alternative header and footer layouts.
   */
  private boolean version2183;

  public ReportTimeSheet() {
  }

  /**
   * Delegates with neither the international layout nor tracked time enabled.
   */
  public ReportTimeSheet( Application application ) {
    this( application, false, false );
  }

  public ReportTimeSheet( Application application,
                          boolean international,
                          boolean addTrackedTime ) {
    super( application, chartDocumentType );
    this.international = international;

    settings = projectile.getPrintingSettings();
    version2183 = settings.getVersion2183();

    // Both checks are needed: a missing property and a property that exists but holds a null value
    // both leave secondCurrency at its default false.
    if( application.hasSystemProperty( "ShowSecondCurrency" )
        && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {

      secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
    }

    // Must run after the flags are set, because the cost row template only gets its CostSort,
    // Date, Description2 and second currency fields when version2183 or secondCurrency are already
    // true.
    createSessionTemplates( application );
  }

  /**
   * Renders the proofs for the invoices linked in the Inputdata collection and adds the generated
   * files or an error message to result. It returns true on every normal exit, including the early
   * return when no invoice could be loaded; failures are reported through result instead.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

    // Saved so that a language switched for an international customer can be put back after the
    // reports are generated.
    String originalLanguage = application.getLanguage();
    ValueList inputData = parameters.collectionValue( "Inputdata" );
    CollectionDocument invoices = new CollectionDocument( application );
    for( int i = 0; i < inputData.size(); i++ ) {
      // A link the user may not read is skipped silently and a datastore failure is logged; either
      // way the loop goes on with the remaining links, so the set of printed invoices can be
      // smaller than the input.
      try {
        DocumentLink link = inputData.get( i ).documentLinkValue();
        Document invoiceDoc = application.getDocument( link );
        if( invoiceDoc != null ) {
          invoices.addDocument( invoiceDoc );
        }
      } catch( AccessException ex ) {
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    }

    // Customer and language come from the first loaded invoice only; with no loadable invoice
    // there is nothing to print and the method returns at once.
    Document customer = null;
    if( invoices.getDocumentCount() > 0 ) {
      InvoiceHeader invUtil = new InvoiceHeader( invoices.getDocument( 0 ) );
      customer = invUtil.getCustomer();
    } else {
      return true;
    }
    String customerLanguage;
    if( international ) {
      if( customer != null && !customer.getValue( "Language" ).isNull() ) {
        customerLanguage = customer.stringValue( "Language" );
        // For German customers the current application language is left in effect; other languages
        // are used when captions exist for them and otherwise fall back to English.
        if( !customerLanguage.equals( "German" ) ) {
          // set to given customer language
          Captions captions = application.getComponentOfType( Captions.class );
          if( captions.hasLanguage( customerLanguage ) ){
            application.setLanguage( customerLanguage );
          } else {
            application.setLanguage( "English" );
          }
        }
      }
    }

    // The Display parameter selects the output format; a null parameter, an unknown format name or
    // the chart format all end with the default format.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if( format == OutputFormat.CHART ) {
          // chart not possible here...
          format = OutputFormat.DEFAULT;
        }
      }
    } catch( ClassNotFoundException ex ) {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }

    // The returned array always has three entries in the order sum, detail, cost; the loop below
    // picks the definition and title by that index.
    CollectionDocument[] reportData = fillReportDocuments( invoices,
                                                           international,
                                                           format,
                                                           parameters );
    ReportDefinition[] reportDefinition = new ReportDefinition[ 3 ];
    for( int i = 0; i < reportData.length; i++ ) {

      if( i == 0 ) {
        // Definitions are looked up by row type and the parameters; each gets a localized title
        // naming its kind of proof.
        reportDefinition[ i ] = getReportDefinition( chartDocumentType, parameters );
        reportDefinition[ i ].setTitle( application.getCaption( "Document", "Sum proofs" ) );
      } else if( i == 1 ) {
        reportDefinition[ i ] = getReportDefinition( chartDocumentDetailType, parameters );
        reportDefinition[ i ].setTitle( application.getCaption( "Document", "Detailed proofs" ) );
      } else if( i == 2 ) {
        reportDefinition[ i ] = getReportDefinition( chartDocumentCostType, parameters );
        reportDefinition[ i ].setTitle( application.getCaption( "Document", "Positions" ) );

        String toCurrency = projectile.getDefaultCurrency().getPrintConstant();
        // The primary amount column of the cost definition is stored under the field name EUR; its
        // caption is replaced by the actual currency, taken from the sum definition's currency or,
        // when that is unset, from the first invoice's project.
        for( int c = 0; c < reportDefinition[ i ].size(); c++ ) {
          ReportColumn rc = reportDefinition[ i ].get( c );
          String name = rc.getFieldName();
          if( name != null && name.equals( "EUR" ) ) {
            rc.setCaption( getCurrency( invoices.getDocument( 0 ),
                                        reportDefinition[ 0 ].getCurrency() ) );
          }
        }
      }
      // use the template of the first line
      if( reportData[ i ].getDocumentCount() > 0 ) {
        // All rows of one kind are created from the same type, so the first row's template stands
        // for the whole set; when that row has none, a chart template is built from it. Empty row
        // sets leave the template untouched.
        Document line = reportData[ i ].getDocument( 0 );
        DocumentTemplate template = line.getTemplate();
        if( template == null ) {
          // use default template:
          template = createChartTemplate( line );
        }
        reportDefinition[ i ].setTemplate( template );
      }
    }

    // Read once here, as both flags apply to every copy and every project section built below.
    boolean showNetAmountInReport = settings.getShowNetAmountInReport();
    boolean groupAccordingToProject = settings.getGroupProjectInTimeSheet();

    // The first of the downloadable chart directories is where the generated report files are
    // written.
    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    String outputDirectory = fileNames[ 0 ];

    // Links inside the reports are based on the servlet URL when running as a servlet, otherwise
    // on the ApplicationURL system property, which the concatenation with an empty string turns
    // into text.
    String urlBase = null;
    if( application instanceof ServletApplication ) {
      urlBase = ( ( ( ServletApplication )application ).getServletURL() );
    } else {
      urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
    }

    try {
      // metaReport holds one compound report per copy, so all copies come out of a single generate
      // call.
      CompoundReport metaReport = new CompoundReport( "" );
      metaReport.setSinglePagePerReport(    parameters.hasValue( "SinglePagePerReport" )
                                         && parameters.booleanValue( "SinglePagePerReport" ) );
      boolean dataAdded = false;
      
      // this version prints two copies
      int numberOfDuplicates = 1;
      if( projectile.getSettings().getIsRealtechVersion() ) {
        numberOfDuplicates = 2;
      }
      
      // Each pass builds its own compound report and new report objects from the same row data and
      // definitions.
      for( int i = 0; i < numberOfDuplicates; i++ ) {
      
        CompoundReport compoundReport = new CompoundReport( "" );
        compoundReport.setSinglePagePerReport(    parameters.hasValue( "SinglePagePerReport" )
                                           && parameters.booleanValue( "SinglePagePerReport" ) );
        // Ungrouped layout: sum report with the invoice header, then detail report, then cost
        // report.
        if( !groupAccordingToProject ) {
          
          // The detail report is only created together with the sum report; detail rows without
          // sum rows produce no output here.
          if( reportData[ 0 ].getDocumentCount() > 0 ) {
            FormatingReport reportSum
              = ( FormatingReport )Report.createReport( reportDefinition[ 0 ],
                                                        reportData[ 0 ],
                                                        format,
                                                        urlBase,
                                                        parameters );
            compoundReport.add( reportSum, false );
  
            TokenStream header = createHeader( invoices, customer, format );
            if(    showNetAmountInReport ) {
              // The footer stream starts with the net amount table; the definition's own report
              // footer is then appended to it and the combined stream replaces that footer, so the
              // net amount comes before the designed footer.
              TokenStream footer = createFooter( invoices, format, reportDefinition[ 0 ].getCurrency() );
              Block reportFooter = reportSum.getReportFooter();
              if( reportFooter != null ) {
                try {
                  // A formatter error in the designed footer is ignored, leaving only the net
                  // amount part in the footer.
                  reportFooter.evaluate( null ).flush( footer );
                } catch( FormatterException ex ) {
                }
              }
              reportSum.setReportFooter( footer );
            }

            // Same merge for the header: the generated invoice header comes first, followed by
            // what the designed report header evaluates to.
            Block reportHeader = reportSum.getReportHeader();
            if( reportHeader != null ) {
              try {
                reportHeader.evaluate( null ).flush( header );
              } catch( FormatterException ex ) {
              }
            }
            reportSum.setReportHeader( header );
            
            FormatingReport reportDetail
              = ( FormatingReport )Report.createReport( reportDefinition[ 1 ],
                                                        reportData[ 1 ],
                                                        format,
                                                        urlBase,
                                                        parameters );
            compoundReport.add( reportDetail, false );
          }
  
          if( reportData[ 2 ].getDocumentCount() > 0 ) {
            FormatingReport reportCost
              = ( FormatingReport )Report.createReport( reportDefinition[ 2 ],
                                                        reportData[ 2 ],
                                                        format,
                                                        urlBase,
                                                        parameters );
            // Without sum rows there is no sum report to carry the header, so the cost report
            // takes the invoice header and, when enabled, the net amount footer, still using the
            // sum definition's currency.
            if( reportData[ 0 ].getDocumentCount() < 1 ){
              TokenStream header = createHeader( invoices, customer, format );
              if( showNetAmountInReport ) {
                TokenStream footer = createFooter( invoices, format, reportDefinition[ 0 ].getCurrency() );
                Block reportFooter = reportCost.getReportFooter();
                if( reportFooter != null ) {
                  try {
                    reportFooter.evaluate( null ).flush(footer);
                  } catch( FormatterException ex ) {
                  }
                }
                reportCost.setReportFooter(footer);
              }
              reportCost.setReportHeader(header);
            }
            compoundReport.add( reportCost, false );
          }
        } else {
          // group according project
          SortedSet<Value> projectsSet = new TreeSet<Value>();
  
          // Each call splits one row set by grouping project and returns a sorted map from project
          // value to a formatted report of that project's rows; an empty row set yields an empty
          // map.
          Map sumReports = groupLinesAccordingProject( reportDefinition[ 0 ],
                                                       reportData[ 0 ],
                                                       format,
                                                       urlBase,
                                                       compoundReport );
          Map detailReports = groupLinesAccordingProject( reportDefinition[ 1 ],
                                                          reportData[ 1 ],
                                                          format,
                                                          urlBase,
                                                          compoundReport );
          Map costReports = groupLinesAccordingProject( reportDefinition[ 2 ],
                                                        reportData[ 2 ],
                                                        format,
                                                        urlBase,
                                                        compoundReport );
          // The union of the project keys of all three maps, kept in sorted order, defines the
          // sections, so a project with only detail or cost rows still gets a section of its own.
          Iterator iterator = sumReports.keySet().iterator();
          while( iterator.hasNext() ) {
            Value value = ( Value )iterator.next();
            if( !projectsSet.contains( value ) ) {
              projectsSet.add( value );
            }
          }
          iterator = detailReports.keySet().iterator();
          while( iterator.hasNext() ) {
            Value value = ( Value )iterator.next();
            if( !projectsSet.contains( value ) ) {
              projectsSet.add( value );
            }
          }
          iterator = costReports.keySet().iterator();
          while( iterator.hasNext() ) {
            Value value = ( Value )iterator.next();
            if( !projectsSet.contains( value ) ) {
              projectsSet.add( value );
            }
          }
  
          // A fresh header stream is created for every project section.
          iterator = projectsSet.iterator();
          // Within each section the order is sum report with header, detail report, cost report;
          // any of them is skipped when the project has no rows of that kind.
          while( iterator.hasNext() ) {
            TokenStream header = createHeader(invoices, customer, format);
            boolean jobsEncountered = false;
            Value value = ( Value )iterator.next();
            if( sumReports.containsKey( value ) ) {
              FormatingReport reportSum
                = ( FormatingReport )sumReports.get( value );
        
              // The setting decides whether the invoice header is repeated as page header of the
              // sum report or printed once as its report header; in both cases the designed block
              // is appended after the generated header.
              if( settings.getShowPageHeaderInReportTimeSheet() ) {
                Block reportHeader = reportSum.getPageHeader();
                if( reportHeader != null ) {
                  try {
                    reportHeader.evaluate( null ).flush( header );
                  } catch( FormatterException ex ) {
                  }
                }
                reportSum.setPageHeader( header );
              } else {
                Block reportHeader = reportSum.getReportHeader();
                if( reportHeader != null ) {
                  try {
                    reportHeader.evaluate( null ).flush( header );
                  } catch( FormatterException ex ) {
                  }
                }
                reportSum.setReportHeader( header );
              }
              compoundReport.add( reportSum, true );
              jobsEncountered = true;
            }
            if( detailReports.containsKey( value ) ) {
              FormatingReport reportDetail
                = ( FormatingReport )detailReports.get( value );
              compoundReport.add( reportDetail, false );
            }
            if( costReports.containsKey( value ) ) {
              FormatingReport costsReport
                = ( FormatingReport )costReports.get( value );
              // When a project has no sum rows, its cost report carries the header, using the same
              // page or report header choice, but without appending a designed block.
              if( !jobsEncountered ) {
                if( settings.getShowPageHeaderInReportTimeSheet() ) {
                  costsReport.setPageHeader( header );
                } else {
                  costsReport.setReportHeader( header );
                }
              }
              compoundReport.add( costsReport, false );
            }
          }
        } // if group project
        // A copy is only kept when there are sum or cost rows; detail rows alone do not count,
        // matching the layouts above.
        if( reportData[ 0 ].getDocumentCount() > 0 || reportData[ 2 ].getDocumentCount() > 0 ) {
        	metaReport.add( compoundReport, true );
          dataAdded = true;
        }
      } // for
      // Files are generated once from the meta report after all copies are built; with nothing
      // added, the result only gets a localized No data found message and setValid is not called.
      if( dataAdded ) {
        result.addFiles( metaReport.generate( outputDirectory ) );
      } else {
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      }
    } catch( ParseException ex ) {
      // Parse, application and I/O failures are logged and mark the result invalid with the
      // exception message as unlocalized text.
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
    }
    // Runs after the catch blocks so that the customer language does not stay set on the
    // application after any of the handled failures.
    application.setLanguage( originalLanguage );
    return true;
  }


  /**
   * Builds the three row collections from the invoices' lines. Job lines give sum rows and collect
   * the job's time trackings in the invoice period; other sources give cost rows; after each
   * invoice's lines, its collected trackings become detail rows. With a null or empty invoice
   * collection all three collections are returned empty.
   */
  protected CollectionDocument[] fillReportDocuments( CollectionDocument invoices,
                                                      boolean international,
                                                      OutputFormat outputFormat,
                                                      Document parameters ) {
    ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);
    CollectionDocument[] result = new CollectionDocument[ 3 ];
    CollectionDocument sumJobs = new CollectionDocument( application );
    CollectionDocument detailedTimes = new CollectionDocument( application );
    CollectionDocument costs = new CollectionDocument( application );

    // Index order sum, detail, cost is relied upon by evaluate and createReportSamples.
    result[ 0 ] = sumJobs;
    result[ 1 ] = detailedTimes;
    result[ 2 ] = costs;

    if( invoices != null && invoices.getDocumentCount() >= 1 ) {

      // Default and secondary currency print constants are only used for the second currency
      // amount of cost rows.
      String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
      String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
      MoneyExchange moneyExchange = projectile.getMoneyExchange();

      for( int invIndex = 0; invIndex < invoices.getDocumentCount(); invIndex++ ) {
        Document invoiceDoc = invoices.getDocument( invIndex );
        // An invoice counts as billed for a customer when its template has TimeBilledForCustomer
        // and the field is set; this switches how tracked periods are summed for sum and detail
        // rows.
        boolean customerInvoice = false;
        if( invoiceDoc.hasValue( "TimeBilledForCustomer" )
        	   && !invoiceDoc.getValue( "TimeBilledForCustomer" ).isNull() ) {
          customerInvoice = true;
        }

        InvoiceHeader invUtil = new InvoiceHeader( invoiceDoc );
        // Link value of this invoice, compared with the invoice references of trackings and
        // periods to pick out what belongs to it.
        Value invoiceLink = new Value( invoiceDoc.createDocumentLink() );

        Document project = invUtil.getProjectDocument();

        // first, fill invoice lines
        CollectionDocument invoiceLines = invUtil.getLines();

        Hashtable additionHT = new Hashtable();

        // Gathers the trackings of every job line of this invoice; after the line loop they are
        // sorted by date and turned into detail rows.
        CollectionDocument allTrackings = new CollectionDocument( application );
        // Rate from the invoice currency into the sum definition's currency, computed once per
        // invoice and applied to every amount. Example: an invoice line with AmountExternal 500
        // and a rate of 1.1 gives a CostTotal of 550.
        DocumentLink reportCurrency = getReportDefinition(chartDocumentType, parameters).getCurrency();
        Double exchangeRate = getExchangeRate(invoiceDoc, project, reportCurrency);


        boolean useBookedTime = false;
        // if BookedTime available in template, use it:
        DocumentTemplate timeBitTemplate = application.getTemplate( DocumentType.TIME_BIT );
        if( timeBitTemplate.hasValue( "BookedTime" ) ) {
          useBookedTime = true;
        }

        double assessableTimeDouble = 0;
        double hourDouble = 0;

        // Each source document is handled once per invoice. Several invoice lines pointing at the
        // same job or cost document would otherwise produce duplicate sum or cost lines. Project
        // and customer sources are handled for every line, as each line brings its own text.
        Set<DocumentLink> usedSources = new HashSet<DocumentLink>();
        // Maps each job to the invoice line that billed it, so detail rows can take that line's
        // unit price instead of recomputing a price.
        Map<DocumentLink, Document> jobPositions = new HashMap<DocumentLink, Document>();

        for( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++ ) {

          Document invoiceLine = invoiceLines.getDocument( lineIndex );

          hourDouble = invoiceLine.doubleValue( "Hours" );
          assessableTimeDouble = 0;

          // A source that no longer exists leaves sourceDoc null, and the line is then printed as
          // a plain cost row from its own text; an access failure is logged and handled the same
          // way.
          Document sourceDoc = null;
          try {
            sourceDoc = application.getDocument( invoiceLine.getValue( "Source" ).documentLinkValue() );
          } catch( DataNotFoundException ex ) {
            // document source already removed...
          } catch( AccessException ex ) {
            application.log( ex );
          }
          String desc = "";
          String number = "";
          double price1 = 0.0;
          double price2 = 0.0;
          // Line without a readable source: description, quantity and amount come from the invoice
          // line and the row is filed under the invoice's project.
          if( sourceDoc == null ) {
            Document reportLineCost
              = application.create( chartDocumentCostType );
            reportLineCost.setValue( "Project", project.createDocumentLink() );
            // The Hours value of the line serves as the item count of the cost row.
            number = invoiceLine.stringValue( "Hours" );
            desc = invoiceLine.stringValue( "Description" );
            price1 = getExternalPrice(invoiceLine, exchangeRate);

            reportLineCost.setValue( "Description", desc );
            reportLineCost.setValue( "NumberItem", number );
            reportLineCost.setValue( "EUR", price1 );
            // In the 2183 layout for office output, the Cost column names the kind of line:
            // rounding positions versus miscellaneous lines.
            if( version2183
                && outputFormat == OutputFormat.OPENOFFICE ) {
              if( invoiceLine.hasValue( "RoundingPosition" ) &&
                  invoiceLine.booleanValue( "RoundingPosition" ) ) {
                reportLineCost.setValue( "Cost", Loc.name( "Rounding" ).toString( application ) );
              } else {
                reportLineCost.setValue( "Cost", Loc.name( "Misc" ).toString( application ) );
              }
            }
            // CostSort exists only in the 2183 template; under an ascending sort on it, the key w
            // places these rows after source-backed rows, which use a or b.
            if(reportLineCost.hasValue("CostSort")){
                reportLineCost.setValue("CostSort", "w");
              }
            // The secondary amount is converted at the current date's rate; when no rate exists,
            // price2 keeps its value 0 for this line.
            if( secondCurrency ) {
              try {
                price2
                  = moneyExchange.convert( price1, fromCurrency, toCurrency, new DateTime() );
              } catch( NoExchangeRateException ex ) {
                // ignored when exception thrown
              }
              reportLineCost.setValue( toCurrency, price2 );
            }
            costs.addDocument( reportLineCost );
          } else {
            DocumentLink sourceLink = sourceDoc.createDocumentLink();
            if( !usedSources.contains( sourceLink ) || sourceDoc.getType().equals( "Project" ) || sourceDoc.getType().equals( "Customer" ) ) {
              usedSources.add( sourceLink );
              // if jobs are sorted by date:
              // first get all time bits of this job for the given time
              if( sourceDoc.getType().equals( "Job" ) ) {
                // first, get all times for that job
                //  * between begin and end of invoice
                //  * not invoiced or already invoiced for this invoice
                Query query = new Query();
                // Access control is switched off so trackings of every employee on the job are
                // found, not only those the current user may read.
                query.setAccessControl( false );
                query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                query.add( Query.exp( "Job", "=", new Value( sourceDoc.createDocumentLink() ) ) );
                // An open begin or end of the invoice date frame leaves that side of the query
                // unbounded.
                DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame( invoiceDoc );
                DateTime start = timeFrame[ 0 ];
                DateTime end = timeFrame[ 1 ];
                if( start != null ) {
                  query.add( Query.exp( "Date", ">=", new Value( start ) ) );
                }
                if( end != null ) {
                  query.add( Query.exp( "Date", "<=", new Value( end ) ) );
                }
                if( !useBookedTime ) {
                  // we can only query for durations that are > 0, if we don't take them from AssessableTime
                  query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
                }
                // For ordinary invoices, unless over-billing is allowed, only trackings already
                // assigned to this invoice are taken.
                if( !customerInvoice && !projectileSettings.getAllowOverBilling() ) {
                  query.add( Query.exp( "InvoiceHeader", "=", invoiceLink ) );
                }

                // sort by date and start
                query.sort( "Date", true );
                query.sort( "Start", true );

                // The result feeds both the sum row built here and, through allTrackings, the
                // detail rows built after the line loop.
                CollectionDocument jobHours = application.performQuery( query );
                allTrackings.add( jobHours, false );
                int numofTracks = jobHours.getDocumentCount();

                // jobSumAss holds the billed time and jobSumTracked the raw tracked time over all
                // trackings of this job.
                double jobSumAss = 0;
                double jobSumTracked = 0;
                Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(jobHours);
                for (TimeTracking ttUtil : timeTrackingUtils) {
                  double assTime = 0.0;
                  // Ordinary invoice: every period counts. Time rounding to two decimals takes
                  // precedence over the six-decimal man-day precision when both settings are on.
                  // Example: periods of 1.2345 and 0.5 hours give 1.73 with time rounding.
                  if( !customerInvoice ) {
                    int max = ttUtil.getPeriodCount();
                    for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                  
                      DocumentLink invLink = ttUtil.getInvoice( periodIndex );
                      assTime += ttUtil.getAssessableTime( periodIndex );
                      jobSumTracked += ttUtil.getPeriodTime( periodIndex );
                    }
                    if( projectileSettings.getRoundTimesToBeBilled() ) {
                      assTime = Value.round( assTime, 2 );
                    } else if( projectileSettings.getCalculateWithManDays() ) {
                      assTime = Value.round( assTime, 6 );
                    }
                    assessableTimeDouble += assTime;
                  } else {
                    int max = ttUtil.getPeriodCount();
                    for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                      
                      DocumentLink invLink = ttUtil.getInvoice( periodIndex );
                      if( invoiceLink.compareTo( ( byte )0, new Value( invLink ) ) ) {
                        assTime += ttUtil.getAssessableTime( periodIndex );
                        jobSumTracked += ttUtil.getPeriodTime( periodIndex );
                      }
                    }
                    if( projectileSettings.getRoundTimesToBeBilled() ) {
                      assTime = Value.round( assTime, 2 );
                    } else if( projectileSettings.getCalculateWithManDays() ) {
                      assTime = Value.round( assTime / ILVUtils.HOURS_PER_DAY, 3 ) * ILVUtils.HOURS_PER_DAY;
                    }
                    
                    // Without over-billing, each period whose time bit has this invoice as
                    // InvoiceHeader sets assTime to the tracking's total assessable time, rounded
                    // the same way, and adds that period's Time to the tracked total.
                    if( !projectileSettings.getAllowOverBilling() ) {
                      for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                        
                        Document ttDoc = ttUtil.getTimeBit( periodIndex );
                        if( ttDoc.getValue( "InvoiceHeader" ).compareTo( ( byte )0, new Value( invoiceLink ) ) ) {
                          assTime = ttUtil.getAssessableTime();
                          if(    projectileSettings.getRoundTimesToBeBilled() ) {
                            assTime = Value.round( assTime, 2 );
                          } else if( projectileSettings.getCalculateWithManDays() ) {
                            assTime = Value.round( assTime / ILVUtils.HOURS_PER_DAY, 3 ) * ILVUtils.HOURS_PER_DAY;
                          }
                          assessableTimeDouble += assTime;
                          jobSumTracked += ttDoc.doubleValue( "Time" );
                        }
                      }
                    }
                  }
                  jobSumAss += assTime;
                }
                // One sum row per job line: unit price and amount come from the invoice line, the
                // amount converted into the report currency as CostTotal, and the customer from
                // the invoice's project.
                Document jobSumDoc = application.create( chartDocumentType );
                jobSumDoc.setValue( "Project", sourceDoc.getValue( "Project" ) );
                jobSumDoc.setValue( "Job", sourceDoc.createDocumentLink() );
                jobSumDoc.setValue( "Hours", jobSumAss );
                jobSumDoc.setValue( "TrackedTimeHours", jobSumTracked );
                jobSumDoc.setValue( "UnitPrice", invoiceLine.getValue( "UnitPrice" ) );
                jobSumDoc.setValue( "Occupation", sourceDoc.getValue( "Occupation" ) );
                jobSumDoc.setValue( "Employee", sourceDoc.getValue( "Employee" ) );
                jobSumDoc.setValue( "Customer", project.getValue( "Customer" ) );
                jobSumDoc.setValue( "CostTotal", invoiceLine.doubleValue( "AmountExternal" ) * exchangeRate.doubleValue() );
                sumJobs.addDocument( jobSumDoc );
                // Remembers which line billed this job, for the price lookup of the detail rows.
                jobPositions.put( sourceLink, invoiceLine );
              } else if( !sourceDoc.getType().equals( "Job" ) ) {
                // for all other line types create a line for the report table 2
                Document reportLineCost
                  = application.create( chartDocumentCostType );
                // date and desc2 only reach the row when its template has Date or Description2,
                // which the 2183 template adds.
                DateTime date = null;
                String desc2 = null;
                // Project of the row: the invoice project for customer sources, the source itself
                // for project sources, the source's Project field where its template has one, and
                // for contract positions the contract's project with the invoice project as
                // fallback.
                if( sourceDoc.getType().equals( "Customer" ) ) {
                  reportLineCost.setValue( "Project", project.createDocumentLink() );
                } else if( sourceDoc.getType().equals( "Project" ) ) {
                  reportLineCost.setValue( "Project", sourceDoc.createDocumentLink() );
                } else if( sourceDoc.hasValue( "Project" ) ) {
                  reportLineCost.setValue( "Project", sourceDoc.getValue( "Project" ) );
                } else if( sourceDoc.getType().equals( "ContractPosition" ) ) {
                  try {
                    Document contract = sourceDoc.followLink( "Contract", false );
                    if( contract != null && !contract.getValue( "Project" ).isNull() ) {
                      reportLineCost.setValue( "Project", contract.getValue( "Project" ) );
                    } else {
                      // fall back to the project of the invoice
                      reportLineCost.setValue( "Project", invoiceDoc.getValue( "Project" ) );
                    }
                  } catch( DatastoreException ex ) {
                    application.log( ex );
                    reportLineCost.setValue( "Project", invoiceDoc.getValue( "Project" ) );
                  } catch( AccessException ex ) {
                    application.log( ex );
                    reportLineCost.setValue( "Project", invoiceDoc.getValue( "Project" ) );
                  }
                }
                // Descriptions per source type follow; types not listed keep the description of an
                // earlier line, or an empty one.
                number = invoiceLine.stringValue( "Hours" );
                if( sourceDoc.getType().equals( "Receipt" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "DirectCost" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "Travel" ) ) {
                  // Travel description is purpose plus destination; in the 2183 office layout it
                  // is replaced by the employee's first name and name, and the purpose moves to
                  // Description2.
                  String purpose = "";
                  if( !sourceDoc.getValue( "Purpose" ).isNull() ) {
                    purpose = sourceDoc.stringValue( "Purpose" );
                    desc = purpose + " ";
                  }
                  if( !sourceDoc.getValue( "Destination" ).isNull() ) {
                    desc += sourceDoc.stringValue( "Destination" );
                  }
                  if(   version2183
                     && outputFormat == OutputFormat.OPENOFFICE
                     && reportLineCost.hasValue( "Description2" ) ) {
                    // label: "<first name> <name>"
                    desc = "";
                    // Any failure while reading the employee is logged and leaves the name as far
                    // as it was built.
                    try {
                      Document employee = sourceDoc.followLink( "Employee", false );
                      if( !employee.getValue( "FirstName" ).isNull() ) {
                        desc = employee.stringValue( "FirstName" ) + " ";
                      }
                      desc += employee.stringValue( "Name" );
                    } catch( Exception e ) {
                      application.log( e );
                    }
                    desc2 = purpose;
                  }
                  date = sourceDoc.dateValue( "TimeBegin" );
                } else if( sourceDoc.getType().equals( "Drive" ) ) {
                  if( !sourceDoc.getValue( "Purpose" ).isNull() ) {
                    desc = sourceDoc.stringValue( "Purpose" ) + " ";
                  }
                  if( !sourceDoc.getValue( "Route" ).isNull() ) {
                    desc += sourceDoc.stringValue( "Route" );
                  }
                } else if( sourceDoc.getType().equals( "ForeignInvoiceLine" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                  desc2 = sourceDoc.stringValue( "Note" );
                  // A foreign invoice line takes its date from the InvoiceDate of its invoice
                  // through the linked path; a null value leaves the date unset.
                  Value dateValue = sourceDoc.getLinked( "Invoice.InvoiceDate" );
                  if( J.notNull( dateValue ) ) {
                    date = dateValue.dateValue();
                  }
                } else if( sourceDoc.getType().equals( "ItemSheet" ) ) {
                  // The item sheet is described by the caption of the linked item.
                  desc = application.getCaption( sourceDoc.documentLinkValue( "Item" ), false );
                } else if( sourceDoc.getType().equals( "Item" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "Budget" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "ResourceUsage" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "Contract" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                }
                // These overrides run after the type chain: contract positions use their own
                // description, and project or customer sources use the invoice line's text.
                if( sourceDoc.getType().equals( "ContractPosition" ) ) {
                  desc = sourceDoc.stringValue( "Description" );
                } else if( sourceDoc.getType().equals( "Project" ) || sourceDoc.getType().equals( "Customer" ) ) {
                  desc = invoiceLine.stringValue( "Description" );
                }
                price1 = getExternalPrice(invoiceLine, exchangeRate);
                // The Cost column shows the caption of the source document; in the 2183 office
                // layout it shows the source's type caption, and customer sources are labelled as
                // trade discounts with sort key b.
                String cost = application.getCaption( sourceDoc.createDocumentLink(), true );
                if(reportLineCost.hasValue("CostSort")){
                	reportLineCost.setValue("CostSort", "a");
                }
                if( version2183
                    && outputFormat == OutputFormat.OPENOFFICE ) {
                  if( sourceDoc.getType().equals( "Customer" ) ) {
                    // customer positions are trade discounts
                    cost = Loc.name( "TradeDiscounts" ).toString( application );
                    if(reportLineCost.hasValue("CostSort")){
                    	reportLineCost.setValue("CostSort", "b");
                    }
                  } else {
                    cost = sourceDoc.getTypeCaption();
                  }
                }
                reportLineCost.setValue( "Cost", cost );
                // Date and Description2 are only written when the template has them, so the
                // pre-2183 template is left unchanged.
                if( reportLineCost.hasValue( "Date" ) ) {
                  reportLineCost.setValue( "Date", date );
                }
                reportLineCost.setValue( "Description", desc );
                if( reportLineCost.hasValue( "Description2" ) ) {
                  reportLineCost.setValue( "Description2", desc2 );
                }
                reportLineCost.setValue( "NumberItem", number );
                reportLineCost.setValue( "EUR", price1 );

                if( secondCurrency ) {
                  try {
                    price2
                      = moneyExchange.convert( price1, fromCurrency, toCurrency, new DateTime() );
                  } catch( NoExchangeRateException ex ) {
                    // ignored when exception thrown
                  }
                  reportLineCost.setValue( toCurrency, price2 );
                }
                costs.addDocument( reportLineCost );
                // travels as block with details: list drives and receipts
                // as separate lines
                SystemDocument systemDocument = projectile.getSystemDocument();
                // The system travel option and the detailed travel setting must both be on for the
                // breakdown below.
                boolean travelAsBlock = systemDocument.getTravelOption();
                boolean travelDetails = settings.getDetailedTravelInReportTimeSheet();
                // The travel breakdown applies outside the 2183 office layout, and only to travel
                // sources.
                if(   (  !version2183
                       || outputFormat != OutputFormat.OPENOFFICE )
                    && travelAsBlock
                    && travelDetails
                    && sourceDoc.getType().equals( "Travel" ) ) {
                  
                  // remove costs for travels from sum, they will be collected
                  // together with drives and receipts afterwards
                  double reduceSum = 0;

                  // Each drive of the travel gets its own cost row priced from its drive cost
                  // times the exchange rate; access control is off so drives are read regardless
                  // of the user's rights, and unreadable drives are logged and skipped.
                  ValueList drives = sourceDoc.collectionValue( "Drives" );
                  for( int d = 0; d < drives.size(); d++ ) {
                    DocumentLink dl = drives.get( d ).documentLinkValue();
                    dl.setAccessControl( false );
                    try {
                      Document dd = application.getDocument( dl );
                      if( dd != null ) {
                        String descDrive = "";
                        if( !dd.getValue( "Purpose" ).isNull() ) {
                          descDrive += dd.stringValue( "Purpose" ) + " ";
                        }
                        if( !dd.getValue( "Route" ).isNull() ) {
                          descDrive += dd.stringValue( "Route" );
                        }

                        Drive driveUtil = new Drive( dd );
                        double price1Drive = driveUtil.driveCost()[ 1 ] * exchangeRate.doubleValue();
                        reduceSum += price1Drive;

                        Document reportLineCostDrive
                          = application.create( chartDocumentCostType );
                        // The leading dash in the Cost column marks drive and receipt rows as
                        // parts of the travel row.
                        reportLineCostDrive.setValue( "Cost", " - " + application.getCaption( dd.createDocumentLink(), true ) );
                        reportLineCostDrive.setValue( "Project", dd.getValue( "Project" ) );
                        reportLineCostDrive.setValue( "Description", descDrive );
                        reportLineCostDrive.setValue( "NumberItem", 1.0 );
                        reportLineCostDrive.setValue( "EUR", price1Drive );

                        if( secondCurrency ) {
                          try {
                            price2
                              = moneyExchange.convert( price1Drive,
                                                       fromCurrency,
                                                       toCurrency,
                                                       new DateTime() );
                          } catch( NoExchangeRateException ex ) {
                            // ignored when exception thrown
                          }
                          reportLineCostDrive.setValue( toCurrency, price2 );
                        }
                        costs.addDocument( reportLineCostDrive );
                      }
                    } catch( DatastoreException ex ) {
                      application.log( ex );
                    } catch( AccessException ex ) {
                      application.log( ex );
                    }
                  }
                  // Receipts follow the same pattern with their Amount converted by the exchange
                  // rate. Example: a travel row of 300 with a drive of 120 and a receipt of 80
                  // ends at 100 on the travel row.
                  ValueList receipts = sourceDoc.collectionValue( "Receipts" );
                  for( int r = 0; r < receipts.size(); r++ ) {
                    DocumentLink rl = receipts.get( r ).documentLinkValue();
                    rl.setAccessControl( false );
                    try {
                      Document rd = application.getDocument( rl );
                      if( rd != null ) {
                        String descRec = "";
                        if( !rd.getValue( "Description" ).isNull() ) {
                          descRec += rd.stringValue( "Description" ) + " ";
                        }
                        double price1Rec = rd.doubleValue( "Amount" ) * exchangeRate.doubleValue();
                        reduceSum += price1Rec;

                        Document reportLineCostRec
                          = application.create( chartDocumentCostType );
                        reportLineCostRec.setValue( "Cost", " - " + application.getCaption( rd.createDocumentLink(), true ) );
                        reportLineCostRec.setValue( "Project", rd.getValue( "Project" ) );
                        reportLineCostRec.setValue( "Description", descRec );
                        reportLineCostRec.setValue( "NumberItem", 1.0 );
                        reportLineCostRec.setValue( "EUR", price1Rec );

                        if( secondCurrency ) {
                          try {
                            price2
                              = moneyExchange.convert( price1Rec,
                                                       fromCurrency,
                                                       toCurrency,
                                                       new DateTime() );
                          } catch( NoExchangeRateException ex ) {
                            // ignored when exception thrown
                          }
                          reportLineCostRec.setValue( toCurrency, price2 );
                        }
                        costs.addDocument( reportLineCostRec );
                      }
                    } catch( DatastoreException ex ) {
                      application.log( ex );
                    } catch( AccessException ex ) {
                      application.log( ex );
                    }
                  }
                  // reduce sum for travel to only difference, drives and
                  // receipts have been collected already above with details
                  reportLineCost.setValue( "EUR", reportLineCost.doubleValue( "EUR" ) - reduceSum );
                }
              }
            }
          }
        }
        // All trackings of the invoice are sorted by date before they are wrapped into
        // TimeTracking objects for the detail rows.
        Sorting sorting = new Sorting();
        sorting.sort( "Date", true );
        allTrackings.sort( sorting.getComparator( application ) );

        Document projectileConfig = projectile.getCustomization( "Projectile" );
        // Zero-time trackings are shown when the Projectile customization's ChargeJobs value is
        // the string 2; a missing customization, a missing field or a null value turn this off.
        boolean showZeroTimeTrackings =
          (    projectileConfig != null
          && projectileConfig.hasValue( "ChargeJobs" )
          && !projectileConfig.getValue( "ChargeJobs" ).isNull()
          && projectileConfig.stringValue( "ChargeJobs" ).equals( "2") );

        // Shared cache passed to the external price computation of jobs not billed by this
        // invoice.
        ComputationCache recalculateCache = ComputationCache.getInstance( application );

        // Decided only by whether the invoice template has the TopalisInvoiceAddress field; it
        // changes which periods contribute notes.
        boolean topalisVersion
          = (    invoiceDoc.hasValue( "TopalisInvoiceAddress" ) );

        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(allTrackings);
        
        if( version2183 ) {
          // version 2183 - create proofs for time bits
    	  for (TimeTracking ttUtil : timeTrackingUtils) {
    		double assessableTime = 0;
            double trackedTime = 0;
            int max = ttUtil.getPeriodCount();
            for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {

              // The row is created for every period but only added when the condition below holds.
              Document detailLine = application.create( chartDocumentDetailType );

              Document tracking = ttUtil.getTimeBit( periodIndex );
              DocumentLink jobLink = tracking.documentLinkValue( "Job" );
              // Access control is off so jobs of other users can be read; an access failure leaves
              // jobDoc null without logging.
              jobLink.setAccessControl( false );
              Document jobDoc = null;
              try {
                jobDoc = application.getDocument( jobLink );
              } catch( DatastoreException ex ) {
                application.log( ex );
              } catch( AccessException ex ) {
              }
              detailLine.setValue( "Date", tracking.dateValue( "Date" ) );
              double periodAssTime = ttUtil.getAssessableTime( periodIndex );
              assessableTime += periodAssTime;
              trackedTime += ttUtil.getPeriodTime( periodIndex );

              if( (  periodAssTime > 0
                   || (    showZeroTimeTrackings
                        && trackedTime > 0 ) ) ) {

                detailLine.setValue( "Hours", periodAssTime );
                detailLine.setValue( "TrackedTimeHours", ttUtil.getPeriodTime( periodIndex ) );
                detailLine.setValue( "Project", jobDoc.getValue( "Project" ) );
                detailLine.setValue( "Job", jobLink );
                detailLine.setValue( "Occupation", jobDoc.getValue( "Occupation" ) );
                detailLine.setValue( "Employee", jobDoc.getValue( "Employee" ) );
                detailLine.setValue( "Note", ttUtil.getNote( periodIndex ) );
                // Add price fields, if available in template
                if( detailLine.hasValue( "Price" )
                    && detailLine.hasValue( "TotalPrice" ) ) {

                  double  externalPrice = 0;
                  double  totalPrice = 0;

                  try {
                    // use price from the invoice position of this job, if there is one
                    if( jobPositions.containsKey( jobLink ) ) {
                      try {
                        // The invoice line the time bit points to takes precedence over the line
                        // remembered for the job; any error there is logged and leaves the price
                        // at 0.
                        Document position = tracking.followLink( "InvoiceLine", false );
                        if( position == null ) {
                          position = jobPositions.get( jobLink );
                        }
                        externalPrice = position.doubleValue( "UnitPrice" );
                      } catch( Exception ex ) {
                        application.log( ex );
                      }
                    } else {
                      // Jobs not billed by a line of this invoice are priced by the job's external
                      // pricing at the tracking date.
                      externalPrice
                        = ExternalJobPricing.getExternalPrice( jobDoc,
                                                               projectile.getSettings(),
                                                               tracking.dateValue( "Date" ),
                                                               recalculateCache,
                                                               false );
                    }
                  } catch( DatastoreException ex ) {
                    application.log( ex );
                  }

                  // Example: 1.5 hours at 80.125 gives 120.1875, stored as 120.19 with cost
                  // rounding; unit price and total are then both converted by the exchange rate.
                  if( projectileSettings.getRoundCostsToBeBilled() ) {
                    totalPrice += Value.round( periodAssTime * externalPrice, 2 );
                  } else {
                    totalPrice = periodAssTime * externalPrice;
                  }

                  detailLine.setValue( "Price", externalPrice * exchangeRate.doubleValue() );
                  detailLine.setValue( "TotalPrice", totalPrice * exchangeRate.doubleValue() );
                }
                detailedTimes.addDocument( detailLine );
              }
            }
            if( projectileSettings.getRoundTimesToBeBilled() ) {
              assessableTime = Value.round( assessableTime, 2 );
            } else if( projectileSettings.getCalculateWithManDays() ) {
              assessableTime = Value.round( assessableTime, 6 );
            }
    	  }
          
        } else {
          // pre-2183 version - create proofs for jobs
          // now, for all trackings (means for all jobs), get the assessable time sums:
          for ( TimeTracking ttUtil : timeTrackingUtils ) {
            // we use the data from the first tracking for  all:
            Document tracking = ttUtil.getTimeBit( 0 );
            // The first time bit supplies date, job and job lookup for the whole group.
            DocumentLink jobLink = tracking.documentLinkValue( "Job" );
            jobLink.setAccessControl( false );
            String jobKey = null;
            try {
              // The job's first key is only used for the additionHT lookup below; a missing job is
              // logged and leaves the key null.
              jobKey = Links.getFirstKey( application, jobLink);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

            Document jobDoc = null;
            try {
              jobDoc = application.getDocument( jobLink );
            } catch( DatastoreException ex ) {
              application.log( ex );
            } catch( AccessException ex ) {
              // nothing here
            }
            Document detailLine = application.create( chartDocumentDetailType );
            detailLine.setValue( "Date", tracking.dateValue( "Date" ) );

            // Notes of the counted periods are joined, each followed by a newline; a null note
            // adds an empty line.
            String noteString = "";
            double assessableTime = 0.0;
            double trackedTime = 0.0;
            if( !customerInvoice ) {
              int max = ttUtil.getPeriodCount();
              for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                DocumentLink invLink = ttUtil.getInvoice( periodIndex );

                double periodAssTime = ttUtil.getAssessableTime( periodIndex );
                assessableTime += periodAssTime;
                trackedTime += ttUtil.getPeriodTime( periodIndex );
                // For ordinary invoices, a period's note is kept when it has billable time, when
                // booked time is used, or when the invoice lacks that address field.
                if(    periodAssTime > 0
                    || useBookedTime
                    || !topalisVersion ) {
                  // collect the note of this period
                  String periodNote = ttUtil.getNote( periodIndex );
                  if( periodNote == null ) {
                    periodNote = "";
                  }
                  noteString += periodNote + "\n";
                }
              }
              if( projectileSettings.getRoundTimesToBeBilled() ) {
                assessableTime = Value.round( assessableTime, 2 );
              } else if( projectileSettings.getCalculateWithManDays() ) {
                assessableTime = Value.round( assessableTime, 6 );
              }
            } else {
              // Customer invoice: only periods linked to this invoice add time and, when their
              // time is above zero, their note.
              int max = ttUtil.getPeriodCount();
              for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                DocumentLink invLink = ttUtil.getInvoice( periodIndex );
                if( invoiceLink.compareTo( ( byte )0, new Value( invLink ) ) ) {
                  double periodAssTime = ttUtil.getAssessableTime( periodIndex );
                  assessableTime += periodAssTime;
                  trackedTime += ttUtil.getPeriodTime( periodIndex );

                  if( periodAssTime > 0 ) {
                	  String periodNote = ttUtil.getNote( periodIndex );
                	  if( periodNote == null ) {
                		  periodNote = "";
                	  }
                	  noteString += periodNote + "\n";
                  }
                }
                Document timeBit = ttUtil.getTimeBit( periodIndex );
                // Without over-billing, a time bit assigned to this invoice sets the group's time
                // to the tracking's total assessable time, rounded as for sum rows.
                if( !projectileSettings.getAllowOverBilling()
                    && timeBit.getValue( "InvoiceHeader" ).compareTo( ( byte )0, new Value( invoiceLink ) ) ) {

                  assessableTime = ttUtil.getAssessableTime();
                  if(    projectileSettings.getRoundTimesToBeBilled() ) {
                    assessableTime = Value.round( assessableTime, 2 );
                  } else if( projectileSettings.getCalculateWithManDays() ) {
                    assessableTime = Value.round( assessableTime / ILVUtils.HOURS_PER_DAY, 3 ) * ILVUtils.HOURS_PER_DAY;
                  }
                  assessableTimeDouble += assessableTime;
                  trackedTime += timeBit.doubleValue( "Time" );
                }
              }
            }

            // An entry stored for the job key adds its time on top of the summed time.
            Double add = ( Double )additionHT.get( jobKey );
            if( add != null) {
              assessableTime += add.doubleValue();
            }

            // also write lines where assessableTime = 0
            if(     assessableTime > 0
                 || useBookedTime
                 || (    showZeroTimeTrackings
                      && trackedTime > 0 ) ) {
              detailLine.setValue( "Hours", assessableTime );
              detailLine.setValue( "TrackedTimeHours", trackedTime );
              detailLine.setValue( "Project", jobDoc.getValue( "Project" ) );
              detailLine.setValue( "Job", jobLink );
              detailLine.setValue( "Occupation", jobDoc.getValue( "Occupation" ) );
              detailLine.setValue( "Employee", jobDoc.getValue( "Employee" ) );
              detailLine.setValue( "Note", noteString );
              // Add price fields, if available in template
              if( detailLine.hasValue( "Price" )
                  && detailLine.hasValue( "TotalPrice" ) ) {

                double  externalPrice = 0;
                double  totalPrice = 0;

                try {
                  // use price from the invoice position of this job, if there is one
                  if( jobPositions.containsKey( jobLink ) ) {
                    Document position = jobPositions.get( jobLink );
                    externalPrice = position.doubleValue( "UnitPrice" );
                  } else {
                    externalPrice
                      = ExternalJobPricing.getExternalPrice( jobDoc,
                                                             projectile.getSettings(),
                                                             tracking.dateValue( "Date" ),
                                                             recalculateCache,
                                                             false );
                  }
                } catch( DatastoreException ex ) {
                  application.log( ex );
                }

                // With cost rounding on an ordinary invoice, the total is the sum of per-period
                // rounded amounts over all periods. Example: two periods of 0.125 hours at 30.1
                // give 3.76 + 3.76 = 7.52, while 0.25 times 30.1 unrounded is 7.525.
                if( projectileSettings.getRoundCostsToBeBilled() ) {
                  if( !customerInvoice ) {
                    int max = ttUtil.getPeriodCount();
                    for( int periodIndex = 0; periodIndex < max; periodIndex++ ) {
                      DocumentLink invLink = ttUtil.getInvoice( periodIndex );

                      double periodAssTime = ttUtil.getAssessableTime( periodIndex );
                      totalPrice += Value.round( periodAssTime * externalPrice, 2 );
                    }
                  }
                } else {
                  totalPrice = assessableTime * externalPrice;
                }

                detailLine.setValue( "Price", externalPrice * exchangeRate.doubleValue() );
                detailLine.setValue( "TotalPrice", totalPrice * exchangeRate.doubleValue() );
              }
              detailedTimes.addDocument( detailLine );
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Rate lookup: the project's Rate takes precedence over the invoice's Rate. When neither is set,
   * or the report definition names its own currency, the rate is the current conversion of 1.0
   * from the invoice currency to the target currency. If that conversion finds no rate, a stored
   * rate found before is kept, otherwise 1 is returned. Example: no stored rates and a conversion
   * returning 1.08 give 1.08.
   */
  private Double getExchangeRate( Document invoiceDoc, Document project, DocumentLink reportCurrency ) {
    Double exchangeRate = null;
    MoneyExchange moneyExchange = projectile.getMoneyExchange();
    if( project != null && !project.getValue( "Rate" ).isNull() ) {
      exchangeRate = new Double( project.doubleValue( "Rate" ) );
    }

    if( exchangeRate == null && !invoiceDoc.getValue( "Rate" ).isNull() ) {
      exchangeRate = new Double( invoiceDoc.doubleValue( "Rate" ) );
    }

    // if no rate has been set yet or when another target currency than default
    // currency has been set for report, we have to compute the rate
    if( exchangeRate == null || reportCurrency != null ) {
      String sourcePrintConstant = MoneyField.getCurrency( application, invoiceDoc );
      String targetPrintConstant = getCurrency( invoiceDoc, reportCurrency );
      try {
        exchangeRate = new Double(moneyExchange.convert(1.0, sourcePrintConstant, targetPrintConstant, new DateTime()));
      } catch( NoExchangeRateException ex ) {
        application.log( ex );
      }
    }
    if( exchangeRate == null ) {
      exchangeRate = new Double( 1 );
    }
    return exchangeRate;
  }

  
  /**
   * Builds the invoice header as a table with one column, or two columns in the single-invoice
   * layout, listing title, customer, invoice id, performing period and, in the 2183 layout,
   * project data. evaluate appends the designed header block to the returned stream.
   */
  public TokenStream createHeader( CollectionDocument invoices,
                                   Document customer,
                                   OutputFormat outputFormat ) {

    // special header layout for a single invoice
    boolean useReatechLayoutForReportTimeSheet
      =   invoices.getDocumentCount() == 1
       && settings.getUseReatechLayoutForReportTimeSheet();
    Document invoice = null;
    String invoiceDescription = null;
    // In the 2183 layout the first invoice's description feeds the title even when several
    // invoices are printed.
    if( version2183 ) {
      invoice = invoices.getDocument( 0 );
      invoiceDescription = invoice.getLocalizedValue( "Description" );
    }

    TokenStream stream = new TokenStream();
    Table headerInfo = new Table( 1 );
    if( useReatechLayoutForReportTimeSheet ) {
      headerInfo = new Table( 2 );
    }
    headerInfo.setAlign( ( byte )1 );
    try {
      stream.write( headerInfo );

      if ( !useReatechLayoutForReportTimeSheet ) {
        // Blank cells push the one-column header down by the configured number of lines.
        for ( int i = 0; i < settings.getReportTimeSheetEmptyLinesFromTop(); i++ ) {
          stream.write( new SimpleCell( "" ) );
        }
      }

      // Invoice names are joined with commas; with the KHK option an invoice without KHKInvoiceId
      // contributes no text, but its separator is still written.
      String invoiceNames = "";
      for( int i = 0; i < invoices.getDocumentCount(); i++ ) {
        Document invoiceDoc = invoices.getDocument( i );
        if( settings.getTakeKHKField() ) {
          if( !invoiceDoc.getValue( "KHKInvoiceId" ).isNull() ) {
            invoiceNames += invoiceDoc.stringValue( "KHKInvoiceId" );
          }
        } else {
          invoiceNames += invoiceDoc.getDisplayName( false );
        }
        if( i < invoices.getDocumentCount() - 1 ) {
          invoiceNames += ", ";
        }
      }

      String titleText
           = application.getCaption( "Chart", "Proofs for sercives provided for" )
           + " "
           + application.getCaption( "Chart", "Invoice" )
           + " "
           + invoiceNames;
      // The 2183 layout replaces the title: office output uses a fixed localized title, other
      // output names the invoice description instead of the invoice names.
      if( version2183 ) {
        if( outputFormat == OutputFormat.OPENOFFICE ) {
          titleText = Loc.name( "ProjectDetail_Projectwise" ).toString( application );
        } else {
          titleText
             = application.getCaption( "Chart", "Proofs for sercives provided for" )
             + " "
             + application.getCaption( "Chart", "Invoice" )
             + " "
             + invoiceDescription;
        }
      }
      if( useReatechLayoutForReportTimeSheet ) {
        titleText =
          application.getCaption( "Chart", "REALTECH    Proofs for sercives provided" );

      }
      // In the two-column layout the title spans both columns.
      SimpleCell cell = new SimpleCell( "TitleText", titleText );
      if( useReatechLayoutForReportTimeSheet ) {
        cell.setColSpan( 2 );
      }
      cell.setFontSize( 12 );
      cell.setBold( true );
      stream.write( cell );

      String customerCaption = "";
      if( customer != null ) {
        customerCaption = customer.getDisplayName(false);
      }
      // The customer line appears in the pre-2183 layout and also in 2183 office output.
      if(   !version2183
         || outputFormat == OutputFormat.OPENOFFICE ) {
        // old pre-2183 layout
        cell = new SimpleCell( "CustomerCategoryCaption", application.getCaption( "Value.Category", "Customer" ) + ": " + customerCaption );
        cell.setFontSize( 12 );
        stream.write( cell );

        // Invoice id and performing period are shown for a single invoice whose
        // UsePerformingPeriodAndInvoiceId property is set and true.
        if( invoices.getDocumentCount() == 1 ) {
          invoice = invoices.getDocument( 0 );

          // invoice id and performing period, if enabled for the invoice
          if( J.notNull( invoice.getProperty( "UsePerformingPeriodAndInvoiceId" ) )
              && invoice.getProperty( "UsePerformingPeriodAndInvoiceId" ).booleanValue() ) {

            String invoiceId = Loc.name( "InvoiceId" ).toString( application ) + ": " + invoice.getLocalizedValue( "Invoice" );
            cell = new SimpleCell( "InvoiceId", invoiceId );
            stream.write( cell );

            if(    invoice.hasValue( "DateBegin" )
                && invoice.hasValue( "DateEnd" )
                && !invoice.getValue( "DateBegin" ).isNull()
                && !invoice.getValue( "DateEnd" ).isNull() ) {
              String performingPeriod = Loc.name( "PerformingPeriod" ).toString( application ) + ": ";
              performingPeriod += Loc.name( "From" ).toString( application ) + " ";
              performingPeriod += invoice.getLocalizedValue( "DateBegin" ) + " ";
              performingPeriod += Loc.name( "To" ).toString( application ) + " ";
              performingPeriod += invoice.getLocalizedValue( "DateEnd" );

              cell = new SimpleCell( "PerformingPeriod", performingPeriod );
              stream.write( cell );
            }
          }
        }
      }

      // new 2183 layout
      if( version2183 ) {

        String description = "";
        String title = "";
        
        // Office output: the title is the invoice description followed by the top project
        // description, and the description joins top project number and description with a dash.
        // Example: number P-7 and description Rollout give the description P-7 - Rollout.
        if( outputFormat == OutputFormat.OPENOFFICE) {
          title = invoiceDescription;
          if(    invoices.getDocumentCount() == 1
              && !invoice.getValue( "Project" ).isNull() ) {
            Value topProjectNumber = invoice.getLinked( "Project.TopProject.Number" );
            Value topProjectDescription = invoice.getLinked( "Project.TopProject.Description" );
            if( J.notNull( topProjectNumber ) ) {
              description += topProjectNumber.stringValue();
            }
            if( J.notNull( topProjectDescription ) ) {
              if( J.notEmpty( description ) ) {
                description += " - ";
              }
              if( J.notEmpty( title ) ) {
                title += " - ";
              }
              description += topProjectDescription.stringValue();
              title += topProjectDescription.stringValue();
            }
          }
        } else {
          // Other output: customer caption, followed by a slash and the top project description
          // when there is one.
          description = customerCaption;
          if(    invoices.getDocumentCount() == 1
              && !invoice.getValue( "Project" ).isNull() ) {
            Value topProject = invoice.getLinked( "Project.TopProject.Description" );
            if( J.notNull( topProject ) ) {
              description += " / " + topProject.stringValue();
            }
          }
        }
        // Empty titles and descriptions produce no cell.
        if( J.notEmpty( title ) ) {
          cell = new SimpleCell( "Title", title );
          cell.setFontSize( 12 );
          stream.write( cell );
        }
        if( J.notEmpty( description ) ) {
          cell = new SimpleCell( "Description", description );
          cell.setFontSize( 12 );
          stream.write( cell );
        }
        
        // Cells with upper-case names carry the localized captions, cells with mixed-case names
        // the matching values, so the office template can place both.
        if( outputFormat == OutputFormat.OPENOFFICE ) {
          cell = new SimpleCell( "PROJECT", Loc.name( "Project" ).toString( application ) );
          stream.write( cell );

          if(    invoices.getDocumentCount() == 1
              && !invoice.getValue( "DateBegin" ).isNull()
              && !invoice.getValue( "DateEnd" ).isNull() ) {
            String performingPeriod = Loc.name( "PerformingPeriod" ).toString( application ) + ": ";
            performingPeriod += Loc.name( "From" ).toString( application ) + " ";
            performingPeriod += invoice.getLocalizedValue( "DateBegin" ) + " ";
            performingPeriod += Loc.name( "To" ).toString( application ) + " ";
            performingPeriod += invoice.getLocalizedValue( "DateEnd" );

            cell = new SimpleCell( "PerformingPeriod", performingPeriod );
            stream.write( cell );
          }
          
          if( !invoice.getValue( "Description" ).isNull() ) {
            cell = new SimpleCell( "InvoiceNumber", invoice.stringValue( "Description" ) );
            stream.write( cell );
          }
          
          if( !invoice.getValue( "InvoiceDate" ).isNull() ) {
            cell = new SimpleCell( "INVOICEDATE", Loc.name( "InvoiceDate" ).toString( application ) );
            stream.write( cell );
            cell = new SimpleCell( "InvoiceDate", invoice.getLocalizedValue( "InvoiceDate" ) );
            stream.write( cell );
          }
          
        } else {
          if(    invoices.getDocumentCount() == 1
              && !invoice.getValue( "DateBegin" ).isNull()
              && !invoice.getValue( "DateEnd" ).isNull() ) {
            String performingPeriod = Loc.name( "PerformingPeriod" ).toString( application ) + ": ";
            performingPeriod += invoice.getLocalizedValue( "DateBegin" ) + " ";
            performingPeriod += "- " + invoice.getLocalizedValue( "DateEnd" );

            // Unnamed cell showing the period as begin - end.
            cell = new SimpleCell( performingPeriod );
            cell.setFontSize( 12 );
            stream.write( cell );
          }
        }

      }

      // two-column layout, second column:
      if(    useReatechLayoutForReportTimeSheet ) {
       // Customer
       cell = new SimpleCell( "CustomerCategory", application.getCaption( "Value.Category", "Customer" ) + ": " );
       cell.setBold( true );
       stream.write( cell );
       cell = new SimpleCell( "CustomerCaption", customerCaption );
       cell.setFontSize( 12 );
       stream.write( cell );

       // invoice number caption
       cell = new SimpleCell( "INVOICENO", application.getCaption( "Document", "Invoice no." ) + ": " );
       cell.setFontSize( 12 );
       cell.setBold( true );
       stream.write( cell );

       // invoice number
       cell = new SimpleCell( "InvoiceNo", invoiceNames );
       cell.setFontSize( 12 );
       stream.write( cell );

       // Project number and time frame come from the first invoice, which is the only one since
       // this layout requires a single invoice.
       Document invoiceDoc = invoices.getDocument( 0 );
       Document project = null;
       try {
         project = invoiceDoc.followLink( "Project", false );
       } catch( DataNotFoundException e ) {
         application.log( e );
       } catch( AccessException e ) {
         application.log( e );
       }
       if( project != null ) {
         // project number
         cell = new SimpleCell( "PROJECTNO", application.getCaption( "Document", "Project no." ) + ": " );
         cell.setFontSize( 12 );
         cell.setBold( true );
         stream.write( cell );

         cell = new SimpleCell( "ProjectNo", project.stringValue( "Number" ) );
         cell.setFontSize( 12 );
         stream.write( cell );
       }

       // time frame
       String timeFrame = "";
       // The time frame stays empty unless both dates are set, but its caption cell is still
       // written.
       if(    !invoiceDoc.getValue( "DateBegin" ).isNull()
           && !invoiceDoc.getValue( "DateEnd" ).isNull() ) {
         timeFrame =    invoiceDoc.getLocalizedValue( "DateBegin" )
                    + " - "
                    + invoiceDoc.getLocalizedValue( "DateEnd" );
       }
       cell = new SimpleCell( "TIMEFRAME", application.getCaption( "Document", "Time frame" ) + ": " );
       cell.setFontSize( 12 );
       cell.setBold( true );
       stream.write( cell );

       cell = new SimpleCell( "TimeFrame", timeFrame );
       cell.setFontSize( 12 );
       stream.write( cell );
      }

      // Closes the table opened at the start; a formatter error is logged and the partly written
      // stream is returned.
      stream.close( headerInfo );
    } catch( FormatterException ex ) {
      application.log( ex );
    }
    return stream;
  }

  /**
   * Builds a two-column table with the net amount summed over all invoices. InvoiceAmount2, when
   * the template has it, is added unconverted; otherwise InvoiceAmount times the invoice's
   * exchange rate. Example: amounts 1000 and 500 at rate 1.2 give 1800.00, labelled with the
   * currency of the last invoice.
   */
  public TokenStream createFooter( CollectionDocument invoices,
                                   OutputFormat outputFormat,
                                   DocumentLink reportCurrency ) {
    TokenStream stream = new TokenStream();
    Table footerInfo = new Table( 2 );
    footerInfo.setAlign( ( byte )1 );
    double sumNet = 0;
    String currency = MoneyField.getCurrency( application, reportCurrency );
    try {
      stream.write( footerInfo );

      for( int i = 0; i < invoices.getDocumentCount(); i++ ) {
        Document invoiceDoc = invoices.getDocument( i );
        Document project = null;
        try {
          // A failed project lookup is ignored; the rate then comes from the invoice's own Rate or
          // a conversion.
          project = invoiceDoc.followLink( "Project", false );
        } catch( Exception ex ) {
        }
        Double exchangeRate = getExchangeRate(invoiceDoc, project, reportCurrency);

        if( invoiceDoc.hasValue( "InvoiceAmount2" ) ) {
          sumNet += invoiceDoc.doubleValue( "InvoiceAmount2" );
        } else {
          sumNet += invoiceDoc.doubleValue( "InvoiceAmount" ) * exchangeRate.doubleValue();
        }
        currency = getCurrency(invoiceDoc, reportCurrency);
        // In the 2183 office layout a Currency cell is written per invoice and the amount itself
        // gets no currency suffix.
        if(   version2183
           && outputFormat == OutputFormat.OPENOFFICE ) {
          SimpleCell cell = new SimpleCell( "Currency", currency );
          stream.write( cell );
        }
      }
      SimpleCell cell
        = new SimpleCell( "NETAMOUNT", application.getCaption( "Chart", "NetAmount" ) + ":" );

      cell.setFontSize( 12 );
      cell.setBold( true );
      stream.write( cell );

      // The net amount is printed with two decimals.
      String netAmountStr
        = StringUtils.printPrecision( sumNet, 2 );

      if(   !version2183
         || outputFormat != OutputFormat.OPENOFFICE ) {
        netAmountStr+= " " + currency;
      }
      cell = new SimpleCell( "NetAmount", netAmountStr );
      cell.setFontSize( 12 );
      stream.write( cell );

      stream.close( footerInfo );
    } catch( FormatterException ex ) {
      application.log( ex );
    }
    return stream;
  }

  /**
   * Splits rows by grouping project and builds one formatted report per group, titled with the
   * kind of rows and the project caption. The TreeMap keeps groups in project value order, so
   * definitions and reports are created in the same order and defIndex pairs them. Groups whose
   * report fails to parse are logged and left out of the returned map.
   */
  private Map groupLinesAccordingProject( ReportDefinition definition,
                                          CollectionDocument reportData,
                                          OutputFormat format,
                                          String urlBase,
                                          CompoundReport compoundReport ) {
    // Cache of grouping results, used only within this call.
    Map<Value, Value> cacheMap = new HashMap<Value, Value>();
    String lineType = chartDocumentType;
    SortedMap<Value, CollectionDocument> projectTimesMap 
      = new TreeMap<Value, CollectionDocument>();

    for( int i = 0; i < reportData.getDocumentCount(); i++ ) {
      Document lineDoc = reportData.getDocument( i );
      // The title kind comes from the type of the last row read; all rows of one collection share
      // one type.
      lineType = lineDoc.getType();
      Value projectValue = lineDoc.getValue( "Project" );

      // search for topProjectLink, iterate as long as parentProject
      // is equal to topProject
      Value groupingValue = getGroupingProject( projectValue, cacheMap );

      CollectionDocument projectTimes = new CollectionDocument( application );
      if( projectTimesMap.containsKey( groupingValue ) ) {
        projectTimes = projectTimesMap.get( groupingValue );
      }
      projectTimes.addDocument( lineDoc );
      projectTimesMap.put( groupingValue, projectTimes );
    }
    ReportDefinition[] subReports
         = new ReportDefinition[ projectTimesMap.size() ];
    int defIndex = 0;
    Iterator iterator = projectTimesMap.keySet().iterator();
    while( iterator.hasNext() ) {
      Value value = ( Value )iterator.next();
      // Each group gets a new definition built from the document form of the given one, so its
      // title is set per group.
      subReports[ defIndex ]
        = new ReportDefinition( definition.toDocument( application ) );
      String title = "";
      if( lineType.equals( chartDocumentType ) )  {
        title +=  application.getCaption( "Document", "Sum proofs" );
      } else if( lineType.equals( chartDocumentDetailType ) )  {
        title +=  application.getCaption( "Document", "Detailed proofs" );
      } else if( lineType.equals( chartDocumentCostType ) )  {
        title +=  application.getCaption( "Document", "Positions" );
      }
      title += " " + application.getCaption( value.documentLinkValue() );
      subReports[ defIndex ].setTitle( title );
      defIndex++;
    }
    defIndex = 0;
    SortedMap<Value, FormatingReport> projectReportsMap 
      = new TreeMap<Value, FormatingReport>();
    iterator = projectTimesMap.keySet().iterator();
    while( iterator.hasNext() ) {
      Value value = ( Value )iterator.next();
      CollectionDocument data = projectTimesMap.get( value );
      try {
        FormatingReport reportDetail
          = ( FormatingReport )Report.createReport( subReports[ defIndex ], 
                                                    data,
                                                    format,
                                                    urlBase,
                                                    null );
        projectReportsMap.put( value, reportDetail );
      } catch( ParseException ex ) {
        application.log( ex );
      }
      defIndex++;
    }
    return projectReportsMap;
  }

  /**
   * Walks up the ParentProject chain until a project has no parent or its parent is the top
   * project, and returns that project's value. Example: top T, A under T and B under A: both A and
   * B group under A, T under itself. An access failure returns the value itself; a datastore
   * failure is logged and does the same.
   */
  private Value getGroupingProject( Value projectValue, Map<Value, Value> cacheMap ) {

    if( cacheMap.containsKey( projectValue ) ) {
      return cacheMap.get( projectValue );
    }

    DocumentLink link = projectValue.documentLinkValue();
    if( link != null ) {
      link.setAccessControl( false );
      try {
        Document projectDoc = application.getDocument( link );

        // if parentProject is null return actual projectValue
        if( projectDoc.getValue( "ParentProject" ).isNull() ) {
          cacheMap.put( projectValue, projectValue );
          return projectValue;
        }

        // if parent project = top project return actual projectValue
        if( projectDoc.getValue( "ParentProject" ).compareTo( ( byte )0, projectDoc.getValue( "TopProject" ) ) ) {
          cacheMap.put( projectValue, projectValue );
          return projectValue;
        }

        Value parentValue = projectDoc.getValue( "ParentProject" );

        // recall this method with parent project value
        return getGroupingProject( parentValue, cacheMap );
      } catch( AccessException ex ) {
        return projectValue;
      } catch( DatastoreException ex ) {
        application.log( ex );
      }
    }
    return projectValue;
  }

  /**
   * Starts from the print constant of the report currency. When the report has no currency, the
   * currency print constant of the document's project replaces it, provided Project, Currency and
   * PrintConstant are all set; lookup failures are logged and keep the starting value.
   */
  private String getCurrency(Document document, DocumentLink reportCurrency) {
    String currency = MoneyField.getCurrency( application, reportCurrency );
    if(    reportCurrency == null
        && document != null ) {
      // if no currency given in report definition, take currency of project
      // that is related to invoice
      try {
        if(    document.hasValue( "Project" )
            && !document.getValue( "Project" ).isNull() ) {
          Document project = document.followLink( "Project", false );
          if(   project.hasValue( "Currency" )
             && !project.getValue( "Currency" ).isNull() ) {
            Document pc = project.followLink( "Currency", false );
            if(   pc.hasValue( "PrintConstant" )
               && !pc.getValue( "PrintConstant" ).isNull() ) {
              currency = pc.getValue( "PrintConstant" ).stringValue();
            }
          }
        }
      } catch( DataNotFoundException e ) {
        application.log( e );
      } catch( AccessException e ) {
        application.log( e );
      }
    }
    return currency;
  }
  
  /**
   * AmountExternal2 is taken unconverted when set; otherwise AmountExternal times the rate.
   * Example: AmountExternal 200 at rate 0.9 gives 180.
   */
  private double getExternalPrice( Document line, double exchangeRate ) {
    if(    line.hasValue( "AmountExternal2" )
        && !line.getValue( "AmountExternal2" ).isNull() ) {
      return line.doubleValue( "AmountExternal2" );
    }
    return line.doubleValue( "AmountExternal" ) * exchangeRate;
  }
  
  @Override
  public void registerChart() {
    // Registers this class under the sum row type name in the AssessmentChart group.
    ChartRegistry.registerChart( "AssessmentChart", chartDocumentType, getClass() );
  }

  public byte getType() {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[ 3 ];
    samples[ 0 ] = application.getTemplate( chartDocumentType );
    samples[ 1 ] = application.getTemplate( chartDocumentDetailType );
    samples[ 2 ] = application.getTemplate( chartDocumentCostType );
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  @Override
  public void createSessionTemplates( Application application ) {

    boolean addTrackedTime = false;
    boolean addPrices = false;
    DocumentTemplate invDocumentTemplate
      = application.getTemplate( "InvoiceHeader" );
    if( invDocumentTemplate.hasValue( "TimeBilledForCustomer" ) ) {
      addTrackedTime = true;
    }
    if( invDocumentTemplate.getProperty( "ShowPriceInReport" ) != null ) {
      addPrices = true;
    }

    // Looked up from the application passed in rather than taken from the inherited field.
    Projectile projectile = application.getComponentOfType( Projectile.class );

    DocumentHelper dh = new DocumentHelper();
    dh.put( "DocumentType=" + chartDocumentType );
    dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
    dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
    if( addTrackedTime ) {
      dh.put( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
    } else {
      dh.put( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0" );
    }
    dh.put( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1" );
    dh.put( "FieldName=UnitPrice Type=FLOAT SubType=MONEY" );
    dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
    dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
    dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );

    dh.put( "FieldName=CostTotal Type=FLOAT SubType=DURATION" );
    Document template = dh.getDocument( application );
    Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

    DocumentHelper dh2 = new DocumentHelper();
    dh2.put( "DocumentType=" + chartDocumentDetailType );
    dh2.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
    dh2.put( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1" );
    if( addTrackedTime ) {
      dh2.put( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
    } else {
      dh2.put( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0" );
    }
    if( addPrices ) {
      dh2.put( "FieldName=Price IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
      dh2.put( "FieldName=TotalPrice IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
    }
    dh2.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
    dh2.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
    dh2.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
    dh2.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
    dh2.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
    Document template2 = dh2.getDocument( application );
    Templates.addSessionTemplate( application, "Default", createChartTemplate( template2 ) );

    String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();

    DocumentHelper dh3 = new DocumentHelper();
    dh3.put( "DocumentType=" + chartDocumentCostType );
    dh3.put( "FieldName=Cost IsKey=0 Type=STRING Descriptive=0" );
    dh3.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
    dh3.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
    dh3.put( "FieldName=NumberItem IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
    // EUR is the fixed field name of the primary amount; evaluate replaces its caption with the
    // actual currency.
    dh3.put( "FieldName=EUR IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
    // A secondary currency column is added under its print constant, unless that constant is EUR,
    // the name already used by the primary amount field.
    if( secondCurrency && !J.equal( toCurrency, "EUR" ) ) {
      dh3.put( "FieldName=" + toCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
    }
    if( version2183 ) {
      // sort key for cost lines
      dh3.put( "FieldName=CostSort Type=STRING" );
      // Date and Description2 receive the travel, foreign invoice line and employee details set in
      // fillReportDocuments, which checks for them with hasValue.
      dh3.put( "FieldName=Date Type=DATE" );
      dh3.put( "FieldName=Description2 Type=STRING" );
    }

    Document template3 = dh3.getDocument( application );
    Templates.addSessionTemplate( application, "Default", createChartTemplate( template3 ) );
  }

  @Override
  public void createGlobalTemplates() {
  }
}
