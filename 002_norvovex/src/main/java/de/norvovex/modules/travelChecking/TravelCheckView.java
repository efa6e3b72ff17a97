/*
 * Lists Travel documents found by a query as a grid of rows and, on Confirm, writes the user's
 * choices back to each ticked travel. findTravels is static and runs the query from a parameter
 * document with Start, End and Employees values. The constructor stores its result, and install
 * lays out one row per travel, keeping each row's values in the view's document under names ending
 * in the row index. actionPerformed reads those suffixed values back by the same index, so the
 * order and size of travels must not change between install and a Confirm.
 */
package de.norvovex.modules.travelChecking;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class TravelCheckView extends BasicView implements ExtendedActionListener {

    /**
     * Query result shown by this view; its document count sizes both the row loop in install and
     * the Confirm loop, and document i belongs to the fields suffixed with i.
     */
    private CollectionDocument travels;


    /**
     * The data parameter is not read here. travels must be assigned before install runs, because
     * install reads its count, and getDocument(true) is called first because install adds values
     * to the inherited document field.
     */
    public TravelCheckView (
            Application application,
            Document data,
            CollectionDocument travels ) {
        super ( application );

        setSupportGui4 ( false );
        getDocument ( true );

        this.travels = travels;

        install ();

        // Routes the view's Confirm and Close actions to actionPerformed below.
        setActionListener ( this );
    }


    /**
     * Builds a query on Travel documents from up to four conditions: a date interval, the selected
     * employees, TravelChecked equal to CHECKED_AND_CONFIRMED, and CheckedByFinance false. A null
     * Start or End is passed to getIntervalQuery as null, and when that returns null no date
     * condition is added. The CollectionDocument created first is replaced by the result of
     * perform.
     */
    public static CollectionDocument findTravels (
            Application application,
            Document data ) {

        CollectionDocument travels = new CollectionDocument ( application );

        DocumentTemplate travelTemplate = application.getTemplate ( "Travel" );

        DateTime start = null;
        if ( !data.getValue ( "Start" ).isNull () ) {
            start = data.dateValue ( "Start" );
        }

        DateTime end = null;
        if ( !data.getValue ( "End" ).isNull () ) {
            end = data.dateValue ( "End" );
            // Only the end date gets setMidnight(true); the start date is used as read.
            end.setMidnight ( true );
        }

        Query query = new Query ();
        query.setDocumentType ( "Travel" );

        QueryExpression expDate = QueryUtils.getIntervalQuery ( start, end, "TimeBegin", "TimeEnd" );
        if ( expDate != null ) {
            query.add ( expDate );
        }

        ValueList projectsList = data.collectionValue ( "Employees" );
        // The Employees list, held in projectsList, adds an Employee condition only when it has
        // entries; an empty list leaves travels of every employee in the result.
        if ( projectsList.size () > 0 ) {
            query.add ( new QueryExpression (
                    false, QueryExpression.creatreQueryArray ( "Employee",
                            (byte) 0,
                            projectsList.toList () ) ) );
        }

        query.add(Query.exp("TravelChecked", "=", new Value(TravelStatus.CHECKED_AND_CONFIRMED.toString())));
        // The CheckedByFinance condition is added only when the Travel template defines that
        // value, so the query never names a field the type lacks.
        if ( travelTemplate.hasValue ( "CheckedByFinance" ) ) {
            query.add ( Query.exp ( "CheckedByFinance", "=", new Value ( false ) ) );
        }

        travels = application.perform ( query );
        return travels;
    }


    /**
     * With an empty result only a dialog is shown: no layout is loaded, no caption is set and no
     * rows are built. Otherwise the layout file is loaded, a header row is drawn and one grid row
     * is added per travel.
     */
    private void install () {


        if (travels.getDocumentCount() < 1) {
            String message = application.getCaption ( "TravelChecking", "No unchecked travels found matching time frame" );
            showDialog ( new ViewDialog ( (byte) 1, message.toString (), null ) );
        } else {

            RapidView rapidView = null;

            try {
                rapidView = new RapidView ( application, this, "CheckTravels.rav" );
            }
            catch ( IOException ex ) {
                application.log ( ex );
                // A failed layout load is logged and rethrown unchecked, so constructing the view
                // fails with it.
                throw new RuntimeException ( "Cannot load rav file: CheckTravels.rav. Reason: " + ex.getMessage () );
            }

            rapidView.install ( this );



            setCaption ( application.getCaption ( "TravelChecking", "Travel checking" ) );

            // colored starts true and is flipped before each row, so row 0 gets Shaded1, row 1
            // Shaded2, row 2 Shaded1 again, and so on.
            boolean colored = true;
            int listHeaderColor = application.getSystemProperty ( "ListHeader" ).intValue ();

            // Thirteen header cells alternate captions with "  " spacer columns, in the same order
            // as the thirteen cells of each data row: select, type, index, travel, project, begin
            // date, gross sum.
            int col = 0;
                    addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "Select" ), "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "TravelType" ), "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "Index" ), "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "Travel" ), "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "Project" ), "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "TimeBegin" ),
                    "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), "  ", "TravelList" ).setBackgroundColor ( listHeaderColor );
            addLabel ( new Geometry ( 1, 1, col++, 0 ), application.getCaption ( "Document", "TravelSumGros" ), "TravelList" ).setBackgroundColor ( listHeaderColor );

            // Data rows start at grid row 2; the header is in row 0 and this code puts nothing in
            // row 1.
            int row = 2;
            int column = 0;

            for ( int i = 0; i < travels.getDocumentCount (); i++ ) {

                column = 0;

                Document travel = travels.getDocument ( i );

                                colored = !colored;
                int bgColor = application.getSystemProperty ( "Shaded1" ).intValue ();
                if ( colored ) {
                    bgColor = application.getSystemProperty ( "Shaded2" ).intValue ();
                }
                // Each row's checkbox value starts false, so a Confirm with nothing ticked changes
                // no travel.
                document.addValue ( "Select_" + i, (byte) 3, false );
                document.setValue ( "Select_" + i, false );
                document.setProperty ( "Select_" + i, "TextColumns", "2" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Select_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                // Type_i is copied from the travel's TravelType and is not disabled like the other
                // row fields. On Confirm its current value is written back to the travel, so
                // changes made here are saved.
                document.addValue ( "Type_" + i, (byte) 0, false );
                document.setValue ( "Type_" + i, travel.getValue ( "TravelType" ) );
                document.setProperty ("Type_" + i, "Collection", "TravelType" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Type_" + i, "TravelList" ).setBackgroundColor(bgColor);
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                document.addValue ( "Index_" + i, (byte) 0, false );
                // Index shows the 1-based position: the first travel shows 1.
                document.setValue ( "Index_" + i, i + 1 );
                document.setProperty ( "Index_" + i, "Enabled", "0" );
                document.setProperty ( "Index_" + i, "TextColumns", "2" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Index_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                document.addValue ( "Travel_" + i, (byte) 8, false );
                // The stored link is what actionPerformed follows to reload this travel on
                // Confirm.
                document.setValue ( "Travel_" + i, travel.createDocumentLink () );
                document.setProperty ( "Travel_" + i, "Enabled", "0" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Travel_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                // The project is loaded only to give its link a caption from the project's Number.
                // If it cannot be found, the error is logged and the row is still built with the
                // link uncaptioned.
                DocumentLink projectLink = travel.documentLinkValue ( "Project" );
                try {
                    Document project = application.load ( projectLink );
                    projectLink.setTempCaption ( project.stringValue ( "Number" ) );
                }
                catch ( DataNotFoundException e ) {
                    application.log ( e );
                }



                document.addValue ( "Project_" + i, (byte) 8, false );
                document.setValue ( "Project_" + i, new Value ( projectLink ) );
                document.setProperty ( "Project_" + i, "Enabled", "0" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Project_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                document.addValue ( "Date_" + i, (byte) 4, false );
                document.setValue ( "Date_" + i, travel.getValue ( "TimeBegin" ) );
                document.setProperty ( "Date_" + i, "Enabled", "0" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Date_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                addSpace ( new Geometry ( 1, 1, column, row ), "TravelList" ).setBackgroundColor(bgColor);
                ++column;

                document.addValue ( "Gros_" + i, (byte) 2, false );
                document.setValue ( "Gros_" + i, travel.getValue ( "SumGros" ) );
                document.setProperty ( "Gros_" + i, "Enabled", "0" );
                document.setProperty ("Gros_" + i, "SubType", "MONEY" );
                addField (
                        new Geometry ( 1, 1, column, row ),
                                "Gros_" + i, "TravelList" ).setBackgroundColor ( bgColor );
                                        ++column;

                // Travel i ends up in grid row i + 2.
                ++row;
            }
        }
    }


    /**
     * Confirm saves the ticked travels and then closes the event's source view, while Close closes
     * this view. Other commands do nothing.
     */
    public void actionPerformed ( ActionEvent e ) throws Exception {
        // The event source is cast to View before the command is checked, so a non-View source
        // throws even for Close.
        View view = (View) e.getSource();
        String command = e.getActionCommand ();
        // The count is read once, before the loop; travels.clear() after the loop empties the
        // collection.
        int max = travels.getDocumentCount();
        if ( command.equals ( "Confirm" ) ) {
            for ( int x = 0; x < max; x++ ) {
                if ( document.booleanValue ( "Select_" + x )) {
                    // A link that resolves to null skips that row without any message.
                    Document travel = document.followLink ( "Travel_" + x );
                    if ( travel != null ) {
                        travel.setValue ( "TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString() );
                        // Mirrors the template check in findTravels: CheckedByFinance is set only
                        // on travels that have that value.
                        if ( travel.hasValue ( "CheckedByFinance" ) ) {
                            travel.setValue ( "CheckedByFinance", true );
                        }
                        travel.setValue("TravelType", document.getValue("Type_" + x));
                        travel.rightsChanged();
                        // rightsChanged is called before save, so the travel's new field values
                        // are set first.
                        travel.save ( true, false );
                    }
                }
            }
            // This runs once, after every selected row is saved: the view is closed (unless it shows
            // a log) and travels cleared.
            LogView lv = view.getLogView ();
            if ( lv == null ) {
                application.close ( view );
            }
            travels.clear();
        }

        else if ( command.equals ( "Close" ) ) {
            application.close ( this );
        }
    }

}
