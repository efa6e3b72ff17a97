/*
 * Opens a parameter form for Report_BilledEffortChart about a given source document and runs that
 * chart when the form's Perform button fires. The constructor does nothing for a null source.
 * Otherwise it prefills the view document with the previous calendar month as Start and End, a
 * link to the source as Project, and an empty Display choice. It lays out the labels, inputs and
 * button, shows the view, and then attaches a listener that copies the form values into an
 * "AssessmentChart" parameter document and calls doChart with the view.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Helper to run the chart {@link Report_BilledEffortChart}.
 *
 */
public class ReportBilledEffortChartStarter {

    public ReportBilledEffortChartStarter(Document source) {

        if (source != null) {

            Application application = source.getApplication();

            // create chart selection view

            View view = application.getViewManager().createView();
            view.setCaption(application.getCaption ("Chart", "Billed Effort"));

            try {
                Document document = view.getDocument (true);
                // first day of the previous month
                DateTime date = new DateTime ();
                // Set day 1, then step back one month to get the first of the previous month.
                date.set (Calendar.DAY_OF_MONTH, 1);
                // Example: created on 15 March, the date moves to 1 March and then back to 1
                // February.
                date.add (Calendar.MONTH, -1);
                document.addValue (
                        "Start",
                        new Value (date, Value.TYPE_DATE),
                        false);
                // last day of the previous month
                DateTime date2 = new DateTime ();
                date2.set (Calendar.DAY_OF_MONTH, 1);
                // Example: 1 March minus one day gives the last day of February, 28 or 29
                // depending on the year.
                date2.add (Calendar.DAY_OF_MONTH, -1);
                document.addValue (
                        "End",
                        new Value (date2, Value.TYPE_DATE),
                        false);
                document.addValue ("Project", new Value (new DocumentLink (source)), false);
                // Display starts empty, and its "Collection" property names Chart_DisplayMode as
                // the source of the selectable values.
                document.addValue ("Display", new Value ("", Value.TYPE_STRING), false);
                document.setProperty ("Display", "Collection", new Value ("Chart_DisplayMode"));
            } catch (DuplicateValueException ex) {
            }
            // Layout grid: captions sit in column 0 and inputs in column 2 on rows 0, 1 and 3,
            // with the button on row 5. Components created with code 1 are cast to LabelComponent,
            // and the one created with code 2 is used as both LabelComponent and ButtonComponent.
            ViewComponent c = view.createViewComponent ((byte) 1, "StartLabel", 0, 0, 1, 1);
            ((LabelComponent) c).setCaption (application.getCaption ("Start"));
            c = view.createViewComponent ((byte) 3, "Start", 2, 0, 1, 1);
            c = view.createViewComponent ((byte) 1, "EndLabel", 0, 1, 1, 1);
            ((LabelComponent) c).setCaption (application.getCaption ("End"));
            c = view.createViewComponent ((byte) 3, "End", 2, 1, 1, 1);
            c = view.createViewComponent ((byte) 1, "DisplayLabel", 0, 3, 1, 1);
            ((LabelComponent) c).setCaption (application.getCaption ("Display"));
            c = view.createViewComponent ((byte) 3, "Display", 2, 3, 1, 1);
            c = view.createViewComponent ((byte) 2, "Perform", 0, 5, 1, 1);
            ((LabelComponent) c).setCaption (application.getCaption ("Perform"));
            ((ButtonComponent) c).setOnAction ("actionEvent:performReportBilledEffort");
            application.showView (view);

            // define and register action

            view.setActionListener (new ExtendedActionListener () {
                // Reads the values from the view that fired the event, so the user's edits to
                // Start, End and Display are used rather than the prefilled defaults.
                @Override
                public void actionPerformed (ActionEvent e) throws Exception {

                    // get parameters and build parameter document

                    View view = (View) e.getSource ();
                    Document document = view.getDocument ();
                    Application application = view.getApplication ();

                    Value projectValue = document.getValue ("Project");

                    Document parameters = application.createDocument ("AssessmentChart");
                    parameters.setValue ("ChartAction", "dummy");
                    parameters.setValue ("Start", document.getValue ("Start"));
                    parameters.setValue ("End", document.getValue ("End"));
                    // The source project link is the only entry added to the Inputdata collection,
                    // which is what the chart receives as its input.
                    parameters.collectionValue ("Inputdata").add (projectValue);
                    parameters.setValue ("Display", document.getValue ("Display"));

                    // perform chart

                    Report_BilledEffortChart chart = new Report_BilledEffortChart (application);
                    chart.doChart (new DocumentBasedChartParameters (parameters), view);
                }
            });
        }
    }
}
