/*
 * Builds a parameter dialog for the employee time accounts chart and runs the chart, or opens the
 * report designer, from the user's choices. perform fills the view's document with default fields,
 * lays out a grid of labels and fields, refills the shared units collection and shows the view. A
 * listener then turns the chosen employees, unit or neither into an employee set, copies the
 * parameters into a fresh EmployeeChart document and hands it to EmployeeChart_TimeAccountsReport.
 * addUnit gathers a unit tree's employees recursively, and loadEmployeesCollection fills a
 * per-user employee list the first time it is needed.
 */
package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.EmployeeChart_TimeAccountsReport;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Shows a view for creating the employee time accounts report.
 */
public class EmployeeChart_TimeAccounts_Starter extends GeneralAction {
    
    /**
     * Builds the whole dialog in one pass: document fields first, then layout, then the units
     * collection, and only then shows the view and attaches the listener that reads the same
     * fields back by name.
     */
    @Override
    public void perform( Object source ) {
        
        final View view = application.getViewManager().createView();
        view.setCaption( application.getCaption( "Application", "Show time accounts" ) );
        // The ref combines the fixed name "ShowTimeAccounts" with the entity of a uid ref created
        // on each call.
        view.setRef( new Gui5Ref( "ShowTimeAccounts", View.createUidRef().getEntity() ) );
        
        // Every field added below lives in this document, and the listener later reads "End",
        // "Employees", "Unit", "Display", "ReportSelection" and "ShowParameterInfo" from it by
        // these exact names.
        Document document = view.getDocument( true );
        
        // If any addValue throws DuplicateValueException, the rest of this block is skipped
        // silently, but the layout below still runs.
        try {
            
            document.setType( "EmployeeChart" );
            
            // Yesterday
            DateTime date = new DateTime();
            // The end date defaults to the day before today, e.g. opened on the 15th it shows the
            // 14th.
            date.add( Calendar.DATE, -1 );
            document.addValue( "End", new Value( date, Value.TYPE_DATE ), false );
            
            // Employees
            document.addValue( "Employees", new Value( new ValueListImpl( application ) ), false );
            
            // A unit
            document.addValue( "Unit", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            
            // Available types
            document.addValue( "Display", new Value( "", Value.TYPE_STRING ), false );
            // The Display field offers its choices from the "Chart_DisplayMode" collection.
            document.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
            
            // Predefined available report selections
            document.addValue( "ReportSelection", new Value( Value.TYPE_STRING ), false );
            
            // This ChartAction stays in the dialog document only; the chart document built in the
            // listener gets "dummy" instead.
            document.addValue( "ChartAction", new Value( "PerformEmployeeChartTimeAccounts", Value.TYPE_STRING ), false );
            
            // Show parameter information nearby report view
            document.addValue( "ShowParameterInfo", new Value( (byte)3 ) );
            // The byte 3 passed to addValue only creates the field; it is replaced right away by
            // the value from ChartUtils.getShowParameterInfo().
            document.setValue( "ShowParameterInfo", new Value( ChartUtils.getShowParameterInfo() ) );
            
            // Create the "employee time accounts" collection of the current user.
            loadEmployeesCollection( application );
            
            // Properties of the Employees field
            
            // The document link of an employee will be added to the employee list
            document.setProperty( "Employees", "Collection", new Value( "EmployeeTimeAccounts_" + application.getUserId() ) );
            // The select box lists the per-user collection filled by loadEmployeesCollection just
            // above, accepts only Employee document links, and rejects duplicates so one employee
            // cannot be picked twice.
            document.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            document.setProperty( "Employees", "IsSelectBox", new Value( true ) );
            document.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
            document.setProperty( "Employees", "ShowNew", new Value( false ) );
            document.setProperty( "Employees", "AutoTranslate", new Value( false ) );
            document.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );
            // If no employee is in the list, all are used.
            
            document.setProperty( "Unit", "ShowNew", new Value( false ) );
            // With new and paste hidden, the Unit field can only take a unit from its collection.
            document.setProperty( "Unit", "ShowPaste", new Value( false ) );
            
        }
        catch( DuplicateValueException ex ) {
            // Ignore
        }
        
        // Labels go in column 0 and fields in column 2, and row advances after each field; with
        // six field rows it ends at 6, the row the Perform button uses.
        int row = 0;
        
        // Components created with kind 1 are cast to LabelComponent, while kind 3 components are
        // bound to the document field of the same name.
        ViewComponent c = view.createViewComponent( (byte)1, "EndLabel", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "End" ) );
        c = view.createViewComponent( (byte)3, "End", 2, row++, 1, 1 );
        
