/*
 * Lists the contact data and TrackingRestriction date of employees selected directly or through
 * project teams. evaluate splits the chart input links by type and expands projects into their
 * ProjectTeam members. It then sorts the list and passes it to fillReportDocuments, which loads
 * each employee and copies fields into one row document. The row template comes from
 * createSessionTemplates, which the application constructor calls. The rows are rendered with the
 * report definition of the same type name, and the generated files are added to the ChartResult.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;

import de.norvovex.charts.AbstractReportBasedChart;

import java.io.IOException;

/**
 * Generates a report containing information about employee's tracking 
 * restriction. 
 */
public class EmployeeTrackingRestriction
    extends AbstractReportBasedChart 
{

    /**
     * Row document type, template key and report definition name.
     */
    private static final String chartDocumentType = "EmployeeTrackingRestriction";
    
    
    /**
     * Unlike the constructor taking an application, this one does not register the row template.
     */
    public EmployeeTrackingRestriction() {
        super();
    }
    
    
    public EmployeeTrackingRestriction( Application application ) {
        super( application, "EmployeeTrackingRestriction" );
        
        createSessionTemplates( application );
    }    
    
    
    /**
     * Collects the employees of the selected employees and project teams 
     * and generates the report.
     */
    public boolean evaluate( Document document, ChartResult result )
        throws DataNotFoundException 
    {
        // Inputdata holds document links; only links of type Project or Employee are kept, and any
        // other type is ignored.
        ValueList documents = document.collectionValue( "Inputdata" );
        ValueList projects = new ValueList();
        ValueList employees = new ValueList();                
        
        for ( Value value : documents ) {
            if ( value.documentLinkValue().getType().equals( "Project" ) ) {
                projects.add( value, ( byte ) 1 );                
            }
            else if ( value.documentLinkValue().getType().equals( "Employee" ) ) {
                employees.add( value, ( byte ) 1 );                
            }
        }
        
        // Each selected project is loaded and its ProjectTeam members are added next to the
        // directly selected employees; a failed load throws DataNotFoundException out of evaluate.
        for ( Value value : projects ) {
            Document project = application.load( value.documentLinkValue() );
            for ( Value employee : project.collectionValue( "ProjectTeam" ) ) {
                employees.add( employee, ( byte ) 1 );
            }            
        }
        
        // Sorting is skipped for an empty list.
        if ( employees.size() > 0 ) {
            employees.sort( application.getDescriptiveSorting() );            
        }        
        CollectionDocument reportDocuments = fillReportDocuments( employees );
        
        ReportDefinition reportDef = getReportDefinition( chartDocumentType, document );
        
        // The first row's template is used for the whole report and is built from the row's fields
        // if missing.
        if ( reportDocuments.getDocumentCount() > 0 ) {
            Document firstDoc = reportDocuments.getDocument( 0 );
            DocumentTemplate template = firstDoc.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( firstDoc );
            }
            reportDef.setTemplate( template );
            // Display chooses the output format. An empty Display, the CHART format or a name that
            // cannot be resolved all fall back to DEFAULT.
            OutputFormat outputFormat = OutputFormat.DEFAULT;
            try {
                if ( !document.getValue( "Display" ).isNull() ) {
                    outputFormat = OutputFormat.forName( document.stringValue( "Display" ) );
                    if ( outputFormat == OutputFormat.CHART ) {
                        outputFormat = OutputFormat.DEFAULT;                    
                    }
                }
            }
            catch ( ClassNotFoundException e ) {
                application.log( e );
                outputFormat = OutputFormat.DEFAULT;
            }
            String[] directories = application.getDownloadableDirectories(
                "./charts", "$charts", true );            
            // Only the first downloadable directory receives the generated files.
            String chartDirectory = directories[ 0 ];
            try {
                // Unlike EmployeeExchange, no URL or chart document is passed and the footer is
                // left as defined.
                Report report = Report.createReport( application, reportDef,
                    new DocumentList( reportDocuments ), outputFormat, null, null );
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
            }
            return true;
        }
        // No employees means no rows, so the result gets "No data found" and false is returned.
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        return false;
    }
    
    
    /**
     * Creates one row per employee in list order. Employee holds the employee document itself;
     * Name, FirstName, WorkPhone, Email and TrackingRestriction are copied from it. A link that
     * cannot be loaded aborts with DataNotFoundException.
     */
    protected CollectionDocument fillReportDocuments( ValueList employees )
        throws DataNotFoundException
    {
        CollectionDocument result = new CollectionDocument( application );
        
        for ( Value value : employees ) {
            Document line = application.create( chartDocumentType );            
            Document employee = application.load( value.documentLinkValue() );
            line.setValue( "Employee", new Value( employee ) );
            line.setValue( "Name", employee.getValue( "Name" ) );
            line.setValue( "FirstName", employee.getValue( "FirstName" ) );
            line.setValue( "WorkPhone", employee.getValue( "WorkPhone" ) );
            line.setValue( "Email", employee.getValue( "Email" ) );
            line.setValue( "TrackingRestriction", employee.getValue( "TrackingRestriction" ) );
            result.addDocument( line );
        }
        return result;
    }
    
    /** Registers the methods necessary to occur in the menu and workspace. */
    @Override
    public void registerChart() {
        // Adds this chart to the EmployeeChart group under the PerformEmployeeTrackingRestriction
        // action.
        ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeTrackingRestriction", 
            getClass() );
    }
    

    /** @return the chart type */
    public byte getType() {
        return 2;
    }
    
    
    /** Required for creating reports at runtime (WYSIWYG). */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The registered row template is the only designer sample; it is null if none was
        // registered.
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
        // Built once per application: Employee is a hidden document link, TrackingRestriction a
        // date and the rest text. A DuplicateValueException is logged and not rethrown.
        if ( application.getTemplate( chartDocumentType ) == null )
        try {
            DocumentHelper dh = new DocumentHelper();
     
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 Visible=0" );
            dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=FirstName IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=WorkPhone IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Email IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=TrackingRestriction IsKey=0 Type=DATE Descriptive=0" );    
     
            Document template = dh.getDocument( application );
            Templates.addSessionTemplate( application, "Default", 
                createChartTemplate( template ) );            
        }
        catch ( DuplicateValueException ex ) {
            application.log( ex );
        }
    }
    
    
    /** 
     * No implementation necessary
     */
    @Override
    public void createGlobalTemplates() {
    }    

}
