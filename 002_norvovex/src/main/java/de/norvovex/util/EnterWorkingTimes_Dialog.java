/*
 * A form for tracking one absence over a span of days. The constructor fills the view's document
 * with defaults, lays out a label and an input for each field, adds a Perform button and registers
 * the view as its own action listener. On an action, actionPerformed checks the inputs and builds
 * a TimeTrackerBase for the employee and period. It adds one presence period per day, stopping at
 * the first day that fails. Only when every day has been added does it call saveAndCheck; the view
 * is closed only when that succeeds.
 */
package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.event.ActionEvent;

/**
 * Tracks an absence (a presence of the collection "Presence", e.g. vacation or illness) of an
 * employee on every day from Start to End, with the given hours per day, through the employee's
 * time tracker, which checks and saves it as "WorkingTime" documents.
 */
public class EnterWorkingTimes_Dialog extends BasicView implements ExtendedActionListener
{

    /**
     * The form for the logged-in employee, with employeeSelectable for a chosen one.
     */
    public EnterWorkingTimes_Dialog( Application application, boolean employeeSelectable )
    {
        super( application );
        View view = this;
        view.setCaption( application.getCaption( "TrackEmployeePresencesView", "Track absences" ) );
        view.setRef( new Gui5Ref( "TrackEmployeePresences", View.createUidRef().getEntity() ) );
        Projectile projectile = application.getComponentOfType( Projectile.class );

        try
        {
            Document data = view.getDocument( true );
            data.addValue( "Employee", new Value( new DocumentLink( projectile.getUser() ) ), false );
            data.setProperty( "Employee", "Query", new Value( "Employees" ) );
            // The flag is stored as the string "1" or "0"; with "0" the employee stays fixed to
            // the logged-in user set just above.
            data.setProperty( "Employee", "Enabled", new Value( employeeSelectable ? "1" : "0" ) );
            data.addValue( "Presence", new Value( Value.TYPE_STRING ), false );
            data.setProperty( "Presence", "Collection", new Value( "Presence" ) );
            // Start and End both default to today, so the default period is a single day.
            data.addValue( "Start", new Value( new DateTime(), Value.TYPE_DATE ), false );
            data.addValue( "End", new Value( new DateTime(), Value.TYPE_DATE ), false );
            // Eight hours per day is the default, used for each day of the period.
            data.addValue( "Hours", new Value( 8d ), false );
            data.addValue( "Note", new Value( Value.TYPE_STRING ), false );
        }
        catch ( DuplicateValueException ex )
        {
        }

        // Each field gets its own row: the label in column 0 and the input in column 2. This gives
        // rows 0 to 5 for the six fields, and the Perform button sits beside them in column 4 of
        // row 0.
        int row = 0;
        for ( String field : new String[] { "Employee", "Presence", "Start", "End", "Hours", "Note" } )
        {
            ViewComponent c = view.createViewComponent( (byte) 1, field + "Label", 0, row, 1, 1 );
            ((LabelComponent)c).setCaption( application.getCaption( "Document", field ) );
            view.createViewComponent( (byte) 3, field, 2, row, 1, 1 );
            row++;
        }
        ViewComponent c = view.createViewComponent( (byte) 2, "Perform", 4, 0, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Perform" ) );
        ((ButtonComponent)c).setOnAction( "actionEvent:perform" );

        // The view itself handles the button's action, so actionPerformed runs with this view as
        // the event source.
        setActionListener( this );
    }

    /**
     * The form for a chosen employee.
     */
    public EnterWorkingTimes_Dialog( Application application )
    {
        this( application, true );
    }

    /**
     * Tracks the absence on each day of the period (any command).
     */
    @Override
    public void actionPerformed( ActionEvent e ) throws Exception
    {
        View view = (View)e.getSource();
        Document document = view.getDocument();
        String presence = document.stringValue( "Presence" );
        DateTime start = document.dateTimeValue( "Start" );
        DateTime end = document.dateTimeValue( "End" );

        // Note is the only field that may stay empty.
        if ( document.getValue( "Employee" ).isNull() || presence == null || start == null || end == null
            || document.getValue( "Hours" ).isNull() )
        {
            view.showDialog( new ViewDialog( (byte) 2,
                application.getCaption( "Error", "Employee, absence, start, end and hours must be set" ), null ) );
            return;
        }
        // An end equal to the start is accepted and tracks that one day.
        if ( end.compare( start ) < 0 )
        {
            view.showDialog( new ViewDialog( (byte) 2,
                application.getCaption( "Error", "End date must not be before start date" ), null ) );
            return;
        }

        Document employee = application.getDocument( document.documentLinkValue( "Employee" ) );
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // The tracker covers the days from start to end. Day index 0 is the start date, and
        // getDayCount gives how many days there are to loop over.
        TimeTrackerBase tracker = new TimeTrackerBase( application, employee, start, end, true,
            application.getComponentOfType( TTConfigAdapter.class ), projectile );
        // Hours are read once, and that same value is given to every day. With 8 and a period of
        // Monday to Wednesday, each of the three days gets 8 hours.
        Double hours = Double.valueOf( document.doubleValue( "Hours" ) );
        for ( int day = 0; day < tracker.getDayCount(); day++ )
        {
            byte result = tracker.addPeriod( day, TTType.PRESENCE, presence, document.stringValue( "Note" ), null,
                null, null, null, hours, null, null, null, null, null, null, (byte) 0, false, null, null, null,
                null, null, null, null, null, null, false );
            // Any non-zero result stops the loop and names the failing date. saveAndCheck is then
            // not reached, so nothing is saved for the period.
            if ( result != 0 )
            {
                view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error",
                    "The absence cannot be tracked on " + tracker.getDate( day ) ), null ) );
                return;
            }
        }
        // When the check fails, the tracker's messages are shown as a log and the form stays open
        // for correction.
        if ( !tracker.saveAndCheck() )
        {
            view.showLog( tracker.getMessages(), false, true );
            return;
        }
        application.close( view );
    }
}
