/*
 * An action that opens a time tracker for a chosen employee and period. perform builds a form with
 * the employee, defaulting to the logged-in user, and start and end dates defaulting to the
 * previous month. It lays out a label and an input for each field plus a Perform button, shows the
 * form and attaches an anonymous listener. On an action, the listener checks the inputs and builds
 * a TimeTrackerBase for the employee and dates. It then opens a TimeTrackerView on it, while the
 * form itself stays open.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Opens the time tracker of an employee for a period (the previous month by default), where the
 * assessable times of the tracked time bits are entered.
 */
public class TrackAssessableTimeViewStarter extends GeneralAction
{

    @Override
    public void perform( Object source )
    {
        View view = application.getViewManager().createView();
        view.setCaption( application.getCaption( "Intro", "Track assessable times" ) );
        view.setRef( new Gui5Ref( "TrackAssessableTime", View.createUidRef().getEntity() ) );
        Projectile projectile = application.getComponentOfType( Projectile.class );

        // the previous month
        DateTime end = new DateTime();
        // Example: from 15 March, day 1 gives 1 March, and minus one day gives the last day of
        // February. The start then copies that date and moves to day 1, giving 1 February, so the
        // period covers the whole previous month.
        end.set( Calendar.DAY_OF_MONTH, 1 );
        end.add( Calendar.DATE, -1 );
        DateTime start = new DateTime( end );
        start.set( Calendar.DAY_OF_MONTH, 1 );

        try
        {
            Document data = view.getDocument( true );
            // The logged-in user is only the default. The field's options come from the query
            // "Employees", and this form does not disable it.
            data.addValue( "Employee", new Value( new DocumentLink( projectile.getUser() ) ), false );
            data.setProperty( "Employee", "Query", new Value( "Employees" ) );
            data.addValue( "Start", new Value( start, Value.TYPE_DATE ), false );
            data.addValue( "End", new Value( end, Value.TYPE_DATE ), false );
        }
        catch ( DuplicateValueException ex )
        {
        }

        // Each field takes one row, rows 0 to 2: the label in column 0 and the input in column 2.
        // The Perform button is placed in column 4 of row 0.
        int row = 0;
        for ( String field : new String[] { "Employee", "Start", "End" } )
        {
            ViewComponent c = view.createViewComponent( (byte) 1, field + "Label", 0, row, 1, 1 );
            ((LabelComponent)c).setCaption( application.getCaption( "TrackAssessableTimeView", field ) );
            view.createViewComponent( (byte) 3, field, 2, row, 1, 1 );
            row++;
        }
        ViewComponent c = view.createViewComponent( (byte) 2, "Perform", 4, 0, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Perform" ) );
        ((ButtonComponent)c).setOnAction( "actionEvent:perform" );

        application.showView( view );
        view.setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception
            {
                View view = (View)e.getSource();
                Document document = view.getDocument();
                if ( document.getValue( "Employee" ).isNull() )
                {
                    view.showDialog( new ViewDialog( (byte) 2,
                        application.getCaption( "Error", "One employee must be selected" ), null ) );
                    return;
                }
                // Both dates must be set. Their values are read again from the document when the
                // tracker is built below.
                if ( document.dateTimeValue( "Start" ) == null || document.dateTimeValue( "End" ) == null )
                {
                    view.showDialog( new ViewDialog( (byte) 2,
                        application.getCaption( "Error", "Start and end date must be set" ), null ) );
                    return;
                }
                // The employee document is loaded from the link chosen in the form, which may be
                // someone other than the logged-in user.
                Document employee = application.getDocument( document.documentLinkValue( "Employee" ) );
                Projectile projectile = application.getComponentOfType( Projectile.class );
                TimeTrackerBase tracker = new TimeTrackerBase( application, employee, document.dateTimeValue( "Start" ),
                    document.dateTimeValue( "End" ), true,
                    application.getComponentOfType( TTConfigAdapter.class ), projectile );
                // The tracker view opens as a separate view. This form is not closed, so the
                // action can be performed again with other inputs.
                application.showView( new TimeTrackerView( tracker, false ) );
            }
        } );
    }
}
