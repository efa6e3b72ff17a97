/*
 * Opens a parameter form for the absences chart and runs that chart from it. perform fills the
 * view document with Start, End, ChartPeriod, Employees, ReportSelection and Display fields,
 * places one label and one input per row, adds a Perform button, adds a report designer button
 * only when the designer ACL allows it, and then attaches a listener. On every event the listener
 * checks the dates, builds a new EmployeeChart document from the form values and dispatches on the
 * action command: ConfirmChartPeriod, perform or reportDesigner. loadEmployeesCollection has to
 * run before the Employees field is bound, because that field's Collection property names the
 * per-user list it fills.
 */
package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.employeeCharts.AbsencesList;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.util.Calendar;

@SuppressWarnings("serial")
public class AbsenceManagement extends GeneralAction
{

    /**
     * Only builds and shows the form; nothing is computed until the listener receives a command.
     * The view's Gui5Ref pairs the fixed name with the entity of a freshly created uid ref.
     */
    public void perform(Object source)
    {
        View view = application.getViewManager().createView();
        view.setCaption(application.getCaption("Menu", "Absence management"));
        view.setRef(new Gui5Ref("Absence management", View.createUidRef().getEntity()));
        Document document = view.getDocument(true);
        // All setup sits in one try block; if any addValue throws a DuplicateValueException, every
        // statement after it in the block is skipped and the form opens with fewer fields or
        // properties.
        try
        {
            // The form document gets the same EmployeeChart type that the listener later gives the
            // chart document.
            document.setType("EmployeeChart");
            // Default Zeitraum
            String defaultPeriod = NamedPeriod.LAST_CALENDAR_MONTH.toString();
            DateTime end = new DateTime();
            end.set(Calendar.DATE, 1);
            end.add(Calendar.DATE, -1);
            DateTime start = new DateTime();
            start.set(Calendar.DATE, 1);
            start.add(Calendar.MONTH, -1);

            // Start and End take the bounds of the named default period, so the form opens on the
            // range that the ChartPeriod field shows.
            TimePeriod period = DateUtils.createPeriod(defaultPeriod);

            start = period.getStart();
            end = period.getEnd();

            document.addValue("Start", new Value(start, Value.TYPE_DATE), false);
            document.addValue("End", new Value(end, Value.TYPE_DATE), false);
            document.addValue("ChartPeriod", new Value(defaultPeriod), false);
            // ChartPeriod offers the entries of the ChartPeriods collection. Confirming a choice
            // sends the ConfirmChartPeriod command, and the listener answers it by rewriting Start
            // and End.
            document.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
            document.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));

            // Employees starts empty, and an empty list at perform time means every employee
            // returned by the rights-restricted query in the listener.
            document.addValue("Employees", new Value(new ValueListImpl(application)), false);
            document.addValue("Display", new Value("", Value.TYPE_STRING), false);
            document.setProperty("Display", "Collection", new Value("Chart_DisplayMode"));
            document.addValue("ReportSelection", new Value(Value.TYPE_STRING), false);

            // ChartAction needed to make Chart executable
            document.addValue("ChartAction", new Value("PerformAbsencesList",
                    Value.TYPE_STRING), false);

            // The field is created with a byte value and then overwritten, so the stored value is
            // whatever ChartUtils.getShowParameterInfo() returns.
            document.addValue("ShowParameterInfo", new Value((byte) 3));
            document.setValue("ShowParameterInfo", new Value(ChartUtils
                    .getShowParameterInfo()));

