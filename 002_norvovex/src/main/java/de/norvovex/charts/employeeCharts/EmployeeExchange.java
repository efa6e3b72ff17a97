/*
 * Builds a report that compares, for each employee, the assessable time on projects with the time
 * already invoiced, split by hourly rate and valued in money. evaluate resolves the employee set
 * from the chart input: employees, members of selected units, or else every employee. It then
 * queries the matching projects and hands both lists to fillReportDocuments. That method walks the
 * employee's jobs per project, prices each job with ExternalJobPricing and asks getBilledTimeJob
 * for the invoiced hours. The row document type gets its template from createSessionTemplates,
 * which the application constructor calls, so the type exists before any rows are created.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Report chart whose rows are created from chartDocumentType and rendered with the report
 * definition of the same name.
 */
public class EmployeeExchange
        extends AbstractReportBasedChart {


    /**
     * Document type of every report row; it is also the key for the session template lookup and
     * for the report definition.
     */
    private static final String chartDocumentType = "Report_EmployeeExchange";


    /**
     * Unlike the constructor taking an application, this one does not register the row template.
     */
    public EmployeeExchange() {
        super();
    }


    public EmployeeExchange( Application application ) {
        super( application, "EmployeeExchange" );

        // Registers the row template once per application, so
        // application.create(chartDocumentType) in fillReportDocuments has field definitions to
        // work with.
        createSessionTemplates( application );
    }


    /**
     * {@inheritDoc}
     */
    public boolean evaluate( Document document, ChartResult result ) {
        // The filter reads the chart document using the Empty.xml configuration and returns the
        // selected documents grouped by type name; only the Employee and Unit groups are used
        // here.
        ChartInputDataFilter chartFilter = new ChartInputDataFilter(
                application, new Filter( application ), 
                application.fullname( "./config/charts/Empty.xml" ) );
        Map<String, CollectionDocument> inputData =
                chartFilter.getSourceData( document );
        // Start and End bound both the assessable time taken from each job and the invoices
        // counted by getBilledTimeJob.
        DateTime startDate, endDate;
        startDate = document.dateValue( "Start" );
        endDate = document.dateValue( "End" );
        CollectionDocument employees = inputData.get( "Employee" );
        CollectionDocument departments = inputData.get( "Unit" );
        // Members of every selected unit are merged into the employee list; an empty list is
        // created first when no employees were selected directly.
        if ( departments != null ) {
            if ( employees == null ) {
                employees = new CollectionDocumentImpl( application, false );
            }
            for ( int i = 0; i < departments.getDocumentCount(); i++ ) {
                Unit unit1 = new Unit( departments.getDocument( i ) );
                employees.add( unit1.getMembers( false ), true,
                        ( byte ) 1 );
            }
        }
        // With neither employees nor units selected, all Employee documents are queried, already
        // sorted; otherwise the gathered list is sorted in place with the application's
        // descriptive sorting.
        if ( employees == null ) {
            Query query = new Query();
            query.setDocumentType( "Employee" );
            query.setSorting( new DescriptiveSorting() );
            employees = application.performQuery( query );
        } else {
            employees.getCollection().sort( application.getDescriptiveSorting() );
        }
        // Loads Project documents with a condition on External and a compound condition over the
        // selected employees' links on ProjectManagers and ProjectTeam; SQL_LoadAll is passed to
        // the datastore as a special property.
        Query query = new Query();
        query.setDocumentType( "Project" );
        query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        query.setSorting( new DescriptiveSorting() );
        query.addQueryExpression( new QueryExpression( "External", ( byte ) 0, new Value( true ) ) );
        // Two expressions per employee, at indexes 2i and 2i+1, so 3 employees give 6 entries.
        QueryExpression[] qeers = new QueryExpression[ employees.getDocumentCount() * 2 ];
        for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
            qeers[ i * 2 ] = new QueryExpression( "ProjectManagers", ( byte ) 8,
                    new Value( employees.getDocumentLink( i ) ) );
            qeers[ i * 2 + 1 ] = new QueryExpression( "ProjectTeam", ( byte ) 8,
                    new Value( employees.getDocumentLink( i ) ) );
        }
        query.addQueryExpression( new QueryExpression( false, qeers ) );




        CollectionDocument projects = application.performQuery( query );

        // Rows come back in display order: per employee, then per project, then per hourly rate,
        // followed by an optional sum row.
        CollectionDocument reportDocuments =
                fillReportDocuments( employees, projects, startDate, endDate );
        ReportDefinition reportDef =
                getReportDefinition( chartDocumentType, document );
        // The template of the first row is used for the whole report; if that row has none, a
        // template is built from its fields.
        if ( reportDocuments.getDocumentCount() > 0 ) {
            Document firstDoc = reportDocuments.getDocument( 0 );
            DocumentTemplate template = firstDoc.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( firstDoc );
            }
            reportDef.setTemplate( template );
            byte outputFormat = Report.outputFormat( document.stringValue( "Display" ) );
            String[] directories =
                    application.getDownloadableDirectories(
                    "./charts", "$charts", true );
            // Only the first returned directory receives the generated files.
            String chartDirectory = directories[ 0 ];
            String url = null;
            // The report gets the servlet URL when running as a servlet, and otherwise the
            // ApplicationURL system property converted to text.
            if ( application instanceof ServletApplication ) {
                url = ( ( ServletApplication ) application ).getServletURL();
            } else {
                url = application.getSystemProperty( "ApplicationURL" ) + "";
            }
            try {
                Report report = Report.createReport( reportDef,
                        reportDocuments, outputFormat, url, document );
                // The footer is rebuilt so that this chart's default parameter description comes
                // first and the existing footer, once evaluated, is appended after it.
                TokenStream startTokens = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format( application, startTokens );
                Block blockAfter = report.getReportFooter();
                if ( blockAfter != null ) {
                    blockAfter.evaluate( null ).flush( startTokens );
                }
                report.setReportFooter( startTokens );
                result.addFiles( report.generate( chartDirectory ) );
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
        }
        // Reached only when no rows were produced: the result gets the localized "No data found"
        // message and false is returned.
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        return false;
    }


    /**
     * Produces one row per project and hourly rate with unbilled and billed hours and their money
     * values, plus a sum row per employee. A single row document is filled, added, then replaced
     * by a fresh one, so fields set before an add appear only on that row. As a result, Employee,
     * Filiale and Department show only on an employee's first row, and Customer and Project only
     * on the first rate row of each project.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument employees,
            CollectionDocument projects, DateTime startDate, DateTime endDate ) {
        // One cache is shared by all price lookups in this call.
        ComputationCache computationCache = projectile.getComputationCache();
        CollectionDocument result = new CollectionDocumentImpl( application, false );
        Document reportDoc = application.create( chartDocumentType );
        for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
            Document employee = employees.getDocument( i );
            Value employeeLink = new Value( new DocumentLink( employee ) );
            // Running totals per employee: index 0 is unbilled assessable hours, 1 is billed
            // hours, 2 is unbilled money and 3 is billed money.
            double[] totals = new double[ 4 ];
            reportDoc.setValue( "Employee", new Value( employee.getDisplayName( false ) ) );
            reportDoc.setValue( "Filiale", employee.getValue( "Filiale" ) );
            reportDoc.setValue( "Department", employee.getValue( "Department" ) );
            if ( projects != null ) {
                for ( int k = 0; k < projects.getDocumentCount(); k++ ) {
                    Document project = projects.getDocument( k );
                    Project projectUtil = new Project( project );
                    boolean isPM = ( !project.getValue( "ProjectManagers" ).isNull() )
                            && ( project.collectionValue( "ProjectManagers" ).contains( employeeLink ) );
                    boolean isPT = ( !project.getValue( "ProjectTeam" ).isNull() )
                            && ( !project.collectionValue( "ProjectTeam" ).contains( employeeLink ) );
                    boolean PMPTNull = ( project.getValue( "ProjectManagers" ).isNull() )
                            && ( project.getValue( "ProjectTeam" ).isNull() );
                    if ( ( isPM ) || ( isPT ) || ( !PMPTNull ) ) {
                        String customerName = "";
                        if ( !project.getValue( "Customer" ).isNull() ) {
                            Document customerDoc = projectUtil.getCustomer();
                            if ( ( customerDoc != null ) && ( !customerDoc.getValue( "Customer1" ).isNull() ) ) {
                                customerName = customerDoc.stringValue( "Customer1" );
                            }
                        }
                        reportDoc.setValue( "Customer", new Value( customerName ) );
                        reportDoc.setValue( "Project", new Value( project.getDisplayName( false ) ) );
                        // The employee's jobs in this project are grouped by external hourly rate;
                        // the TreeMap keeps rates in ascending order, so a project's rows run from
                        // the lowest rate upward.
                        TreeMap<Double, Double[]> hrTimes = new TreeMap<Double, Double[]>();
                        CollectionDocument jobDocuments = projectUtil.getJobs( false, true );
                        for ( int jobCounter = 0; jobCounter < jobDocuments.getDocumentCount(); jobCounter++ ) {
                            Document jobDocument = jobDocuments.getDocument( jobCounter );
                            // Only jobs whose Employee link matches the current employee
                            // contribute.
                            if ( jobDocument.documentLinkValue( "Employee" ).equals( new DocumentLink( employee ) ) ) {
                                Job jobUtil = new Job( jobDocument );
                                // If pricing throws a DatastoreException the rate stays 0.0, so
                                // such jobs are grouped under rate 0 and add no money.
                                Double hourlyRate = new Double( 0.0 );
                                try {
                                    // The price is looked up as of startDate, using the shared
                                    // cache.
                                    hourlyRate = new Double(
                                            ExternalJobPricing.getExternalPrice(
                                            jobDocument, projectile.getSettings(),
                                            startDate, computationCache, false ) );
                                } catch ( DatastoreException ex ) {
                                    application.log( ex );
                                }
                                // times[0] is the assessable time and times[1] the billed time
                                // within the period; jobs with an equal rate are summed. Example:
                                // two jobs at rate 80, with 10 and 5 assessable hours and 4 and 0
                                // billed hours, merge into {15, 4}.
                                Double[] times = new Double[ 2 ];
                                times[ 0 ] = new Double( jobUtil.getAssessableTime( startDate, endDate ) );
                                times[ 1 ] = new Double( getBilledTimeJob( jobDocument, startDate, endDate ) );
                                if ( hrTimes.containsKey( hourlyRate ) ) {
                                    times[ 0 ] = new Double( ( times[ 0 ] ).doubleValue() + ( hrTimes.get( hourlyRate ) )[ 0 ].doubleValue() );
                                    times[ 1 ] = new Double( ( times[ 1 ] ).doubleValue() + ( hrTimes.get( hourlyRate ) )[ 1 ].doubleValue() );
                                }
                                hrTimes.put( hourlyRate, times );
                            }
                        }
                        Iterator<Double> times = hrTimes.keySet().iterator();
                        while ( times.hasNext() ) {
                            Double rate = times.next();
                            Double[] curTimes = hrTimes.get( rate );
                            // A rate gets a row only when either time is positive. Continuing the
                            // example, the row shows AssessableTime 11, BilledTimes 4,
                            // AssessableMoney 880 and BilledMoney 320; AssessableTime is the part
                            // not yet billed.
                            if ( ( curTimes[ 0 ].doubleValue() > 0 )
                                    || ( curTimes[ 1 ].doubleValue() > 0 ) ) {
                                reportDoc.setValue( "AssessableTime", new Value( ( curTimes[ 0 ].doubleValue()
                                        - curTimes[ 1 ].doubleValue() ) ) );
                                reportDoc.setValue( "BilledTimes", new Value( ( curTimes[ 1 ].doubleValue() ) ) );
                                reportDoc.setValue( "HourlyRate", new Value( rate.doubleValue() ) );
                                reportDoc.setValue( "AssessableMoney", new Value( ( curTimes[ 0 ].doubleValue()
                                        - curTimes[ 1 ].doubleValue() ) * rate.doubleValue() ) );
                                reportDoc.setValue( "BilledMoney", new Value( ( curTimes[ 1 ].doubleValue() * rate.doubleValue() ) ) );
                                totals[ 0 ] += curTimes[ 0 ] - curTimes[ 1 ];
                                totals[ 1 ] += curTimes[ 1 ];
                                totals[ 2 ] += ( curTimes[ 0 ] - curTimes[ 1 ] ) * rate;
                                totals[ 3 ] += ( curTimes[ 1 ] ) * rate;
                                result.addDocument( reportDoc );
                                // A fresh document replaces the added one, so later setValue calls
                                // do not change rows already in the result.
                                reportDoc = application.create( chartDocumentType );
                            }
                        }
                    }
                }
                // A sum row is added only when the totals are positive and the last added row has
                // no Employee value. Because only the employee's first row carries the name, this
                // means the employee produced at least two rows, so an employee with a single row
                // gets no sum line. Its Employee text is the Sum caption followed by the
                // employee's name.
                if ( ( totals[ 0 ] > 0 ) || ( totals[ 1 ] > 0 ) ) {
                    if ( ( result.getDocumentCount() > 0 ) && ( result.getDocument( result.getDocumentCount() - 1 ).getValue( "Employee" ).isNull() ) ) {
                        reportDoc = application.create( chartDocumentType );
                        reportDoc.setValue( "Employee", new Value( application.getCaption( "Chart", "Sum" ) + " " + employee.getDisplayName( false ) ) );
                        reportDoc.setValue( "AssessableTime", new Value( totals[ 0 ] ) );
                        reportDoc.setValue( "BilledTimes", new Value( totals[ 1 ] ) );
                        reportDoc.setValue( "AssessableMoney", new Value( totals[ 2 ] ) );
                        reportDoc.setValue( "BilledMoney", new Value( totals[ 3 ] ) );
                        result.addDocument( reportDoc );
                        reportDoc = application.create( chartDocumentType );
                    }
                }
            }
        }
        return result;
    }


    /**
     * Sums the Hours of invoice lines whose Source is the given job and whose invoice header has
     * status BILLED, counting only invoices that fall in the period. Access control is off both
     * for the query and for loading each header. A null start or end leaves that side open; with
     * both null, every such line counts.
     */
    public double getBilledTimeJob( Document jobDoc, DateTime startCalcDate, DateTime endCalcDate ) {
        double result = 0;
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "InvoiceLine" );
        q.addQueryExpression( new QueryExpression( "Source", ( byte ) 0, new Value( new DocumentLink( jobDoc ) ) ) );
        q.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
        q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument invLineDocs = application.performQuery( q );
        for ( int i = 0; i < invLineDocs.getDocumentCount(); i++ ) {
            Document invLineDoc = invLineDocs.getDocument( i );
            Document headerDoc = null;
            double invAmount = 0;
            // A line without Hours contributes 0.
            if ( !invLineDoc.getValue( "Hours" ).isNull() ) {
                invAmount = invLineDoc.doubleValue( "Hours" );
            }
            // A header that cannot be loaded for access reasons, or fails with a
            // DatastoreException, leaves headerDoc null, and the line is then skipped.
            try {
                if ( !invLineDoc.getValue( "Invoice" ).isNull() ) {
                    DocumentLink invDocumentLink = invLineDoc.documentLinkValue( "Invoice" );
                    invDocumentLink.setAccessControl( false );
                    headerDoc = application.getDocument( invDocumentLink );
                }
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
            if ( headerDoc != null ) {
                if ( ( startCalcDate == null ) && ( endCalcDate == null ) ) {
                    result += invAmount;
                } else {
                    // When the header has both DateBegin and DateEnd, its period is tested for
                    // overlap. With both bounds set, it counts if it contains the start, contains
                    // the end, or lies inside the range, all inclusive. Example for days 10 to 20:
                    // invoices 5–12, 15–25 and 12–18 count, but 1–8 does not.
                    if ( ( !headerDoc.getValue( "DateBegin" ).isNull() ) && ( !headerDoc.getValue( "DateEnd" ).isNull() ) ) {
                        DateTime invDateBegin = headerDoc.dateValue( "DateBegin" );
                        DateTime invDateEnd = headerDoc.dateValue( "DateEnd" );
                        if ( ( startCalcDate != null ) && ( endCalcDate != null ) ) {
                            if ( ( invDateEnd.compareTo( startCalcDate ) >= 0 ) && ( invDateBegin.compareTo( startCalcDate ) <= 0 ) ) {
                                result += invAmount;
                            } else if ( ( invDateEnd.compareTo( endCalcDate ) >= 0 ) && ( invDateBegin.compareTo( endCalcDate ) <= 0 ) ) {
                                result += invAmount;
                            } else if ( ( invDateEnd.compareTo( endCalcDate ) <= 0 ) && ( invDateBegin.compareTo( startCalcDate ) >= 0 ) ) {
                                result += invAmount;
                            }
                        } else if ( startCalcDate != null ) {
                            // With only a start, the invoice counts when it ends on or after the
                            // start.
                            if ( invDateEnd.compareTo( startCalcDate ) >= 0 ) {
                                result += invAmount;
                            }
                        } else if ( endCalcDate != null ) {
                            // With only an end, the invoice counts when it begins on or before the
                            // end.
                            if ( invDateBegin.compareTo( endCalcDate ) <= 0 ) {
                                result += invAmount;
                            }
                        }
                    } else {
                        // Headers without both period dates fall back to InvoiceDate, which must
                        // lie inclusively within the range; a header with no InvoiceDate is
                        // skipped.
                        DateTime invDate = null;
                        if ( !headerDoc.getValue( "InvoiceDate" ).isNull() ) {
                            invDate = headerDoc.dateValue( "InvoiceDate" );
                        } else {
                            continue;
                        }
                        if ( ( startCalcDate != null ) && ( endCalcDate != null ) ) {
                            if ( ( startCalcDate.compareTo( invDate ) <= 0 ) && ( invDate.compareTo( endCalcDate ) <= 0 ) ) {
                                result += invAmount;
                            }
                        } else if ( startCalcDate != null ) {
                            if ( startCalcDate.compareTo( invDate ) <= 0 ) {
                                result += invAmount;
                            }
                        } else if ( endCalcDate != null ) {
                            if ( invDate.compareTo( endCalcDate ) <= 0 ) {
                                result += invAmount;
                            }
                        }
                    }
                }
            } else {
                continue;
            }
        }
        return result;
    }


    /** Registers the methods necessary to occur in the menu and workspace. */
    @Override
    public void registerChart() {
        // Adds this chart to the EmployeeChart group under the PerformEmployeeExchange action.
        ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeExchange", getClass() );
    }


    /** @return the chart type */
    public byte getType() {
        return 2;
    }


    /** Required for creating reports at runtime (WYSIWYG). */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // Returns the registered row template as the only sample for the report designer; it is
        // null if createSessionTemplates has not registered one.
        DocumentTemplate[] result = new DocumentTemplate[ 1 ];
        result[ 0 ] = application.getTemplate( chartDocumentType );
        return result;
    }


    /** @return true */
    @Override
    public boolean isDesigneableReport() {
        return true;
    }


    @Override
    public void createSessionTemplates( Application application ) {
        // Builds the template only when none is registered, so later instances reuse it. Text
        // fields hold labels; float fields with two decimals hold hours, rate and money. A
        // DuplicateValueException is logged and not rethrown.
        if ( application.getTemplate( chartDocumentType ) == null ) {
            try {
                DocumentHelper documentHelper = new DocumentHelper();
                documentHelper.put( "DocumentType=" + chartDocumentType );
                documentHelper.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
                documentHelper.put( "FieldName=Filiale IsKey=0 Type=STRING Descriptive=0" );
                documentHelper.put( "FieldName=Department IsKey=0 Type=STRING Descriptive=0" );
                documentHelper.put( "FieldName=Customer IsKey=0 Type=STRING Descriptive=0" );
                documentHelper.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
                documentHelper.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                documentHelper.put( "FieldName=BilledTimes IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                documentHelper.put( "FieldName=HourlyRate IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                documentHelper.put( "FieldName=AssessableMoney IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                documentHelper.put( "FieldName=BilledMoney IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                Document template = documentHelper.getDocument( application );
                Templates.addSessionTemplate( application, "Default",
                        createChartTemplate( template ) );
            } catch ( DuplicateValueException duplicateValueException ) {
                application.log( duplicateValueException );
            }
        }
    }


    /** No implementation necessary */
    @Override
    public void createGlobalTemplates() {
    }
}
