package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Vector;

/**
 * Chart for evaluating overtime reserve
 */
public class ReportOvertimeReserve
extends AbstractReportBasedChart {


  private static final String chartDocumentType = "ReportOvertimeReserve";


  public ReportOvertimeReserve() {
  }


  public ReportOvertimeReserve( Application application ) {
    super( application, chartDocumentType );
    createSessionTemplates( application );
  }

  /**
   * executes chart - this is the central routine for creating a chart
   * @return true, if chart has been evaluated successfully
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    DateTime reportBegin = null;
    DateTime reportEnd = null;
    // The parameters can have empty values which are not visible.
    // e.g. the value "Start". It is necessary to check the return map
    // for sure
    if ( !parameters.getValue( "Start" ).isNull() )
      reportBegin = parameters.dateValue( "Start" );
    if ( !parameters.getValue( "End" ).isNull() )
      reportEnd = parameters.dateValue( "End" );


    CollectionDocument units = CostCenterChart.getUnits( application, parameters );
    CollectionDocument empCollection = CostCenterChart.getEmployees( application, parameters, units, true );

    // With no employee selection, falls back to all active employees.
    if ( empCollection == null ) {
      Query query = new Query();
      query.setDocumentType( "Employee" );
      query.add( Query.exp( "Active", "=", new Value( true ) ) );
      empCollection = application.performQuery( query );
    }
    empCollection.sort( application.getDescriptiveSorting() );
    CollectionDocument reportData = fillReportDocuments( reportBegin, reportEnd, empCollection );
    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
    // The report template comes from the first line, so all lines must share the document type
    // made by createSessionTemplates.
    if ( reportData.getDocumentCount() > 0 ) {
      Document firstDocument = reportData.getDocument( 0 );
      DocumentTemplate template = firstDocument.getTemplate();
      if ( template == null ) {
        template = createChartTemplate( firstDocument );
      }
      reportDefinition.setTemplate( template );

      OutputFormat outputFormat = OutputFormat.DEFAULT;
      try {
        if ( !parameters.getValue( "Display" ).isNull() ) {
          outputFormat = OutputFormat.forName( parameters.stringValue( "Display" ) );
          // The CHART output is mapped to the default format for this report.
          if ( outputFormat == OutputFormat.CHART ) {
            outputFormat = OutputFormat.DEFAULT; // not allowed here for the moment
          }
        }
      } catch ( ClassNotFoundException ex ) {
        application.log( ex );
        outputFormat = OutputFormat.DEFAULT;
      }
      // Reports are written to the first downloadable directory; the call is expected to return at
      // least one entry.
      String[] directories = application.getDownloadableDirectories( "./charts", "$charts", true );
      String outputDirectory = directories[ 0 ];
      String servletURL = null;
      if ( application instanceof ServletApplication ) {
        servletURL = ( (ServletApplication) application ).getServletURL();
      } else {
        // Outside a servlet the base URL comes from the ApplicationURL system property. String
        // concatenation turns a missing value into "null".
        servletURL = "" + application.getSystemProperty( "ApplicationURL" );
      }
      try {
        Report report
        = Report.createReport( reportDefinition, reportData, outputFormat, servletURL, parameters );
        // The parameter summary is placed after any footer the report already has, and the result
        // replaces the footer.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
        Block footer = report.getReportFooter();
        if ( footer != null ) {
          TokenStream out = footer.evaluate( null );
          out.flush( parameterInfo );
        }
        report.setReportFooter( parameterInfo );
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
    } else {
      // An empty result marks the chart as invalid. Errors during generation also mark it invalid
      // but still return true.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }


    return true;
  }


  /**
   * Füllt das report-bezogene (für nicht hauptsächlich für den Chart verwendbar)
   * Datencollectiondokument in Abhängigkeit der Parameter und des Reports mit Daten
   * @param begin Anfangsdatum (bekommt man aus den Parametern des Reports)
   * @param end Enddatum      (bekommt man aus den Parametern des Reports)
   * @param employees Mitarbeiterdokumente, die zu betrachten sind
   * @return Fertiges Datendokument für den Report
   * @precondition Liste der Mitarbeiter muss gesetzt sein
   * @result Datendokument ist gefüllt mit demjenigen was ausgewertet werden soll
   * @exception Ausnahmebehandlung ist implementiert.
   */
  protected CollectionDocument fillReportDocuments (
    DateTime begin,
    DateTime end,
    CollectionDocument employees ) {
    CollectionDocument result = new CollectionDocument( application );
    if ( begin == null || end == null ) {
      return result;
    }
    //Mitarbeiter durchlaufen
    for ( int m = 0; m < employees.getDocumentCount(); m++ ) {
      Document employee = employees.getDocument( m );
      Employee employeeUtil = new Employee( employee );
      // begin and end are set here; an empty "Start" or "End" yields no lines at all.
      Document contract = employeeUtil.getContract( begin );

      DateTime refDate = new DateTime( begin );
      DateTime refDateUntil = new DateTime( end );

      // No contract covers the start date, so the first contract starting later is used. It is
      // dropped if it starts on or after the range end, which leaves the employee with no lines.
      if ( contract == null ) {
        try {
          contract = employeeUtil.getContractAfter( begin );
          if ( contract != null ) {
            if ( !contract.getValue( "ContractBegin" ).isNull()
                 && end.compare( contract.dateValue( "ContractBegin" ) ) <= 0 ) {
              contract = null;
            } else {
              refDate = contract.dateValue( "ContractBegin" );
            }
          }
        } catch ( Exception ex ) {
          application.log( ex );
        }
      }


      // One report line is made for each contract period inside the range. The loop ends only when
      // a contract has no end, ends on or after the range end, or has no later contract; each
      // branch must set contract to the next contract or to null.
      while ( contract != null ) {
        // Contracts flagged NoUnionContract produce no line but still move to the next contract in
        // the else branch, otherwise the loop would never end.
        if ( ( contract != null ) && !contract.booleanValue( "NoUnionContract" ) ) { // Beginn Vertragsbefüllung
          Document reportLine = application.create( chartDocumentType );

          double internalPrice = contract.doubleValue( "InternalPrice" );


          reportLine.setValue( "Employee", employee.createDocumentLink() );
          reportLine.setValue( "CostCenter", employee.getValue( "CostCenter" ) );
          if ( !contract.getValue( "CostCenter" ).isNull() ) {
            reportLine.setValue( "CostCenter", contract.getValue( "CostCenter" ) );
          }
          reportLine.setValue( "PersonnelNumber", employee.getValue( "PersonalNumber" ) );
          if ( !contract.getValue( "InternalPrice" ).isNull() ) {
            // InternalPrice is written only when the contract has one. The money amounts below use
            // doubleValue in every case.
            reportLine.setValue( "InternalPrice", internalPrice );
          }
          reportLine.setValue( "Contract", contract.createDocumentLink() );

          reportLine.setValue( "Begin", refDate );

          double timeOnBegin = 0;
          double timeAfter = 0;


          if ( employee.hasValue( "FlexibleTime" ) ) {
            timeOnBegin = employee.doubleValue( "FlexibleTime" );
          }


          // A flexible time balance entered on or after the period start replaces the stored start
          // value, so it is not added on top of the booked logs.
          if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
            DateTime dateEntry = employee.dateTimeValue( "DateEntryFlexibleTime" );
            if ( dateEntry.compare( refDate ) >= 0 ) {
              // Should we claim the old flexible time when a new time was given
              // at the beginn of an contract?
              timeOnBegin = 0; // In this case we have to reset timeOnBegin Value to 0;
            }
          }

          Vector logs = new Vector();
          try {
            // Start balance is the stored flexible time plus all log amounts up to refDate.
            // Failures leave logs empty, so the balance falls back to the stored value alone.
            logs = employeeUtil.calculateFlexibleTime( refDate, true, false );
          } catch ( DatastoreException ex ) {
            application.log( ex );
          } catch ( InvalidDateException ex ) {
          }
          for ( int z = 0; z < logs.size(); z++ ) {
            timeOnBegin += ( (Document) logs.elementAt( z ) ).doubleValue( "Amount" );
          }

          // Assume that there exists a Contract with beginn und end day!!!!!!
          if ( ( !contract.getValue( "ContractEnd" ).isNull() ) ) {
            if ( ( contract.dateValue( "ContractEnd" ).compare( end ) ) < 0 ) {
              refDateUntil = contract.dateValue( "ContractEnd" );
              try {
                contract = employeeUtil.getContractAfter( refDateUntil );
                if ( contract != null ) {
                  if ( !contract.getValue( "ContractBegin" ).isNull() ) {
                    if ( end.compare( contract.dateValue( "ContractBegin" ) ) <= 0 ) {
                      contract = null;
                    } else {
                      refDate = contract.dateValue( "ContractBegin" );
                    }
                  }
                }
              } catch ( Exception ex ) {
                application.log( ex );
                contract = null;
              }
            } else {
              contract = null; // At this point additional contracts were not needed
              // because the end date was read
              refDateUntil = new DateTime( end );
            }
          } else {
            contract = null; // At this point additional contracts were not needed because no end date of contract was given
            refDateUntil = new DateTime( end );
          }


          reportLine.setValue( "End", refDateUntil );

          // The end balance is taken at midnight of the last day, so bookings made on that day are
          // included.
          DateTime testUntil = new DateTime( refDateUntil );
          testUntil.setMidnight( true );


          if ( employee.hasValue( "FlexibleTime" ) ) {
            timeAfter = employee.doubleValue( "FlexibleTime" );
          }


          if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
            DateTime dateEntry = employee.dateTimeValue( "DateEntryFlexibleTime" );
            if ( dateEntry.compare( testUntil ) >= 0 ) {
              // Should we claim the old flexible time when a new time was given
              // at the beginn of an contract?
              timeAfter = 0; // In this case we have to reset timeAfter Value to 0;
            }
          }

          logs = new Vector();
          try {
            logs = employeeUtil.calculateFlexibleTime( testUntil, true );
          } catch ( DatastoreException ex ) {
            application.log( ex );
          } catch ( InvalidDateException ex ) {
          }

          for ( int z = 0; z < logs.size(); z++ ) {
            timeAfter += ( (Document) logs.elementAt( z ) ).doubleValue( "Amount" );
          }
          // Sign rules for splitting the change into reserve and claim amounts. Example with price
          // 50: begin 10h, end 4h gives difference -6, timeAfter not negative, so
          // SubstractFromReserve is -300. Begin 10h, end -2h subtracts only the positive start
          // balance (-500) and books the -2h as ClaimAgainstIncrease (-100), so hours are not
          // counted twice.
          double difference = timeAfter - timeOnBegin;
          reportLine.setValue( "FlexTimeBegin", timeOnBegin );
          reportLine.setValue( "FlexTimeEnd", timeAfter );
          reportLine.setValue( "Difference", difference );
          // Case: Flex time performance >= 0
          if ( timeOnBegin >= 0 ) {
            if ( difference > 0 ) {
              reportLine.setValue( "AddToReserve", difference * internalPrice );
            } else {
              // Zusätzlich prüfen ob viellecht noch ein positives Guthaben vorhanden ist, sonst würde man gegebene Mehrarbeit doppelt abrechen
              if ( difference < 0 && timeAfter < 0 ) {
                reportLine.setValue( "SubstractFromReserve",
                                     timeOnBegin * internalPrice * -1.0 );
                reportLine.setValue( "ClaimAgainstIncrease", timeAfter * internalPrice );
              } else {
                reportLine.setValue( "SubstractFromReserve", difference * internalPrice );
              }
            }
          } else { // Case: Flex time performance < 0
            // Negative start balance: a rise that ends at or below zero only reduces the claim. Example
            // with price 50: begin -5h, end -1h gives ClaimAgainstDecrease 200. A rise across zero
            // (-5h to 3h) books 150 to the reserve and 250 against the claim.
            if ( difference > 0 && timeAfter <= 0 ) {
              reportLine.setValue( "ClaimAgainstDecrease",
                                   difference * internalPrice );
            } else {
              if ( difference > 0 && timeAfter > 0 ) {
                reportLine.setValue( "AddToReserve", timeAfter * internalPrice );
                reportLine.setValue( "ClaimAgainstDecrease", timeOnBegin * internalPrice * -1.0 );
              } else {
                // A further fall from a negative start adds the whole difference to
                // ClaimAgainstIncrease. A difference of exactly zero writes none of the four money
                // fields, so they keep the template value 0.0.
                if ( difference < 0 ) {
                  reportLine.setValue( "ClaimAgainstIncrease",
                                       difference * internalPrice );
                }
              }
            }
          }


          result.addDocument( reportLine );
        } else { // Else in case that contract is invalid or union contract found
          // Mirrors the period advance above so skipped contracts move the loop forward in the
          // same way.
          if ( !contract.getValue( "ContractEnd" ).isNull() ) {
            if ( ( contract.dateValue( "ContractEnd" ).compare( end ) ) < 0 ) {
              refDateUntil = contract.dateValue( "ContractEnd" );
              try {
                contract = employeeUtil.getContractAfter( refDateUntil );
                if ( contract != null ) {
                  if ( !contract.getValue( "ContractBegin" ).isNull() ) {
                    if ( end.compare( contract.dateValue( "ContractBegin" ) ) <= 0 ) {
                      contract = null;
                    } else {
                      refDate = contract.dateValue( "ContractBegin" );
                    }
                  }
                }
              } catch ( Exception ex ) {
                application.log( ex );
                contract = null;
              }
            } else {
              contract = null; // At this point additional contracts were not needed
              // because the end date was read
            }
          } else {
            contract = null; // At this point additional contracts were not needed because no end date of contract was given
          }


        } // End falls kein Vertrag oder Tarifvertrag gefunden wurde
      }
    }
    return result;
  }




  /**
   * registers the chart as employee chart
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart( "EmployeeChart", "PerformReportOvertimeReserve", getClass() );
  }


  public byte getType() {
    return 2;
  }




  /**
   * Erzeugt Musterreportvorlagen, die nachher in den Templates eines Charts herumliegen
   * und vom benutzer angepasst werden können
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] templates = new DocumentTemplate[ 1 ];
    templates[ 0 ] = application.getTemplate( chartDocumentType );
    return templates;
  }


  @Override
  public boolean isDesigneableReport() {
    return true;
  }




  /**
   * Builds the session template for report lines. Its field names must match the setValue calls in
   * fillReportDocuments, and the money and duration fields default to 0.0.
   */
  @Override
  public void createSessionTemplates( Application application ) {
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put(
        "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK " +
        "AllowedDocumentType=Employee Descriptive=0" );
      dh.put(
        "FieldName=PersonnelNumber IsKey=0 Type=STRING Descriptive=0" );
      dh.put(
        "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0" );
      dh.put(
        "FieldName=Contract IsKey=0 Type=DOCUMENT_LINK " +
        "AllowedDocumentType=EmployeeContract Descriptive=0" );
      dh.put(
        "FieldName=Begin IsKey=0 Type=DATE Descriptive=0" );
      dh.put(
        "FieldName=End IsKey=0 Type=DATE Descriptive=0" );
      dh.put(
        "FieldName=InternalPrice IsKey=0 Type=FLOAT SubType=MONEY " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=FlexTimeBegin IsKey=0 Type=FLOAT SubType=DURATION " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=FlexTimeEnd IsKey=0 Type=FLOAT SubType=DURATION " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=AddToReserve IsKey=0 Type=FLOAT SubType=MONEY " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=SubstractFromReserve IsKey=0 Type=FLOAT SubType=MONEY " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=ClaimAgainstIncrease IsKey=0 Type=FLOAT SubType=MONEY " +
        "Descriptive=0 FieldValue=0.0" );
      dh.put(
        "FieldName=ClaimAgainstDecrease IsKey=0 Type=FLOAT SubType=MONEY " +
        "Descriptive=0 FieldValue=0.0" );

      Document template = dh.getDocument( application );
      Templates.addSessionTemplate( application, "Default",
                                    createChartTemplate( template ) );
    } catch ( DuplicateValueException ex ) {
      application.log( ex );
    }
  }

  @Override
  public void createGlobalTemplates() {
  }



}
