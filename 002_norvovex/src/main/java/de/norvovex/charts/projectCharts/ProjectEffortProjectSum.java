/*
 * Builds a report that sums effort per project for a month-aligned period, split into external,
 * internal and misc effort, plus one total line. `evaluate` reads the request parameters and loads
 * projects and employees through an input filter. It then has `fillReportDocuments` turn time
 * entries or invoice lines, grouped by `ProjectEffortUtils`, into one line per project. Those
 * lines are rendered through a report definition whose footer carries the parameter info, and the
 * generated files are added to the `ChartResult`. The line document type is set up as a session
 * template by the one-argument constructor, so it exists before `application.create` builds any
 * line.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectEffortProjectSum extends AbstractReportBasedChart {

  /**
   * The DocumentType of this variant.
   */
  private static final String chartDocumentType = "ProjectEffortProjectSum";


  /**
   * Binds no application and creates no templates; the one-argument constructor does both.
   */
  public ProjectEffortProjectSum() {
  }

  public ProjectEffortProjectSum( final Application application ) {
    super( application, chartDocumentType );
    
    // Must run before any line is created, since `application.create(chartDocumentType)` relies on
    // the session template registered here.
    createSessionTemplates ( application );
  }



  public boolean evaluate( final Document parameters, final ChartResult result ) {
    // The effort filter selects the source data, which comes back as a map keyed by type name;
    // only the "Project" entry is read below.
    ChartInputDataFilter filter =
      new ChartInputDataFilter( application, new ProjectEffortFilter( application ),
                                Fullname.fullname( "./config/charts/Empty.xml" ) );
  
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );

    // Without a Start value the period begins at the current time; either way it is moved to day 1
    // of that month.
    DateTime begin = new DateTime();
    if( !parameters.getValue( "Start" ).isNull() ) {
      begin = parameters.dateValue( "Start" );
    }
    begin.set( Calendar.DAY_OF_MONTH, 1 );
    begin.setMidnight( false );
    // End is moved to the last day of its month: a mid-month value goes one month ahead, then to
    // day 1 of that month, then back one day.
    DateTime end = new DateTime();
    if( !parameters.getValue( "End" ).isNull() ) {
      end = parameters.dateValue( "End" );
    }
    end.add( Calendar.MONTH, 1 );
    end.set( Calendar.DAY_OF_MONTH, 1 );
    end.add( Calendar.DAY_OF_MONTH, -1 );

    CollectionDocument employees = ProjectEffortUtils.getEmployees( parameters );
    CollectionDocument projects = data.get( "Project" );

    // Employees may be null when none are selected; they are sorted only when present.
    if( employees != null ) {
      employees.sort( application.getDescriptiveSorting() );
    }

    // "Price" yields money amounts, and "Percent" turns the summed hours into shares via
    // `setPercentage`. Any other value shows the raw hours.
    String effortType = "Percent";
    if( parameters.hasValue( "EffortType" ) &&
        !parameters.getValue( "EffortType" ).isNull() ) {
      effortType = parameters.stringValue( "EffortType" );
    }

    // "ActualHours" reads time entries, while "BilledHours" and "AssessableHours" read invoice
    // lines and assessable time. With any other value every project line stays at zero.
    String hoursType = "ActualHours";

    if( parameters.hasValue( "HoursType" ) &&
        !parameters.getValue( "HoursType" ).isNull() ) {
      hoursType = parameters.stringValue( "HoursType" );
    }

    CollectionDocument reportData =
      fillReportDocuments( projects, employees, begin, end, effortType, hoursType );

    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

    if( reportData.getDocumentCount() > 0 ) {
      Document line = reportData.getDocument( 0 );
      // The first line's template drives the report layout; a chart template is derived from that
      // line when it has none.
      DocumentTemplate template = line.getTemplate();

      if( template == null ) {
        template = createChartTemplate( line );
      }
    
      reportDefinition.setTemplate( template );

      // An unknown Display name raises `ClassNotFoundException`, which is logged, and the default
      // format is used instead.
      OutputFormat format = OutputFormat.DEFAULT;

      try {
        if( !parameters.getValue( "Display" ).isNull() ) {
          format = OutputFormat.forName( parameters.stringValue( "Display" ) );
          // Chart output is not used for this report; fall back to the default format.
          if( format == OutputFormat.CHART ) {
            format = OutputFormat.DEFAULT;
          }
        }
      } catch ( ClassNotFoundException ex ) {
        application.log( ex );
        format = OutputFormat.DEFAULT;
      }

      // The report is written into the first directory returned for the "$charts" download area.
      String[] fileNames =
        application.getDownloadableDirectories( "./charts", "$charts", true );
      String outputDirectory = fileNames[ 0 ];
      String urlBase = null;

      // Links in the report are based on the servlet URL when running as a servlet, otherwise on
      // the `ApplicationURL` system property converted to a string.
      if( application instanceof ServletApplication ) {
        urlBase = ( (ServletApplication)application ).getServletURL();
      } else {
        urlBase = "" + application.getSystemProperty( "ApplicationURL" );
      }

      try {
        Report report =
          Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

        // The new footer is the default parameter info, followed by whatever the report's own
        // footer produces when evaluated, and it replaces the old footer.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format ( application, parameterInfo );

        Block reportFooter = report.getReportFooter();

        if( reportFooter != null ) {
          reportFooter.evaluate( null )
                      .flush ( parameterInfo );
        }

        report.setReportFooter ( parameterInfo );

        result.addFiles( report.generate( outputDirectory ) );
      } catch ( ParseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch ( ApplicationException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch ( IOException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch ( BaseException ex ) {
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
  
  
  /**
   * Builds one line per project and a total line (`sumLine`), then fills percent fields and
   * `TotalSum` and sorts by caption and project. Effort is hours, or time multiplied by the job's
   * external price in "Price" mode.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects,
      CollectionDocument employees, DateTime begin, DateTime end, String effortType, String hoursType ) {

    // Read from the chart's own parameter document rather than from the arguments passed to this
    // method.
    boolean topProjectsOnly = chartParameters.getDocument().booleanValue("TopProjectsOnly");

    CollectionDocument result = new CollectionDocument( application, false );
        
    ProjectEffortUtils effort = new ProjectEffortUtils( begin, end, projects, employees, application, false, false, topProjectsOnly, hoursType );

    // Each key groups entries: key 0 is the project link and key 3 is the type string ("external",
    // "internal" or anything else, counted as misc).
    Set keyset = effort.getKeySet();
    // Keyed by a one-element compound key holding only the project link, so every type key of a
    // project adds into the same line.
    Map projectLinesMap = new HashMap();
    
    // Caches one price per job link; the price computed for the first entry's date is reused for
    // later entries of the same job.
    Map<DocumentLink, Value> jobPricesMap = new HashMap<DocumentLink, Value>();
    
    List relevantProjects = effort.getRelevantProjects();
    for (int e =0; e < relevantProjects.size(); e++) {
      Document projectDoc = (Document)relevantProjects.get(e);
        // Built the same way as `scc2` below so that the later lookups find these pre-seeded
        // lines, which keeps projects without any entries in the report at zero.
        SimpleCompoundKey scc = new SimpleCompoundKey( new Object[] { new Value (projectDoc.createDocumentLink()) } );
        Document line = application.create( chartDocumentType );
        line.setValue( "Project", projectDoc.createDocumentLink() );
        line.setValue( "ProjectCaption", projectDoc.getDisplayName(false) );
        line.setValue( "ExternalEffort" ,  0.0);
        line.setValue( "InternalEffort" ,  0.0 );
        line.setValue( "MiscEffort" ,  0.0 );
        line.setValue( "TotalSum"   , 100.0 );
        projectLinesMap.put( scc , line );
    }
    
    // The total line carries no Project link; its Name "caption" is shown through the
    // `Value.EffortType` caption category defined in the template.
    Document sumLine = application.create( chartDocumentType );
    sumLine.setValue( "Name", "caption" );
    sumLine.setValue( "TotalSum",100.0 );
        
    // Ids of time entries already added to `sumLine`, so an entry returned under several keys is
    // totalled only once.
    Set processTimes = new HashSet();
        
    ComputationCache computationCache = projectile.getComputationCache();
        
    if (hoursType.equals("ActualHours")) {
      for( Iterator iterator = keyset.iterator(); iterator.hasNext(); )
      {
          SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();
          SimpleCompoundKey scc2 = new SimpleCompoundKey( new Object[] { scc.getKey(0) } );
          String type = (String)scc.getKey(3);
          
          // A project not pre-seeded gets a fresh line without Project or ProjectCaption; storing
          // it at the end of the loop lets later keys of that project add to it.
          Document line = application.create( chartDocumentType );
          if (projectLinesMap.containsKey( scc2 )) {
              line = (Document)projectLinesMap.get(scc2);
          }
          
          CollectionDocument times = effort.getTimes( scc ,application );
              
          double sumTime = 0.0;
          double sumCost = 0.0;
          
          for ( int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++ )
          {
              Document ttDoc = times.getDocument( ttIndex );
              String ttId = ttDoc.stringValue("Id");
              double time = ttDoc.doubleValue("Time");
              // Stays 1.0 outside "Price" mode, so `time * price` below is simply the hours.
              double price = 1.0;
              sumTime += time;
              if (effortType.equals("Price")) {
                  DateTime date = ttDoc.dateValue("Date");
                  DocumentLink jobLink = ttDoc.documentLinkValue("Job");
                  // Access control is switched off on the link so the job can be read for pricing.
                  jobLink.setAccessControl( false );
                  Document jobDoc = null;
                  try
                  {
                      jobDoc = application.getDocument(jobLink);
                      if (jobDoc != null) {
                          if (jobPricesMap.containsKey(jobLink)) {
                              Value priceValue = jobPricesMap.get(jobLink);
                              if (priceValue != null) {
                                  price = priceValue.doubleValue();
                                  sumCost += time * price;
                              }

                          } else {
                              double externalPrice = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings() , date , computationCache, true );
                              price =externalPrice;
                              sumCost += time * price;
                              jobPricesMap.put(jobLink, new Value (externalPrice));
                          }
                      }
                  } catch ( AccessException ex ) {
                  } catch ( DatastoreException ex ) {
                      application.log( ex );
                  }
              }
              // The project line gets every occurrence of an entry, but the total only the first:
              // an entry of 2h seen under two keys adds 2 to each key's line and 2 to `sumLine`,
              // not 4.
              if (!processTimes.contains(ttId)) {
                  if( type.equals( "external" ) ) {
                      sumLine.setValue( "ExternalEffort" ,  sumLine.doubleValue("ExternalEffort") + time * price );
                  } else
                      if( type.equals( "internal" ) ) {
                          sumLine.setValue( "InternalEffort" ,  sumLine.doubleValue("InternalEffort") + time * price);                
                      } else
                          sumLine.setValue( "MiscEffort" ,  sumLine.doubleValue("MiscEffort") + time * price);
              }
              processTimes.add(ttId);
          }
          // The key's whole sum goes into the project line's column chosen by type, using cost in
          // "Price" mode and hours otherwise.
          if (effortType.equals("Price")) {
              if( type.equals( "external" ) ) {
                  line.setValue( "ExternalEffort" , line.doubleValue("ExternalEffort") + sumCost  );
              } else
                  if( type.equals( "internal" ) ) {
                      line.setValue( "InternalEffort" , line.doubleValue("InternalEffort") + sumCost  );
                  } else
                      line.setValue( "MiscEffort" , line.doubleValue("MiscEffort") + sumCost  );
          } else {
              if( type.equals( "external" ) ) {
                  line.setValue( "ExternalEffort" , line.doubleValue("ExternalEffort") + sumTime  );
              } else
                  if( type.equals( "internal" ) ) {
                      line.setValue( "InternalEffort" , line.doubleValue("InternalEffort") + sumTime  );
                  } else
                      line.setValue( "MiscEffort" , line.doubleValue("MiscEffort") + sumTime  );
          }
          
          projectLinesMap.put( scc2 , line );
      } 
    } else {
      if (hoursType.equals("BilledHours") || hoursType.equals("AssessableHours")) {
        // When over-billing is allowed, each key's whole sum is also added to the total line (see
        // below).
        boolean allowOverbilling = projectile.getSettings().getAllowOverBilling();
        for( Iterator iterator = keyset.iterator(); iterator.hasNext(); )
        {
            SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();
            SimpleCompoundKey scc2 = new SimpleCompoundKey( new Object[] { scc.getKey(0) } );

            Document line = application.create( chartDocumentType );
            if (projectLinesMap.containsKey( scc2 )) {
                line = (Document)projectLinesMap.get(scc2);
            }

            String type = (String)scc.getKey(3);
            
            CollectionDocument invoiceLines = effort.getTimes( scc ,application );
            double sumTime = 0.0;            
            double sumCost = 0.0;
            for( int index = 0; index < invoiceLines.getDocumentCount(); index++ ) {
                Document tempDoc = invoiceLines.getDocument( index );
                // Invoice lines count their Hours and, in "Price" mode, their `AmountExternal`
                // directly. They are never added to `sumLine` per entry.
                if (tempDoc.getType().equals("InvoiceLine")) {
                    Document invoiceLineDoc = tempDoc;
                    double time = invoiceLineDoc.doubleValue("Hours");
                    sumTime += time;
                    if (effortType.equals("Price")) 
                    {
                        sumCost += invoiceLineDoc.doubleValue("AmountExternal");
                    }
                } else {
                    // Finished time entries count their `AssessableTime` and are priced through
                    // the job, as in the actual-hours branch.
                    if ( tempDoc.getType().equals(DocumentType.TIME_TRACKING_DONE ) ) {
                      Document ttDoc = tempDoc ;
                      String ttId = ttDoc.stringValue("Id");
                      double time = ttDoc.doubleValue("AssessableTime");
                      double price = 1.0;

                      sumTime += time;
                      if (effortType.equals("Price")) {
                          DateTime date = ttDoc.dateValue("Date");
                          DocumentLink jobLink = ttDoc.documentLinkValue("Job");
                          jobLink.setAccessControl( false );
                          Document jobDoc = null;
                          try {
                              jobDoc = application.getDocument(jobLink);
                              if (jobDoc != null) {
                                  if (jobPricesMap.containsKey(jobLink)) {
                                      Value priceValue = jobPricesMap.get(jobLink);
                                      if (priceValue != null) {
                                          sumCost += time * priceValue.doubleValue();
                                          price = priceValue.doubleValue();
                                      }
                                  } else {
                                      double externalPrice = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings() , date , computationCache, true );
                                      price =externalPrice;
                                      sumCost += time * price;
                                      jobPricesMap.put(jobLink, new Value (externalPrice));
                                  }
                              }
                          } catch ( AccessException ex ) {
                          } catch ( DatastoreException ex ) {
                              application.log( ex );
                          }
                      }
                      // Same de-duplication by Id as in the actual-hours branch.
                      if (!processTimes.contains(ttId)) {
                          if( type.equals( "external" ) ) {
                              sumLine.setValue( "ExternalEffort" ,  sumLine.doubleValue("ExternalEffort") + time * price  );
                          } else
                              if( type.equals( "internal" ) ) {
                                  sumLine.setValue( "InternalEffort" ,  sumLine.doubleValue("InternalEffort") + time * price );
                              } else
                                  sumLine.setValue( "MiscEffort" ,  sumLine.doubleValue("MiscEffort") + time * price  );
                          }
                      processTimes.add(ttId);
                    }
                }
            }
            // With over-billing on, the total gets the key's full sum on top of its per-entry
            // additions. In hour mode, a key with a 3h invoice line and a 2h entry adds 5 to its
            // project line and 2 + 5 = 7 to `sumLine`; with over-billing off it adds 2.
            if (effortType.equals("Price")) {
              if( type.equals( "external" ) ) {
                  line.setValue( "ExternalEffort" , line.doubleValue("ExternalEffort") + sumCost );
                  if ( allowOverbilling ) {
                    sumLine.setValue( "ExternalEffort" , sumLine.doubleValue("ExternalEffort") + sumCost );
                  }
              } else
              if( type.equals( "internal" ) ) {
                  line.setValue( "InternalEffort" , line.doubleValue("InternalEffort") + sumCost  );
                  if ( allowOverbilling ) {
                      sumLine.setValue( "InternalEffort" , sumLine.doubleValue("InternalEffort") + sumCost );
                  }
              } else {
                  line.setValue( "MiscEffort" , line.doubleValue("MiscEffort") + sumCost  );
                  if ( allowOverbilling ) {
                      sumLine.setValue( "MiscEffort" , sumLine.doubleValue("MiscEffort") + sumCost );
                  }
              }
            } else {
              if( type.equals( "external" ) ) {
                  line.setValue( "ExternalEffort" , line.doubleValue("ExternalEffort") + sumTime  );
                  if ( allowOverbilling ) {
                      sumLine.setValue( "ExternalEffort" , sumLine.doubleValue("ExternalEffort") + sumTime );
                  }
              } else
              if( type.equals( "internal" ) ) {
                  line.setValue( "InternalEffort" , line.doubleValue("InternalEffort") + sumTime  );
                  if ( allowOverbilling ) {
                      sumLine.setValue( "InternalEffort" , sumLine.doubleValue("InternalEffort") + sumTime );
                  }
              } else {
                  line.setValue( "MiscEffort" , line.doubleValue("MiscEffort") + sumTime  );
                  if ( allowOverbilling ) {
                      sumLine.setValue( "MiscEffort" , sumLine.doubleValue("MiscEffort") + sumTime );
                    }

            }
            }
            projectLinesMap.put( scc2 , line );
        }
      }
    }
    
    // Order here does not matter, since the result is sorted at the end.
    for( Iterator iterator = projectLinesMap.keySet().iterator(); iterator.hasNext(); )
    {
        Document line = (Document) projectLinesMap.get( iterator.next() );
        result.addDocument( line );
    }
    
    // The total line goes through the same post-processing as the project lines.
    result.addDocument( sumLine );
    
    for (int i = 0; i < result.getDocumentCount(); i++) {
      
      Document lineDoc = result.getDocument( i );
      
      if ( effortType.equals( "Percent" ) ) {
        
         // In "Percent" mode `ProjectEffortUtils.setPercentage` fills the percent fields from the
         // absolute values.
         ProjectEffortUtils.setPercentage( lineDoc );
                          
      } else {
          
          // Outside "Percent" mode the percent fields mirror the absolute values, and `TotalSum`
          // becomes their sum, replacing the seeded 100.0. For example, 4 + 1.5 + 0.5 gives 6.
          lineDoc.setValue( "ExternalEffortPercent" , lineDoc.doubleValue( "ExternalEffort" ) );
          lineDoc.setValue( "InternalEffortPercent" , lineDoc.doubleValue( "InternalEffort" ) );
          lineDoc.setValue( "MiscEffortPercent" , lineDoc.doubleValue( "MiscEffort" ) );
          lineDoc.setValue( "TotalSum" , lineDoc.doubleValue( "ExternalEffort" ) + lineDoc.doubleValue( "InternalEffort" )+ lineDoc.doubleValue( "MiscEffort" ) );          
      }
    }
    
    
    // Sorted by caption first, then by project link for equal captions.
    Sorting sort = new Sorting( application );
    sort.sort( "ProjectCaption", true );
    sort.sort( "Project", true );

    result.sort( sort.getComparator( application ) );

    return result;
  }

  
  @Override
  public void registerChart() {
    ChartRegistry.registerChart(
      "ProjectChart", "PerformProjectEffortProjectSum", this.getClass() );
  }


  public byte getType() {
    return 2;
  }


  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
    samples[0] = application.getTemplate( chartDocumentType );
    return samples;
  }


  @Override
  public boolean isDesigneableReport() {
    return true;
  }


  @Override
  public void createSessionTemplates( final Application application) {
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType" );
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Visible=0" );
      dh.put( "FieldName=ExternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
      dh.put( "FieldName=InternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
      dh.put( "FieldName=MiscEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0" );
      dh.put( "FieldName=ExternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=InternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=MiscEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=TotalSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      
      Document template = dh.getDocument( application );
      
      // Stored as the "Default" session template after conversion by `createChartTemplate`; a
      // `DuplicateValueException` is logged and otherwise ignored.
      Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
    } catch ( DuplicateValueException ex ) {
      application.log( ex );
    }
  }


  @Override
  public void createGlobalTemplates() {
  }


}
