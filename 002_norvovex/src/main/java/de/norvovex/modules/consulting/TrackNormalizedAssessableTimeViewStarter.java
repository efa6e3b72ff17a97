/*
 * Opens an input dialog for a date range, an employee and a display option, then starts the
 * normalized assessable-time view for that input. perform prefills a fresh document with the
 * previous calendar month and the default option, refills the shared option collection and shows
 * the dialog; the dialog's listener validates the edited document and opens the view.
 */
package de.norvovex.modules.consulting;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TrackNormalizedAssessableTimeViewStarter extends GeneralAction
{   

     @Override
    public void perform(final Object source) {
        final Document data = new DocumentImpl(application);

        // last day of the previous month
        final DateTime endDate = new DateTime();
        // Day 1 minus one day always lands on the last day of the previous month, whatever its
        // length of 28 to 31 days.
        endDate.set( Calendar.DAY_OF_MONTH, 1 );
        endDate.add( Calendar.DATE, -1 );

        // first day of the previous month
        final DateTime dates = new DateTime();
        // The month is stepped back after moving to day 1, so the result is day 1 of the previous
        // month and no day overflow can occur.
        dates.set( Calendar.DAY_OF_MONTH, 1 );
        dates.add( Calendar.MONTH, -1 );

        // A duplicate-value exception is swallowed, and any fields after the one that threw are
        // neither added nor configured.
        try {
            data.addValue( "Start", new Value( dates, Value.TYPE_DATE ), false );
            data.addValue( "Ende", new Value( endDate, Value.TYPE_DATE ), false );
            data.addValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            data.setProperty( "Employee", "Query", new Value( "Employees" ));

            data.addValue( "AnzeigeOption", new Value( "Zeitschnipsel" ), false );
            data.setProperty( "AnzeigeOption", "Collection", new Value( "AnzeigeOption" ));
            data.setProperty( "AnzeigeOption", "CaptionsCategory", new Value( "TrackAssessableTimeView" ));
        } catch( DuplicateValueException ignored ) {
        }
        // The application-wide AnzeigeOption collection is cleared and refilled on every call, so
        // it always offers exactly these two options in this order.
        ValueList actions = application.getCollectionManager().getCollection("AnzeigeOption");
        actions.clear();
        actions.add(new Value("Summen"));
        actions.add(new Value("Zeitschnipsel"));

        final String header = application.getCaption( "TrackAssessableTimeView", "Normierte Zeiten eingeben" );
        final String caption = application.getCaption( "TrackAssessableTimeView", "Bitte geben Sie Start- und Endedatum sowie Projekte ein." );

        final SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR>" + caption, data,
                new ExtendedActionListener()
                {

                    @Override
                    public void actionPerformed(final ActionEvent e) throws Exception {
                        // Validation reads the document behind the dialog's view, not the outer
                        // data; Employee is checked before Start, only the first failure shows an
                        // error dialog, and then no view opens. Ende is not checked.
                        final View view = (View)e.getSource();
                        final Document data = view.getDocument();
                        if( data.getValue( "Employee" ).isNull()) {
                            String message = "One employee must be selected";
                            view.showDialog( new ViewDialog((byte) 2,
                                    application.getCaption( "Error", message ), null ));
                        } else if( data.getValue( "Start" ).isNull()) {
                            String message = "Begin date of interval must be selected";
                            view.showDialog( new ViewDialog((byte) 2,
                                    application.getCaption( "Error", message ), null ));
                        } else {
                            final DocumentLink employeeLink = data.documentLinkValue( "Employee" );
                            // The display type defaults to 2 and becomes 1 only when the option
                            // equals Summen; a missing option or Zeitschnipsel gives 2.
                            int type = 2;
                            if (data.stringValue("AnzeigeOption") != null) {
                                if (data.stringValue("AnzeigeOption").equals("Summen")) {
                                    type = 1;
                                }
                            }
                            application.showView( new TrackNormalizedAssessableTimeView(application, data.dateValue( "Start" ), data.dateValue( "Ende" ), employeeLink, type, 20));
                        }
                    }

                });

        application.show( dialog );
    }

}
