/*
 * Shows a timesheet grid frame for a date range and a set of employees: employee names run across
 * the top row, and one row per day runs down the first column. The filter values Start, End and
 * Employees live in the view document. reload compares them with the TimesheetModel, updates the
 * model and rebuilds the grid only when something differs. updateSheet takes the employees from
 * the model but the dates from the document, and tags every grid label "SHEET" so the next rebuild
 * removes them first.
 */
package de.norvovex.modules.timesheet.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetModel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

/**
 * Displays timesheets for a period and list of employees.
 */
public class TimesheetView
        extends BasicView
        implements ExtendedActionListener, TimesheetConstants {
    
    /**
     * Holds the employees and the range currently shown; reload keeps it in step with the filter.
     */
    private TimesheetModel model;
    private ActionListenerHelper actionListenerHelper;


    /**
     * Creates a timesheet view.
     * @param application Passed to super.
     */
    public TimesheetView( Application application, TimesheetModel model ) {
        super( application );

        this.model = model;

        // The document must be available before the filter values below are added to it.
        getDocument( true );
        
        try {
            // Filter values; when an id already exists, the duplicate exception is ignored.
            document.addValue( "Start", new Value( Value.TYPE_DATE ), false );
            document.addValue( "End", new Value( Value.TYPE_DATE ), false );
            document.addValue( "Employees", new Value( (byte) 7 ), false );
        } catch ( DuplicateValueException x ) {}
        
        document.setProperty( "ShowNew", new Value( false ) );
        document.setProperty( "ShowDelete", new Value( false ) );
        document.setProperty( "ShowNavigator", new Value( false ) );
        document.setProperty( "ShowToClipboard", new Value( false ) );
        document.setProperty( "ShowProperties", new Value( false ) );
        document.setProperty( "ShowValidate", new Value( false ) );
        // The Employees value takes its choices from the query named "Employees".
        document.setProperty( "Employees", "Query", new Value( "Employees" ) );
        document.setProperty( "Employees", "ShowNavigator", new Value( true ) );
        
        actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( this );
        
        // The layout is installed before updateSheet adds the grid labels.
        loadRav();
        updateSheet();
    }
    
    
    /**
     * Loads and installs the visual definition.
     */
    private void loadRav() {
        // A failure to read "TimesheetView.rav" is only logged.
        try {
            RapidView rv = new RapidView( application, this, "TimesheetView.rav" );
            rv.install( this );
            redisplay();
        } catch ( IOException x ) {
            application.log( x );
        }        
    }


    /**
     * Constructs the time sheet table.
     */
    private void updateSheet() {
        // Headers come from the model, not from the filter, so they show the employees of the last
        // reload.
        Set employees = model.getEmployees();

        Value listHeader = application.getSystemProperty( "ListHeader" );
        Value shaded1    = application.getSystemProperty( "Shaded1" );
        Geometry geometry;

        // the labels of the sheet shown before give way to the new ones
        for ( ViewComponent c : getAll( (byte)-1, "SHEET" ) ) removeComponent( c, null );

        // put the employee headers
        // geometry for headers of employees is namely 1,0
        geometry = new Geometry( 1, 1, 1, 0 );
        
        // One header per employee, left to right, in the set's iteration order.
        for ( Iterator i = employees.iterator(); i.hasNext(); ) {
            Document employee = (Document)i.next();
            ViewComponent vc = addLabel( geometry, employee.getDisplayName( false ), "SHEET" );
            vc.setBackgroundColor( listHeader );
            geometry = geometry.next(); 
        }


        // put the date column
        DateTime dateCursor = new DateTime( document.dateTimeValue( "Start" ) );
        // Both bounds are rounded at day level, so the loop below steps whole days.
        dateCursor.round( Calendar.DAY_OF_MONTH, true );
        
        DateTime dateEnd = new DateTime( document.dateTimeValue( "End" ) );

        // geometry for headers of dates is namely 0,1
        dateEnd.round( Calendar.DAY_OF_MONTH, true );
        geometry = new Geometry( 1, 1, 0, 1 );
    
        // The end is inclusive: a start on the 3rd and an end on the 5th yield three rows (3rd,
        // 4th, 5th). An end before the start yields no date rows.
        while ( dateCursor.compareTo( dateEnd ) <= 0 ) {
            ViewComponent vc = addLabel( geometry, dateCursor.getDateString(), "SHEET" );
            vc.setBackgroundColor( shaded1 );
            // Advances one day, and newLine moves the next date label one row down.
            dateCursor.add( Calendar.DATE, 1 );
            geometry = geometry.newLine();
        }
    }


    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        actionListenerHelper.handle( e );
    }
    

    /**
     * Expands or compacts the filter pane.
     * @param e Event data
     * @param v The source view
     */
    public void expand( ActionEvent e, View v ) {
        // Toggles the "FILTER" pane, swaps the Expand icon to match the new state, then redraws.
        ViewComponent filterPane = get( "FILTER" );
        filterPane.setVisible( ! filterPane.getVisible() );
        ( ( LabelComponent )get( "Expand" ) ).setImage( filterPane.getVisible() ? "reduce_b1_lightgray_22.gif" : "expand_b1_lightgray_22.gif" );
        redisplay();
    }
    

    /**
     * Loads the new criteria from the filter.
     * @param e Event
     * @param v View
     */
    public void reload( ActionEvent e, View v ) {
        // Each flag records one part of the filter that differs from the model; only those parts
        // are applied below.
        boolean employeesChanged = false;
        boolean startChanged     = false;
        boolean endChanged       = false;

        Set docs = model.getEmployees();
        ValueList employees = document.collectionValue( "Employees" );

        // Employees count as changed when the counts differ, or when any model employee's link is
        // missing from the selected list. The same members in another order count as unchanged.
        if ( docs.size() != employees.size() ) {
            employeesChanged = true;

        } else {
            for ( Iterator i = docs.iterator(); i.hasNext(); ) {
                DocumentLink employeeLink = ( (Document )i.next() ).createDocumentLink();
        
                if ( ! employees.contains( new Value( employeeLink ) ) ) {
                    employeesChanged = true;
                    break;
                }
            }
        }
                    
        DateTime start = document.dateTimeValue( "Start" );

        // An empty Start defaults to the current date and is written back, so the filter shows it.
        if ( start == null ) {
            start = new DateTime();
            document.setValue( "Start", start );
        }

        // Rounded to the day, as updateSheet does, so equals compares whole days with the model's
        // bound.
        start.round( Calendar.DAY_OF_MONTH, true );

        // A model without a start always counts as changed.
        if ( model.getStart() == null || ! start.equals( model.getStart() ) ) startChanged = true;

        DateTime end = document.dateTimeValue( "End" );

        // An empty End is handled the same way as Start.
        if ( end == null ) {
            end = new DateTime();
            document.setValue( "End", end );
        }

        end.round( Calendar.DAY_OF_MONTH, true );

        if ( model.getEnd() == null || ! end.equals( model.getEnd() ) ) endChanged = true;

        // Only the bounds that differ are pushed to the model.
        if ( startChanged ) model.setStart( start );
        if ( endChanged ) model.setEnd( end );
        
        if ( employeesChanged ) {
            // Each selected employee document is fetched into the model, and any that cannot be
            // loaded are skipped without notice.
            model.clear();
            // The range is set again after clear, so the refilled model keeps the current bounds.
            model.setStart( start );
            model.setEnd( end );
            for ( int i = 0; i < employees.size(); i++ ) {
                try {
                    model.addEmployee( application.getDocument( employees.get( i ).documentLinkValue() ) );
                } catch ( Exception x ) {}
            }
        }
        
        // Nothing is rebuilt when the filter matches the model. Example: moving only End from the
        // 5th to the 7th sets just endChanged, and updateSheet then draws rows up to the 7th.
        if ( startChanged || endChanged || employeesChanged ) {
            updateSheet();
            redisplay();
        }
    }
}
