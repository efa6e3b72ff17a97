/*
 * Asks the user for a time frame and optional employees, then opens TravelCheckView on the
 * matching travels. perform builds a parameter document with a named-period chooser, Start and End
 * dates and an Employees list, all defaulting to the previous calendar month and no employees. The
 * dialog's listener handles two cases. ConfirmChartPeriod recomputes Start and End from the chosen
 * period and redraws the dialog. Any other action checks the date order, runs
 * TravelCheckView.findTravels and shows the result view.
 */
package de.norvovex.modules.travelChecking;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TravelCheckingViewStarter extends GeneralAction {

    public void perform (
            Object sourceObject ) {

        Document data = new DocumentImpl ( application );

        // default time frame: the previous calendar month
        DateTime begin = new DateTime();
        // Example: run on the 15th of a month, begin becomes the 1st of the previous month, and
        // end becomes the 1st of the current month minus one day, which is the previous month's
        // last day.
        begin.set ( Calendar.DAY_OF_MONTH, 1 );
        begin.add ( Calendar.MONTH, -1 );

        DateTime end = new DateTime( begin );
        end.add ( Calendar.MONTH, 1 );
        end.add ( Calendar.DAY_OF_MONTH, -1 );

        // A DuplicateValueException is caught and ignored, so values added before the throwing
        // call stay and the rest of the block is skipped.
        try {

            // The default period name matches the Start and End computed above. OnConfirm makes
            // confirming the chooser send the ConfirmChartPeriod action to the listener below.
            data.addValue ( "ChartPeriod", new Value ( NamedPeriod.LAST_CALENDAR_MONTH.toString() ), false );
            data.setProperty ( "ChartPeriod", "Caption", new Value ( application.getCaption ( "InvoiceCreation", "Billing time frame" ) ) );
            data.setProperty ( "ChartPeriod", "Collection", new Value ( "ChartPeriods" ) );
            data.setProperty ( "ChartPeriod", "OnConfirm", new Value ( "actionEvent:ConfirmChartPeriod" ) );
            data.setProperty ( "ChartPeriod", "ConfirmButton", new Value ( true ) );

            data.addValue ( "Start", new Value ( begin, Value.TYPE_DATE ), false );
            data.addValue ( "End", new Value ( end, Value.TYPE_DATE ), false );

            // Employees starts empty, so findTravels adds no employee condition unless the user
            // picks some.
            data.addValue("Employees", new Value(new ValueListImpl(application)), false);
            data.setProperty ( "Employees", "Type", new Value ( "COLLECTION" ) );
            data.setProperty ( "Employees", "Query", new Value ( "Employees" ) );
            data.setProperty ( "Employees", "AllowedDocumentType", new Value ( "Employee" ) );

        }

        catch ( DuplicateValueException e ) {
        }



        String header = application.getCaption ( "TravelChecking", "Check travels" );
        String caption = application.getCaption ( "TravelChecking", "Please state the time in question and narrow down the choice of travels" );

        SimpleInputDialog dialog = new SimpleInputDialog ( "<STRONG>" + header + "</STRONG><BR>"
                + caption,
                data, new ExtendedActionListener () {
            public void actionPerformed ( ActionEvent e ) throws Exception {
                View view = (View) e.getSource ();
                Document data = view.getDocument ();

                if ( e.getActionCommand ().equals ( "ConfirmChartPeriod" ) ) {
                    View parameterView = (View) e.getSource ();
                    Document parameterData = parameterView.getDocument ();
                    String periodName = parameterData.stringValue ( "ChartPeriod" );
                    // With no period name, Start and End keep their values, but the dialog is
                    // still redrawn.
                    if ( periodName != null ) {
                        TimePeriod period = DateUtils.createPeriod ( periodName );
                        parameterData.setValue ( "Start", period.getStart () );
                        parameterData.setValue ( "End", period.getEnd () );
                    }
                    parameterView.redisplay ();
                } else {


                    // Every command other than ConfirmChartPeriod takes this branch and may open
                    // the result view.
                    DateTime start = null;
                    if ( !data.getValue ( "Start" ).isNull () ) {
                        start = data.dateValue ( "Start" );
                    }

                    DateTime end = null;
                    if ( !data.getValue ( "End" ).isNull () ) {
                        end = data.dateValue ( "End" );
                    }

                    // The order is checked only when both dates are set. If either is empty, the
                    // search runs with an open interval on that side.
                    if ( ( start != null )
                            && ( end != null )
                                    && ( end.compare ( start ) < 0 ) ) {
                        String message = application.getCaption ( "Validity", "Begin and End in wrong order" );
                        view.showDialog ( new ViewDialog ( (byte) 2, message.toString (), null ) );
                    } else {

                        // TravelCheckView does not read data itself; only the travels found here
                        // drive its rows. An empty result makes that view show its own no-travels
                        // dialog.
                        CollectionDocument travels = TravelCheckView.findTravels(application, data) ;

                        application.show ( new TravelCheckView ( application, data, travels ) );
                    }
                }


            }
        } );

        application.show ( dialog );
    }

}
