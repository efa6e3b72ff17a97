/*
 * Builds the input form that controls a team calendar: date bounds, view, hour and period modes, a
 * quick period with a year, employee, unit and entry-type pickers, project states, report columns
 * and a display mode, each filled from the TeamCalendarConfig. Changing a control fires a named
 * action event that goes to the controller set in prepare. prepare creates the form document and
 * must run before redisplayCalendar, which only copies the configured start and end into it. The
 * calendar itself is drawn by a renderer registered under "Chart" that shares the model, config
 * and controller with this view.
 */
package de.norvovex.calendar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.chart.calendar.impl.VelocityCalendarRenderer;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NumberUtils;

import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Displays all controls necessary to navigate through a team
 * calendar.
 *
 */
public class TeamCalendarView
extends BasicView
{

    private static final String RAV_FILE = "TeamCalendarView.rav";

    private TeamCalendarModel model;

    private TeamCalendarConfig config;

    private Projectile projectile;


    /**
     * Constructs a team calendar view.
     *
     * @param model Model to be used. Must not be null.
     * @param config Configuration settings
     */
    public TeamCalendarView(Projectile projectile,
                            TeamCalendarModel model,
                            TeamCalendarConfig config)
    {
        super(projectile.getApplication());

        this.model = model;
        this.config = config;
        this.projectile = projectile;

        // GUI4 support is switched off for this view.
        setSupportGui4(false);
    }



    /**
     * Configures all calendar navigation controls.
     *
     * @param controller Controller to be used. Must not be null.
     */
    public void prepare(TeamCalendarController controller)
    {
        // Creates the form document; every addValue and setProperty below depends on it.
        getDocument(true);
        setActionListener(controller);

        document.addValue("Start", new Value(Value.TYPE_DATE));
        document.setProperty("Start", "ViewDetails", -2);
        document.addValue("End", new Value(Value.TYPE_DATE));
        document.setProperty("End", "ViewDetails", -2);

       Set<String> ravDefinitions = new HashSet<>();
        // If the AppointmentChartEntryTypes collection contains "Job", the layout gets
        // SHOW_RELEVANT_PROJECT_STATES, and further down the project state picker is set up;
        // otherwise it is hidden.
        ValueList acet = BSM.getCollection(application, "AppointmentChartEntryTypes");
        if(acet != null && acet.contains(new Value("Job")))
        {
            ravDefinitions.add("SHOW_RELEVANT_PROJECT_STATES");
        }
        try
        {
            // The layout file is loaded with those definitions. If reading fails, the error is
            // logged and the form values are still added.
            RapidView rapidView = new RapidView(application, this, RAV_FILE, ravDefinitions);
            rapidView.install(this);
            redisplay();
        }
        catch (IOException ex)
        {
            application.log(ex);
        }

        document.addValue("ViewMode", new Value(config.getViewMode().getName()));
        // OnChange and OnConfirm fire the same action event for each control.
        document.setProperty("ViewMode", "OnChange", "actionEvent:OnChange_ViewMode");
        document.setProperty("ViewMode", "OnConfirm", "actionEvent:OnChange_ViewMode");

        document.addValue("HourMode", new Value(config.getHourMode()));
        document.setProperty("HourMode", "OnChange", "actionEvent:OnChange_HourMode");
        document.setProperty("HourMode", "OnConfirm", "actionEvent:OnChange_HourMode");

        document.addValue("Period", new Value(config.getPeriod().getName()));
        document.setProperty("Period", "OnChange", "actionEvent:OnChange_Period");
        document.setProperty("Period", "OnConfirm", "actionEvent:OnChange_Period");

        document.addValue("QuickPeriod", new Value(Value.TYPE_STRING));
        document.setProperty("QuickPeriod", "OnChange", "actionEvent:OnChange_QuickPeriod");
        document.setProperty("QuickPeriod", "OnConfirm", "actionEvent:OnChange_QuickPeriod");

        // Defaults to the current year in the application's local time, stored as a formatted
        // string.
        document.addValue("Year", new Value(NumberUtils.formatInt(application.getLocalTime().today().get(Calendar.YEAR))));
        // A year change fires the quick period event too, so both controls go through the same
        // handler.
        document.setProperty("Year", "OnChange", "actionEvent:OnChange_QuickPeriod");
        document.setProperty("Year", "OnConfirm", "actionEvent:OnChange_QuickPeriod");

        DocumentLink employee = config.getEmployee();
        // Without a configured employee, the current user is shown.
        if (employee == null)
            employee = new DocumentLink(projectile.getUser());

        // The pickers list only active employees when the default setting asks for that; otherwise
        // they list all.
        String employeeQuery = projectile.getDefault().getOnlyActiveEmployees() ? "Employees" : "AllEmployees";

        document.addValue("Employee", new Value(employee));
        document.setProperty("Employee", "Query", employeeQuery);
        document.setProperty("Employee", "AllowedDocumentType", "Employee");
        document.setProperty("Employee", "ShowNew", false);
        document.setProperty("Employee", "ShowRemove", false);
        document.setProperty("Employee", "ShowGoto", false);
        document.setProperty("Employee", "ShowPaste", false);
        document.setProperty("Employee", "ShowFind", false);
        document.setProperty("Employee", "OnChange", "actionEvent:OnChange_Employee");
        document.setProperty("Employee", "OnConfirm", "actionEvent:OnChange_Employee");

        document.addValue("Employees", new Value(config.getEmployees()));
        document.setProperty("Employees", "ShowListTag", true);
        document.setProperty("Employees", "Query", employeeQuery);
        document.setProperty("Employees", "AllowedDocumentType", "Employee");
        document.setProperty("Employees", "ShowNew", false);
        document.setProperty("Employees", "ShowQuicksearch", false);

        document.addValue("Units", new Value(config.getUnits()));
        document.setProperty("Units", "ShowListTag", true);
        document.setProperty("Units", "Query", "Units");
        document.setProperty("Units", "AllowedDocumentType", "Unit");
        document.setProperty("Units", "ShowNew", false);
        document.setProperty("Units", "ShowQuicksearch", false);

        document.addValue("EntryTypes", new Value(config.getEntryTypes()));
        document.setProperty("EntryTypes", "Collection", "AppointmentChartEntryTypes");
        document.setProperty("EntryTypes", "DefaultExpanded", true);
        document.setProperty("EntryTypes", "ShowCut", false);
        document.setProperty("EntryTypes", "ShowReport", false);
        document.setProperty("EntryTypes", "ShowQuicksearch", false);
        document.setProperty("EntryTypes", "ShowNew", false);

        document.addValue("RelevantProjectStates", new Value(config.getRelevantProjectStates()));
        if(acet != null && acet.contains(new Value("Job")))
        {
            document.setProperty("RelevantProjectStates", "Collection", "Activity");
            document.setProperty("RelevantProjectStates", "DefaultExpanded", true);
            document.setProperty("RelevantProjectStates", "CaptionsCategory", "Value.Activity");
            document.setProperty("RelevantProjectStates", "ShowCut", false);
            document.setProperty("RelevantProjectStates", "ShowReport", false);
            document.setProperty("RelevantProjectStates", "ShowQuicksearch", false);
            document.setProperty("RelevantProjectStates", "ShowNew", false);
        }
        else
        {
            document.setProperty("RelevantProjectStates", "Visible", false);
        }

        document.addValue("AddInvited", new Value(config.getAddInvited()));
        document.addValue("ShowScheduledHoliday", new Value(config.getShowScheduledHoliday()));

        // Five report column date values are filled from config indexes 0 to 4, so the config must
        // supply at least five columns.
        DateTime[] columns = config.getReportColumns();
        document.addValue("Column1", new Value((byte) 6));
        document.setValue("Column1", new Value(columns[0]));
        document.setProperty("Column1", "ViewDetails", new Value("-3"));
        document.addValue("Column2", new Value((byte) 6));
        document.setValue("Column2", new Value(columns[1]));
        document.setProperty("Column2", "ViewDetails", new Value("-3"));
        document.addValue("Column3", new Value((byte) 6));
        document.setValue("Column3", new Value(columns[2]));
        document.setProperty("Column3", "ViewDetails", new Value("-3"));
        document.addValue("Column4", new Value((byte) 6));
        document.setValue("Column4", new Value(columns[3]));
        document.setProperty("Column4", "ViewDetails", new Value("-3"));
        document.addValue("Column5", new Value((byte) 6));
        document.setValue("Column5", new Value(columns[4]));
        document.setProperty("Column5", "ViewDetails", new Value("-3"));

        document.addValue("Display", new Value(config.getDisplay()));
        document.setProperty("Display", "Collection", new Value("Chart_DisplayMode"));

        TemplateManager templateManager = application.getComponentOfType(TemplateManager.class);
        VelocityCalendarRenderer renderer
            = new VelocityCalendarRenderer(templateManager,
                                           (ServletApplication)application,
                                           model,
                                           config,
                                           controller,
                                           this);

        addRenderable("Chart", new Geometry(1, 1, 0, 0),  "DataTable", null, renderer);

        // The controller picks a matching quick period before the dates are shown.
        controller.findQuickPeriod(this);

        redisplayCalendar();
    }


    /**
     * Copies the configured start and end into the form; call it after prepare, once the config
     * dates have changed.
     */
    public void redisplayCalendar()
    {
        document.setValue("Start", config.getStart());
        document.setValue("End", config.getEnd());
    }

}