        c = view.createViewComponent( (byte)1, "EmployeesLabel", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Employees" ) );
        c = view.createViewComponent( (byte)3, "Employees", 2, row++, 1, 1 );
        
        c = view.createViewComponent( (byte)1, "UnitLabel", 0, row, 2, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Unit" ) );
        // This collection is filled further down in this method, before the view is shown, so the
        // field has its choices when it appears.
        c = view.createViewComponent( (byte)3, "Unit", 2, row++, 1, 1 );
        ((FieldComponent)c).setCollection( "EmployeeTimeAccounts_BookingViewStarter_Units" );

        c = view.createViewComponent( (byte)1, "ReportLabel", 0, row, 2, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Document", "ReportSelection" ) );
        c = view.createViewComponent( (byte)3, "ReportSelection", 2, row++, 1, 1 );
        
        c = view.createViewComponent( (byte)1, "DisplayLabel", 0, row, 2, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Display" ) );
        c = view.createViewComponent( (byte)3, "Display", 2, row++, 1, 1 );
        
        c = view.createViewComponent( (byte)1, "ShowParameterInfoLabel", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Document", "ShowParameterInfo" ) );
        c = view.createViewComponent( (byte)3, "ShowParameterInfo", 2, row++, 1, 1 );
        
        
        
        // Read all units.
        
        Query q = new Query();
        q.setType( "Unit" );
        // The ActiveUnit filter, compared with 1 by expression operator 0, is added only when the
        // Unit template has that value, so templates without it get all units.
        if( application.getTemplate( "Unit" ).hasValue( "ActiveUnit" ) ) {
            q.addQueryExpression( new QueryExpression( "ActiveUnit", (byte)0, new Value( 1 ) ) );
        }
        
        // The units collection is looked up by a fixed name and cleared on each call, so units
        // from an earlier opening do not pile up.
        ValueList units = application.getCollectionManager().getCollection( "EmployeeTimeAccounts_BookingViewStarter_Units" );
        units.clear();
        
        DocumentTemplate empChartTemp = application.getTemplate( "EmployeeChart" );
        // A UnitAccess property on the EmployeeChart template acts as a minimum access level: with
        // UnitAccess 2, a unit with access 1 is left out and units with 2 or 3 are listed.
        Value unitAccess = empChartTemp.getProperty( "UnitAccess" );
        if( unitAccess != null && !unitAccess.isNull() ) {
            
            CollectionDocument temp = application.performQuery( q );
            for( int t = 0; t < temp.getDocumentCount(); t++ ) {
                Document unitDoc = temp.getDocument( t );
                if( unitDoc.getAccess() >= unitAccess.intValue() ) {
                    units.add( new Value( unitDoc.createDocumentLink() ) );
                }
            }
        }
        else {
            // Without a UnitAccess threshold, the whole query result is added in one step.
            units.add( application.performQuery( q ).getCollection(), false );
        }
        
        
        
        // The report designer button appears only when the ACL enables ReportAcl.DESIGNER; it sits
        // at column 4 of row 0, beside the first row of fields.
        boolean showDesigner = application.getAcl().enabledOrNull( ReportAcl.DESIGNER, true );
        if( showDesigner ) {
            c = view.createViewComponent( (byte)2, "ReportDesigner", 4, 0, 1, 1 );
            ((LabelComponent)c).setImage( "reportdesigner_b1_lightgray_22.gif" );
            ((LabelComponent)c).setToolTip( "ReportDesigner" );
            ((ButtonComponent)c).setOnAction( "actionEvent:reportDesigner" );
        }
        
        // Kind 2 components are cast to both LabelComponent and ButtonComponent; the
        // "actionEvent:" prefix sets the command the listener compares with.
        c = view.createViewComponent( (byte)2, "Perform", 2, row, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Application", "OK" ) );
        ((ButtonComponent)c).setOnAction( "actionEvent:perform" );
        
        // Report selections are loaded into the view before it is shown, so the ReportSelection
        // field has its options.
        ChartUtils.loadReportSelection( view );
        
        application.showView( view );
        
        // Both buttons arrive here, told apart by the action commands "perform" and
        // "reportDesigner"; each click rebuilds the employee set and the chart document from the
        // current field values.
        view.setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {
                
                View view = (View)e.getSource();
                Document document = view.getDocument();
                
                // An empty end date stops both actions with an error dialog before any chart work.
                if( document.dateTimeValue( "End" ) == null ) {
                    view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "End date must be set" ), null ) );
                    return;
                }
                
                EmployeeChart_TimeAccountsReport chart = new EmployeeChart_TimeAccountsReport( application );
                
                chart.setRequireReadAccess( true );
                
                
                CollectionDocument employees = null;
                
                // Picks the employees in three cases: chosen employees (plus the unit tree's
                // active members when a unit is also set), only a unit, or neither, which falls
                // back to all active employees the user may see.
                if( document.collectionValue( "Employees" ).size() > 0 ) {
                    employees = new CollectionDocument( application, "" );
                    ValueList employeesCollection = document.collectionValue( "Employees" );
                    for( int i = 0; i < employeesCollection.size(); i++ ) {
                        DocumentLink link = employeesCollection.get( i ).documentLinkValue();
                        Document employee = application.getDocument( link );
                        employees.addDocument( employee );
                    }
                    
                    // Setting employees and a unit gives their union, not their intersection.
                    if( document.documentLinkValue( "Unit" ) != null ) {
                        addUnit( employees, document.documentLinkValue( "Unit" ) );
                    }
                }
                else if( document.documentLinkValue( "Unit" ) != null ) {
                    
                    // Employees in unit and all subordinated units
                    employees = new CollectionDocument( application, "" );
                    addUnit( employees, document.documentLinkValue( "Unit" ) );
                }
                else {

                    // All active employees restricted by ACL
                    Query employeeQuery = new Query();
                    // The query itself runs without access control; the rights filter comes from
                    // getEmployeesRestrictedByRights with level 2, the same call
                    // loadEmployeesCollection uses.
                    employeeQuery.setAccessControl( false );
                    employeeQuery.setDocumentType( "Employee" );
                    employeeQuery.add( Query.exp( "Active", "=", new Value( true ) ) );
                    employeeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                    ValueList employeeList = Employee.getEmployeesRestrictedByRights( application, (byte)2, employeeQuery );
                    employees = new CollectionDocument( application, "", employeeList );
                }

                // A new EmployeeChart document receives copies of the chosen values, so the dialog
                // document is not handed to the chart.
                Document chartDocument = application.createDocument( "EmployeeChart" );
                chartDocument.setValue( "ShowParameterInfo", document.getValue( "ShowParameterInfo" ) );
                chartDocument.setValue( "End", document.getValue( "End" ) );
                
                // The employee set becomes the chart's "Inputdata" collection; in every branch
                // above employees is assigned, so it is not null here.
                chartDocument.collectionValue( "Inputdata" ).add( employees.getCollection(), false );
                
                chartDocument.setValue( "Display", document.getValue( "Display" ) );
                chartDocument.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );                
                chartDocument.setValue( "ChartAction", "dummy" );
                
                if( e.getActionCommand().equals( "perform" ) ) {
                    
                    // A null result means the chart did not run, so the chart document's validity
                    // log is shown instead; a non-null but invalid result shows its error message.
                    ChartResult result = chart.execute( new DocumentBasedChartParameters( chartDocument ), true );
                    if( result != null ) {
                        if( result.getValid() ) {
                            application.show( result.getView() );
                        }
                        else {
                            ((View)e.getSource()).showError( result.getErrorMessage() );
                        }
                    }
                    else {
                        
                        // Building or showing the log can throw, and the exception is logged
                        // rather than passed up.
                        try {
                            ((View)e.getSource()).showLog( (MemoryLog)chartDocument.getValidity().createLog( chartDocument ) );
                        }
                        catch( Exception ex ) {
                            application.log( ex );
                        }
                    }
                }
                else if( e.getActionCommand().equals( "reportDesigner" ) ) {
                    
                    // The sample documents are created from the report's templates and serve as
                    // data for the designer view.
                    DocumentTemplate[] reportSamples = ((ReportBasedChart)chart).createReportSamples();
                    
                    CollectionDocument data = new CollectionDocument( application );
                    for( int i = 0; i < reportSamples.length; i++ ) {
                        data.addDocument( reportSamples[ i ].createQuietly( application, null ) );
                    }
                    
                    // This holds the "dummy" set above, so it is not null when this branch runs.
                    String action = chartDocument.stringValue( "ChartAction" );
                    if( action != null ) {
                        
                        try {
                            if( chart instanceof ReportBasedChart ) {
                                ReportBasedChart reportBasedChart = (ReportBasedChart)chart;
                                ReportSelection selection = reportBasedChart.getReportSelection( chartDocument );
                                // The ReportManager component builds the selection view from the
                                // chart document's report selection and the sample data; any
                                // failure here is logged and shown to the user.
                                ReportManager reportManager = application.getComponentOfType( ReportManager.class );
                                application.show( reportManager.createReportSelectionView( selection, data ) );
                            }
                        }
                        catch( Exception ex ) {
                            application.log( ex );
                            application.show( ex );
                        }
                    }
                }
            }            
        } );
    }
    
    /**
     * Collects the active members and managers of a unit, then recurses into its subunits, adding
     * each employee with addDocument(employee, (byte)1). Links are read with access control off,
     * so employees outside the user's access are still gathered.
     */
    private void addUnit( CollectionDocument employees, DocumentLink unitLink ) {
        
        unitLink.setAccessControl( false );
        
        boolean addOnlyActiveEmployees = true;
        
        try {
            
            // Employees in unit
            
            Document unit = application.getDocument( unitLink );
            // A member that fails to load is handled on its own, and the loop goes on with the
            // next member.
            ValueList members = unit.collectionValue( "UnitMembers" );
            for( int i = 0; i < members.size(); i++ ) {
                
                DocumentLink employeeLink = members.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );
                
                try {
                    Document employee = application.getDocument( employeeLink );
                    if( addOnlyActiveEmployees ) {
                        if( employee.hasValue( "Active" ) ) {
                            // An employee without an "Active" value is skipped, just like one
                            // whose Active is false.
                            if( employee.booleanValue( "Active" ) ) {
                                employees.addDocument( employee, (byte)1 );
                            }
                        }
                    }
                    else {
                        employees.addDocument( employee, (byte)1 );
                    }
                }
                catch( Exception ex ) {
                    application.handleException( ex );
                }
            }
            
            
            // Managers of unit
            
            ValueList managers = unit.collectionValue( "UnitManagers" );
            // Managers follow the same rules as members, so a person who is both passes through
            // addDocument twice.
            for( int i = 0; i < managers.size(); i++ ) {
                
                DocumentLink employeeLink = managers.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );
                
                try {
                    Document employee = application.getDocument( employeeLink );
                    if( addOnlyActiveEmployees ) {
                        if( employee.hasValue( "Active" ) ) {
                            if( employee.booleanValue( "Active" ) ) {
                                employees.addDocument( employee, (byte)1 );
                            }
                        }
                    }
                    else {
                        employees.addDocument( employee, (byte)1 );
                    }
                }
                catch( Exception ex ) {
                    application.handleException( ex );
                }
            }
            
            
            // Sub units and their employees
            
            ValueList subUnits = unit.collectionValue( "Subunits" );
            // Each subunit is handled by the same method, so members of nested units at any depth
            // are included.
            for( int i = 0; i < subUnits.size(); i++ ) {
                
                DocumentLink subLink = subUnits.get( i ).documentLinkValue();
                addUnit( employees, subLink );
            }
        }
        catch( Exception ex ) {
            
            // A failure on the unit itself ends only this branch; the caller, or a parent unit's
            // loop, carries on.
            application.handleException( ex );
        }
    }
    
    /**
     * Builds the per-user "EmployeeTimeAccounts_<userId>" collection only when the collection
     * manager does not have it yet; later calls keep the existing contents.
     */
    private void loadEmployeesCollection( Application application ) {
        
        // The projectile default document supplies the TimeAccountsAllEmployees switch read below.
        Projectile projectile = (Projectile)application.getComponentOfType( ProjectileImpl.class );
        Document conf = projectile.getProjectileDefault().getDocument();
        
        String collectionName = "EmployeeTimeAccounts_" + application.getUserId();
        ValueList employees = null;
        
        CollectionManager collManager = application.getCollectionManager();
        if( !collManager.has( collectionName ) ) {
            
            Query q = Query.create( "Employee" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            // Sorting with DescriptiveSorting sets the order in which employees appear in the
            // select box.
            q.setSorting( new DescriptiveSorting( application ) );
            
            // Unless TimeAccountsAllEmployees is present and true, the list is limited to active
            // employees whose Status is "Fixed".
            if( !conf.hasValue( "TimeAccountsAllEmployees" ) || !conf.booleanValue( "TimeAccountsAllEmployees" ) ) {
                q.add( Query.exp( "Active", "=", new Value( true ) ) );
                q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
            }
            
            employees = Employee.getEmployeesRestrictedByRights( application, (byte)2, q );
            // The rights-filtered list is stored under the per-user name, which is the collection
            // the Employees field lists.
            collManager.getCollection( collectionName ).add( employees, false );
        }
        
    }
    
    
}
