/*
 * Opens a parameter form for the time-account accruals report and runs ReportEmployeeAccruals from
 * it. perform adds ChartPeriod, Start, End, Employees and Unit fields, refills the unit collection
 * from the database, and places one label and one input per row. It then adds a Perform button,
 * adds a report designer button only when the designer ACL allows it, and attaches a listener. The
 * listener first applies a confirmed period, then checks that both dates are set and fall in the
 * same calendar year, copies the parameters into a new EmployeeChart document, and finally either
 * runs the chart or opens the report selection view, depending on the command.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.employeeCharts.ReportEmployeeAccruals;
import de.norvovex.tracking.access.TrackingAcl;

import java.awt.event.ActionEvent;
import java.util.Calendar;

@SuppressWarnings("serial")
public class Accruals_ViewStarter extends GeneralAction implements TrackingAcl
{

    /**
     * Only builds and shows the form; apart from the date defaults computed here, every later step
     * happens in the listener.
     */
    public void perform(final Object source)
    {

        View view = application.getViewManager().createView();
        view.setCaption(application.getCaption("Application", "Time account accruals"));

        Document document;
        try
        {
            // All setup sits in one try block; a DuplicateValueException from any addValue skips
            // the remaining statements and is dropped without a message.
            document = view.getDocument(true);
            document.addValue("ChartPeriod",
                    new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false);
            document.setProperty("ChartPeriod", "Collection",
                    new Value("ChartPeriods"));
            document.setProperty("ChartPeriod", "OnConfirm",
                    new Value("actionEvent:ConfirmChartPeriod"));

            // Start defaults to day 1 of this month moved back one month, so in any month M it
            // becomes day 1 of month M−1.
            DateTime date = new DateTime();
            date.set(Calendar.DATE, 1);
            date.add(Calendar.MONTH, -1);
            document.addValue("Start", new Value(date,
                    Value.TYPE_DATE), false);
            // End defaults to day 1 of this month minus one day, which is the last day of the
            // previous month, so the default range covers exactly the previous calendar month.
            DateTime date2 = new DateTime();
            date2.set(Calendar.DATE, 1);
            date2.add(Calendar.DATE, -1);
            document.addValue("End", new Value(date2,
                    Value.TYPE_DATE), false);
            // Employees starts as an empty list and takes its candidates from the Employees query,
            // while Unit starts as an empty document link.
            document.addValue("Employees", new Value(new ValueListImpl()), false);
            document.addValue("Unit",
                    new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("Employees", "Query", new Value("Employees"));
            document.setProperty("Employees", "DefaultType",
                    new Value("DOCUMENT_LINK"));
            document.setProperty("Employees", "IsSelectBox", new Value(true));
            document.setProperty("Employees", "AllowDuplicates",
                    new Value(false));
            document.setProperty("Employees", "ShowNew", new Value(false));
            document.setProperty("Employees", "AutoTranslate",
                    new Value(false));
            document.setProperty("Employees", "AllowedDocumentType",
                    new Value("Employee"));
            // The Unit field offers neither New nor Paste, so it can only pick from the collection
            // bound to it below.
            document.setProperty("Unit", "ShowNew", new Value(false));
            document.setProperty("Unit", "ShowPaste", new Value(false));
        }
        catch (DuplicateValueException ex)
        {
        }

        // row is advanced by a separate row++ after each label and input pair, so each pair shares
        // one grid row.
        int row = 0;

        ViewComponent c = view.createViewComponent((byte) 1, "StartLabel",
                0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Start"));
        c = view.createViewComponent((byte) 3, "Start", 2, row, 1, 1);

        row++;
        c = view.createViewComponent((byte) 1, "EndLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("End"));
        c = view.createViewComponent((byte) 3, "End", 2, row, 1, 1);

        row++;
        c = view.createViewComponent((byte) 1, "PeriodLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "ChartPeriod"));

        c = view.createViewComponent((byte) 3, "ChartPeriod", 2, row, 1, 1);

        row++;

        c = view.createViewComponent((byte) 1, "EmployeesLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Employees"));
        c = view.createViewComponent((byte) 3, "Employees", 2, row, 1, 1);

        row++;
        c = view.createViewComponent((byte) 1, "UnitLabel", 0, row, 2, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Unit"));
        c = view.createViewComponent((byte) 3, "Unit", 2, row, 1, 1);
        ((FieldComponent) c).setCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
        row++;

        Query q = new Query();
        q.setType("Unit");

        // Get or create the appropriate collections document and set the query results
        // as Collection
        ValueList units = application.getCollectionManager().getCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
        // Always fill this collection from database
        units.clear();
        // The query returns Unit documents. Unlike the per-user employee list in
        // AbsenceManagement, this collection name carries no user id, so every call by any user
        // clears and refills the same shared collection.
        units.add(application.performQuery(q).getCollection(), false);

        // The designer button is added only when this ACL check returns true; it sits in column 3
        // of row 0 and sends the reportDesigner command.
        boolean showDesigner = application.getAcl().enabledOrNull(ReportAcl.DESIGNER, true);

        if (showDesigner)
        {
            c = view.createViewComponent((byte) 2, "ReportDesigner", 3, 0, 1, 1);
            ((LabelComponent) c).setImage("reportdesigner_b1_lightgray_22.gif");
            ((LabelComponent) c).setToolTip("ReportDesigner");
            ((ButtonComponent) c).setOnAction("actionEvent:reportDesigner");
        }

        // Perform goes in column 0 of the row after Unit, because row was advanced after the Unit
        // pair.
        c = view.createViewComponent((byte) 2, "Perform", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Perform"));
        ((ButtonComponent) c).setOnAction("actionEvent:perform");

        application.showView(view);

        view.setActionListener(new ExtendedActionListener()
        {

            // Handles the ConfirmChartPeriod, perform and reportDesigner commands. No return
            // follows the period update, so a confirm also runs the checks below and can raise the
            // same-year error dialog. After passing them, it builds the chart document but matches
            // neither of the later branches.
            public void actionPerformed(final ActionEvent e) throws Exception
            {
                View view = (View) e.getSource();
                Document document = view.getDocument();


                // A null period name leaves Start and End unchanged; otherwise both are replaced
                // by the bounds of the named period before the view is redrawn.
                if (e.getActionCommand().equals("ConfirmChartPeriod"))
                {
                    String periodName = document.stringValue("ChartPeriod");
                    if (periodName != null)
                    {
                        TimePeriod period = DateUtils.createPeriod(periodName);
                        document.setValue("Start", period.getStart());
                        document.setValue("End", period.getEnd());
                    }
                    view.redisplay();
                }

                // Both dates are required for every command, including a confirm that has just
                // filled them.
                if (document.dateTimeValue("Start") == null)
                {
                    view.showDialog(new ViewDialog((byte) 2,
                                                   application.getCaption("Error",
                                                                          "Start date must be set"),
                                                   null));
                    return;
                }
                if (document.dateTimeValue("End") == null)
                {
                    view.showDialog(new ViewDialog((byte) 2,
                                                   application.getCaption("Error",
                                                                          "End date must be set"),
                                                   null));
                    return;
                }
                DateTime start = null;
                if (!document.getValue("Start").isNull())
                {
                    start = document.dateTimeValue("Start");
                }



                DateTime end = null;
                if (!document.getValue("End").isNull())
                {
                    end = document.dateTimeValue("End");
                }

                // The report needs Start and End in the same calendar year. For example, a start
                // in December and an end in the following January is rejected with an error
                // dialog, and nothing runs.
                if (start.get(Calendar.YEAR) != end.
                        get(Calendar.YEAR))
                {
                    String message = application.getCaption(
                            "Error",
                            "Dates of start and end must be within the same year");
                    view.showDialog(new ViewDialog((byte) 2, message,
                            (String) null));
                    return;
                }

                // Create a chart instance that calculates the report text
                ReportEmployeeAccruals chart = new ReportEmployeeAccruals(application);
                // Create a document that stores the period, the employees and the
                // selected unit
                Document chartDocument = application.createDocument("EmployeeChart");
                chartDocument.setValue("ShowParameterInfo",
                        document.getValue("ShowParameterInfo"));
                chartDocument.setValue("Start", document.getValue("Start"));
                chartDocument.setValue("End", document.getValue("End"));

                // Inputdata can hold the selected employee links followed by one Unit link; each
                // part is left out when its field is null.
                if (!document.getValue("Employees").isNull())
                {
                    chartDocument.collectionValue("Inputdata").add(document.
                            collectionValue("Employees"),
                            false);
                }
                if (!document.getValue("Unit").isNull())
                    chartDocument.collectionValue("Inputdata").add(document.
                            getValue("Unit"));

                // ChartAction needed to make Chart executable
                chartDocument.setValue("ChartAction", "dummy");

                // Runs the chart. An invalid result shows its error message, and a null result
                // shows the validity log of the chart document instead.
                if (e.getActionCommand().equals("perform"))
                {

                    // Perform the chart!
                    ChartResult result = chart.execute(new DocumentBasedChartParameters(
                            chartDocument), true);

                    if (result != null)
                    {
                        if (result.getValid())
                        {
                            application.show(result.getView());
                        }
                        else
                        {
                            ((View)e.getSource()).showError(result.getErrorMessage());
                        }
                    }
                    else
                    {
                        // A failure while building or showing the validity log is only written to
                        // the application log.
                        try
                        {
                            ((View)e.getSource()).showLog((MemoryLog)chartDocument.getValidity().
                                                           createLog(chartDocument));
                        }
                        catch (Exception ex)
                        {
                            application.log(ex);
                        }
                    }
                }
                else if (e.getActionCommand().equals("reportDesigner"))
                {
                    // One sample document is created from each report template of the chart and
                    // passed as data to the report selection view; exceptions while creating that
                    // view are both logged and shown to the user.
                    DocumentTemplate[] reportSamples = ((ReportBasedChart)chart).
                                                       createReportSamples();
                    CollectionDocument data = new CollectionDocument(application);
                    for (int i = 0; i < reportSamples.length; i++)
                    {
                        data.addDocument(
                                reportSamples[i].createQuietly(application, null));
                    }
                    String action = chartDocument.stringValue("ChartAction");
                    if (action != null)
                    {
                        try
                        {
                            if (chart instanceof ReportBasedChart)
                            {
                                ReportBasedChart reportBasedChart = (ReportBasedChart)chart;

                                ReportSelection selection = reportBasedChart.
                                                             getReportSelection(
                                        chartDocument);

                                ReportManager reportManager = application.
                                        getComponentOfType(
                                                ReportManager.class);
                                application.show(
                                        reportManager.createReportSelectionView(
                                                selection, data));
                            }
                        }
                        catch (Exception ex)
                        {
                            application.log(ex);
                            application.show(ex);
                        }
                    }
                }
            }


        });
    }
}