            // Runs before the Collection property below is set, so the per-user list that property
            // names is filled first; both places must build the same name from the user id.
            loadEmployeesCollection(application);
            document.setProperty("Employees", "Collection", new Value(
                    "EmployeeTimeAccounts_" + application.getUserId()));
            document.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
            document.setProperty("Employees", "IsSelectBox", new Value(true));
            document.setProperty("Employees", "AllowDuplicates", new Value(false));
            document.setProperty("Employees", "ShowNew", new Value(false));
            document.setProperty("Employees", "AutoTranslate", new Value(false));
            // Employees is a duplicate-free select box of document links that accepts only
            // Employee documents, with no New button and no translation of entries.
            document.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
        }
        catch (DuplicateValueException ex)
        {
            // ignore
        }

        // row counts grid rows. Byte 1 creates a label, byte 2 a button and byte 3 the input for
        // the named document value. Each label sits in column 0 and its input in column 2 on the
        // same row, and the post-increment on the input line moves to the next row.
        int row = 0;

        ViewComponent c = view.createViewComponent((byte) 1, "StartLabel", 0,
                row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Start"));
        c = view.createViewComponent((byte) 3, "Start", 2, row++, 1, 1);

        c = view.createViewComponent((byte) 1, "EndLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("End"));
        c = view.createViewComponent((byte) 3, "End", 2, row++, 1, 1);

        c = view.createViewComponent((byte) 1, "PeriodLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "ChartPeriod"));
        c = view.createViewComponent((byte) 3, "ChartPeriod", 2, row++, 1, 1);

        c = view.createViewComponent((byte) 1, "EmployeesLabel", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Employees"));
        c = view.createViewComponent((byte) 3, "Employees", 2, row++, 1, 1);

        c = view.createViewComponent((byte) 1, "ReportLabel", 0, row, 2, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "ReportSelection"));
        c = view.createViewComponent((byte) 3, "ReportSelection", 2, row++, 1, 1);

        c = view.createViewComponent((byte) 1, "DisplayLabel", 0, row, 2, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Display"));
        c = view.createViewComponent((byte) 3, "Display", 2, row++, 1, 1);

        // The designer button is added only when this ACL check returns true; it is placed in
        // column 4 of row 0, beside Start, and sends the reportDesigner command.
        boolean showDesigner = application.getAcl().enabledOrNull(ReportAcl.DESIGNER, true);

        if (showDesigner)
        {
            c = view.createViewComponent((byte) 2, "ReportDesigner", 4, 0, 1, 1);
            ((LabelComponent) c).setImage("reportdesigner_b1_lightgray_22.gif");
            ((LabelComponent) c).setToolTip("ReportDesigner");
            ((ButtonComponent) c).setOnAction("actionEvent:reportDesigner");
        }

        // row was already advanced past the Display pair, so Perform takes the next free row under
        // the inputs.
        c = view.createViewComponent((byte) 2, "Perform", 2, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Perform"));
        ((ButtonComponent) c).setOnAction("actionEvent:perform");

        ChartUtils.loadReportSelection(view);



        application.showView(view);
        // The onAction strings actionEvent:perform and actionEvent:reportDesigner, and the
        // ChartPeriod OnConfirm value, match the perform, reportDesigner and ConfirmChartPeriod
        // commands that this listener compares against.
        view.setActionListener(new ExtendedActionListener()
        {

            // The date checks come first for every command, so ConfirmChartPeriod also ends with
            // an error dialog when Start or End is empty, before the chosen period can refill
            // them. The chart and its input document are built on every event, whatever the
            // command.
            public void actionPerformed(final ActionEvent e) throws Exception
            {
                // The source is the form view, so its document holds the user's current entries.
                View view = (View) e.getSource();
                Document document = view.getDocument();
                if (document.dateTimeValue("Start") == null)
                {
                    view.showDialog(new ViewDialog((byte) 2,
                                                   application.getCaption("Error",
                                                                          "Start date must be set"),
                                                   null));
                    return;
                }
                else if (document.dateTimeValue("End") == null)
                {
                    view.showDialog(new ViewDialog((byte) 2,
                                                   application.getCaption("Error",
                                                                          "End date must be set"),
                                                   null));
                    return;
                }
                // Create the chart representing the absences of the selected employees
                AbsencesList chart = new AbsencesList(application);

                // Get the employees if any
                CollectionDocument employees = null;

                // Selected links are resolved one at a time with application.getDocument; with no
                // selection, the rights-restricted list of all employees is used instead. For
                // example, two selected links give a collection of exactly those two documents,
                // while zero selected gives every Employee that the query and the rights filter
                // return.
                if (document.collectionValue("Employees").size() > 0)
                {
                    employees = new CollectionDocument(application, "");
                    ValueList employeesCollection = document.collectionValue("Employees");
                    for (int i = 0; i < employeesCollection.size(); i++)
                    {
                        DocumentLink link = employeesCollection.get(i).documentLinkValue();
                        Document employee = application.getDocument(link);
                        employees.addDocument(employee);
                    }
                }
                else
                {
                    // Access control is switched off on the query itself, and restriction is left
                    // to getEmployeesRestrictedByRights. Unlike the select-box list, this query
                    // has no Active condition, so it can include employees the select box does not
                    // offer.
                    Query employeeQuery = new Query();
                    employeeQuery.setAccessControl(false);
                    employeeQuery.setDocumentType("Employee");
                    employeeQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
                    ValueList employeeList = Employee.getEmployeesRestrictedByRights(application,
                            (byte) 2, employeeQuery);
                    employees = new CollectionDocument(application, "", employeeList);
                }

                // Create a document that stores the period, the employees and the
                // selected chart report
                Document chartDocument = application.createDocument("EmployeeChart");

                chartDocument.setValue("Start", document.getValue("Start"));
                chartDocument.setValue("End", document.getValue("End"));

                // Inputdata is the only place where the chosen employee set is passed on to the
                // chart document.
                chartDocument.collectionValue("Inputdata").add(employees.getCollection(), false);
                // add the employees to the data list of the document as input data
                chartDocument.setValue("Display", document.getValue("Display"));

                chartDocument.setValue("ReportSelection", document.getValue("ReportSelection"));

                // ChartAction needed to make Chart executable
                chartDocument.setValue("ChartAction", "dummy");
                // Rewrites Start and End from the chosen named period and redisplays the form; a
                // null period name leaves both dates unchanged.
                if (e.getActionCommand().equals("ConfirmChartPeriod"))
                {
                    View parameterView = (View) e.getSource();
                    Document parameterData = parameterView.getDocument();
                    String periodName = parameterData.stringValue("ChartPeriod");
                    if (periodName != null)
                    {
                        TimePeriod period = DateUtils.createPeriod(periodName);
                        parameterData.setValue("Start", period.getStart());
                        parameterData.setValue("End", period.getEnd());
                    }
                    parameterView.redisplay();
                }
                else if (e.getActionCommand().equals("perform"))
                {
                    // Perform the absences chart
                    ChartResult result = chart.execute(new DocumentBasedChartParameters(
                            chartDocument), true);

                    // An invalid result shows its own error message. A null result shows the
                    // validity log of the chart document instead, and any failure while building
                    // or showing that log is only written to the application log.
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
                    // One sample document is created from each report template of the chart, and
                    // the collection of them is passed to the report selection view as its data,
                    // next to the selection derived from the chart document.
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
                            // Errors raised while building or opening the report selection view
                            // are both logged and shown to the user.
                            application.log(ex);
                            application.show(ex);
                        }
                    }
                }
            }
        });

    }


    /**
     * Load restricted collection of employees
     * @param application Application instance
     */
    private void loadEmployeesCollection(final Application application)
    {
        Projectile projectile = (Projectile) application.getComponentOfType(ProjectileImpl.class);
        projectile.getProjectileDefault().getDocument();
        // Must stay equal to the name that perform sets as the Collection property of the
        // Employees field.
        String collectionName = "EmployeeTimeAccounts_" + application.getUserId();
        ValueList employees = null;
        CollectionManager collManager = application.getCollectionManager();
        // The list is built only when the collection manager has no collection of this name yet.
        // Later calls for the same user reuse the existing contents without refreshing them, so
        // employees activated or deactivated afterwards do not show up until that collection is
        // gone.
        if (!collManager.has(collectionName))
        {
            // Selects only active employees, sorted with DescriptiveSorting, then filters them
            // through getEmployeesRestrictedByRights with the same byte argument that the
            // listener's fallback query uses.
            Query q = Query.create("Employee");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setSorting(new DescriptiveSorting(application));
            q.add(Query.exp("Active", "=", new Value(true)));
            employees = Employee.getEmployeesRestrictedByRights(
                    application, (byte) 2, q);
            // The rights-filtered list is added to the collection fetched under the name that
            // has() just reported missing.
            collManager.getCollection(collectionName).add(employees, false);
        }
    }
}
