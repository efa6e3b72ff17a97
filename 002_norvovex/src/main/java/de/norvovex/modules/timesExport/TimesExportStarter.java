/*
 * Asks the user for an export period, projects, employees and an action, then hands those choices
 * to a TimesExporter. perform builds an in-memory input document whose dates default to the
 * previous calendar month and shows it in a SimpleInputDialog. The dialog's listener reads the
 * values back when the dialog fires its event. The action choices come from a named collection
 * that is cleared and refilled on every call.
 */
package de.norvovex.modules.timesExport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TimesExportStarter extends GeneralAction {

    /**
     * These texts serve both as entries of the action collection and as the value stored in the
     * Action field.
     */
    public static String EXPORT = "Create export file";
    public static String CANCEL = "Cancel bookings";


    public void perform( Object source ) {

        Document data = new DocumentImpl( application );

        // last day of the previous month
        DateTime end = new DateTime();
        // Setting the day of month to 1 and then going back one day gives the last day of the
        // month before.
        // With a current date of 14 March, this yields the last day of February.
        end.set( Calendar.DAY_OF_MONTH, 1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );

        // first day of the previous month
        DateTime start = new DateTime();
        start.set( Calendar.DAY_OF_MONTH, 1 );
        // Going back one month from the 1st gives the first day of the previous month.
        // From 14 March this gives 1 February.
        start.add( Calendar.MONTH, -1 );

        try {
            data.addValue( "Start", new Value( start, Value.TYPE_DATE ), false );
            data.addValue( "End", new Value( end, Value.TYPE_DATE ), false );
            // Projects and Employees start as empty lists; their properties mark each one as a
            // select box of document links tied to the named query.
            data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
            data.setProperty( "Projects", "Query", new Value( "TopProjects" ) );
            data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
            data.addValue( "Employees", new Value( new ValueListImpl( application ) ), false );
            data.setProperty( "Employees", "Query", new Value( "Employees" ) );
            data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Employees", "IsSelectBox", new Value( "1" ) );
            // The collection is fetched by name and cleared before the two entries are added, so
            // repeated calls do not pile up entries.
            ValueList actions = application.getCollectionManager().getCollection( "TimesExportActions" );
            actions.clear();
            actions.add( new Value( EXPORT ) );
            actions.add( new Value( CANCEL ) );
            data.addValue( "Action", new Value( EXPORT ), false );
            data.setProperty( "Action", "Collection", new Value( "TimesExportActions" ) );
            data.setProperty( "Action", "CaptionsCategory", new Value( "TimesExporter" ) );

        } catch ( DuplicateValueException ex ) {
            // ignore
        }

        String topic =
                application.getCaption( "TimesExporter",
                "Export times" );
        String subTopic =
                application.getCaption( "TimesExporter",
                "Please select begin and end date and select projects be exported." );

        // The heading is the topic in bold, followed by the subtopic on a new line, written as
        // HTML.
        SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + topic + "</STRONG><BR>" + subTopic, data,
                new ExtendedActionListener() {
                    public void actionPerformed( ActionEvent e ) throws Exception {
                        View view = (View)e.getSource();
                        Document data = view.getDocument();
                        Application application = data.getApplication();

                        // Empty date fields reach the exporter as null rather than as a default
                        // date.
                        DateTime begin = null;
                        if ( !data.getValue( "Start" ).isNull() ) {
                            begin = data.dateValue( "Start" );
                        }

                        DateTime end = null;
                        if ( !data.getValue( "End" ).isNull() ) {
                            end = data.dateValue( "End" );
                        }

                        // The selected lists are wrapped into collection documents with an empty
                        // name.
                        CollectionDocument projects = new CollectionDocumentImpl( application, "", data.collectionValue( "Projects" ) );
                        CollectionDocument employees = new CollectionDocumentImpl( application, "", data.collectionValue( "Employees" ) );

                        // When no action is chosen, creating the export file is the default.
                        String action = EXPORT;
                        if ( !data.getValue( "Action" ).isNull() ) {
                            action = data.stringValue( "Action" );
                        }

                        // The new exporter instance is not kept.
                        new TimesExporter( application, begin, end, projects, employees, action );
                    }
                } );

        application.show( dialog );
    }
}
