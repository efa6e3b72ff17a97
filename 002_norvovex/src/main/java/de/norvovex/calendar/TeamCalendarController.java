/*
 * Handles the team calendar screen's events: actionPerformed hands each event to an
 * ActionListenerHelper built on this controller. Most handlers copy the form into the model's
 * TeamCalendarConfig with storeParameters (which also writes the user preferences), reload the
 * model and then redraw the calendar view. Period navigation goes through changeQuickPeriod and
 * findQuickPeriod, which keep the form's QuickPeriod and Year fields in step with the configured
 * range. The controller also opens new or existing time entries and registers itself as a callback
 * on their views, so an insert, update or delete there reloads the calendar.
 */
package de.norvovex.calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.chart.calendar.CalendarEntry;
import com.cyteto.v20.chart.calendar.CalendarListener;
import com.cyteto.v20.chart.calendar.impl.StandardCalendarController;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.QuickPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCallback;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.ReportTeamCalendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TeamCalendarController extends StandardCalendarController 
        implements ViewCallback, CalendarListener, ExtendedActionListener {
    
    private TeamCalendarModel model;
    private Projectile projectile;
    /**
     * Built with this controller so the helper can reach the handler methods.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
    private TeamCalendarView calendarView;
    
    
    /**
     *Konstruktor
     */
    public TeamCalendarController(Projectile projectile, TeamCalendarModel model,
            TeamCalendarView calendarView) {
        
        // The application must be a ServletApplication; any other type makes this cast throw
        // ClassCastException.
        super((ServletApplication)projectile.getApplication());
        this.projectile = projectile;
        this.model = model;
        this.calendarView = calendarView;
    }
    
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        
        actionHelper.actionPerformed(actionEvent);
    }
    
    
    /**
     * Stores the form and reloads without the range-size check that refresh(ActionEvent, View)
     * applies.
     */
    public void refreshYes(ActionEvent actionEvent, View view) {
        
        storeParameters(view);
        refresh();
    }
    
    
    public void refreshNo(ActionEvent actionEvent, View view) {
        
        // Abgelehnt: nichts zu tun
    }

    
    /**
     * The size check compares only calendar years. For example, a range running from January of
     * one year to December four years later covers almost five years, gives 4 and passes. An end
     * year five greater than the start year gives 5, so the previous dates are restored and a
     * yes/no dialog is shown instead of reloading.
     */
    public void refresh(ActionEvent actionEvent, View view) {
        
        TeamCalendarConfig config = model.getConfig();
        // These are captured before storeParameters overwrites them, so a range that is too large
        // can be undone.
        DateTime startBefore = config.getStart();
        DateTime endBefore = config.getEnd();
        
        storeParameters(view);

        DateTime start = config.getStart();
        DateTime end = config.getEnd();
        
        int years = 0;
        // Missing form dates fall back to the range derived from the stored period.
        if (start == null || end == null) {
            model.getConfig().calculateStartEnd();
            start = config.getStart();
            end = config.getEnd();
        }
        
        if (start != null && end != null) {
            years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        }
        
        if (years > 4) {
            // Only start and end are rolled back; the period, employees and other values that
            // storeParameters wrote stay in effect.
            config.setStart(startBefore);
            config.setEnd(endBefore);
            String message = new LocalizedString("System",
                    "A very large calendar may lead to memory problems. " +
                    "Do you really want to show a calendar view for $0 years?",
                    years + "").toString(application);
            view.showDialog(new ViewDialog(
                (byte) 4,
                message,
                "actionEvent:Refresh",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions(application)));
        }
        else {
            findQuickPeriod(view);
            refresh();
        }
    }
    
    
    public void showSelection(ActionEvent actionEvent, View view) {
        
        // SelectorTable is assumed to exist; ColumnTable is optional and is toggled only when
        // present.
        ViewComponent table = view.get("SelectorTable");
        table.setVisible(!table.getVisible());
        ViewComponent table2 = view.get("ColumnTable");
        if(table2!=null) {
            table2.setVisible(!table2.getVisible());
        }
        view.redisplay();
    }
    
    
    public void refresh() {
        
        // The model is reloaded before anything is redrawn, so the views show the new data.
        model.reload();
        calendarView.redisplayCalendar();
        calendarView.redisplay();
    }
    
    
    public void repeatingEntries(ActionEvent actionEvent, View view) throws Exception {
        
        application.show(new RepeatingEntries(projectile, this));
    }

    
    /**
     * Uses the dates already in the config and does not call storeParameters, so unsaved form
     * edits are not printed. Inputdata gets only the current user's link.
     */
    public void print(ActionEvent actionEvent, View view) throws Exception {
        
        //--- Parameter empfangen
        Document document = view.getDocument();
        Application application = document.getApplication();
        Document parameters = application.createDocument("EmployeeChart");
        parameters.setValue("ChartAction", "dummy");
        TeamCalendarConfig config = model.getConfig();
        DateTime start = config.getStart();
        DateTime end = config.getEnd();
        if (start == null || end == null) {
            model.getConfig().calculateStartEnd();
            start = config.getStart();
            end = config.getEnd();
        }
        parameters.collectionValue("Inputdata").add(new Value(
                projectile.getUser().createDocumentLink()));
        parameters.setValue("Display", config.getDisplay());
        parameters.setValue("Start", start);
        parameters.setValue("End", end);
        
        ReportTeamCalendar chart = new ReportTeamCalendar(application);
        chart.doChart(new DocumentBasedChartParameters(parameters),
                application.getCurrentView());
    }
    
     
  
    
    public void callBack(ViewCallbackType type, View source) {
        
        //--- bei Insert, Update oder Delete refreshen
        if (type == ViewCallbackType.AFTER_INSERT || 
            type == ViewCallbackType.AFTER_UPDATE || 
            type == ViewCallbackType.AFTER_DELETE) {

            // Every callback type, not only these three, reaches the close check below.
            refresh();
        }
        //--- Wenn nicht geloescht wurde ( dann ist Fenster nicht mehr offen )
        if (type != ViewCallbackType.AFTER_DELETE) {
  		  // Time entry views stay open; a view for any other document type is closed after an
  		  // insert or update.
  		  boolean close = !source.getDocument().getType().equals("TimeEntry");
    	  if (close) {
            application.close(source);
          }
        }        
    }
 
    
    public void documentOpened(DocumentLink documentLink) {
          
        // Assumes the view that was just opened is the current one; only delete and update are
        // watched there.
        View view = application.getCurrentView();
        view.addCallback(ViewCallbackType.AFTER_DELETE, this);
        view.addCallback(ViewCallbackType.AFTER_UPDATE, this);
    }
    
    
    public void onChange_ViewMode(ActionEvent actionEvent, View view)
            throws Exception {
        
        String viewModeName = view.getDocument().stringValue("ViewMode");
        if (viewModeName != null) {
            // Only the presentation changes, so there is no storeParameters and no reload. An
            // unknown name throws ClassNotFoundException to the caller.
            CalendarViewMode viewMode = CalendarViewMode.forName(viewModeName);
            model.getConfig().setViewMode(viewMode);
            calendarView.redisplayCalendar();
            calendarView.redisplay();
        }
    }
    
    
    public void onChange_HourMode(ActionEvent actionEvent, View view)
    throws Exception {
        
        String hourModeName = view.getDocument().stringValue("HourMode");
        if (hourModeName != null) {
            model.getConfig().setHourMode(hourModeName);
            calendarView.redisplayCalendar();
            calendarView.redisplay();
        }
    }
    
    
    public void onChange_Period(ActionEvent actionEvent, View view) throws Exception {
        
        // The order matters here. The form is stored first, then calculateStartEnd replaces the
        // form's Start and End with the range derived from the new period. After that the
        // quick-period fields are matched and the data is reloaded.
        storeParameters(view);
        model.getConfig().calculateStartEnd();
        findQuickPeriod(view);
        model.reload();
        calendarView.redisplayCalendar();
        calendarView.redisplay();
    }
    

    public void findQuickPeriod(View view) {
        
        Document document = view.getDocument();
        TeamCalendarConfig config = model.getConfig();
        // The config's start must not be null; refresh and onChange_Period make sure of this
        // before calling.
        TimePeriod currentPeriod =
             new TimePeriod(config.getStart(), config.getEnd());
        DateTime yearFound = new DateTime(config.getStart());
        // yearFound is passed in and read afterwards to fill Year. The QuickPeriod field is set to
        // an empty string when no quick period matches the range.
        QuickPeriod quickPeriod = DateUtils.findQuickPeriod(
            currentPeriod, yearFound);
        document.setValue("QuickPeriod",
            new Value(quickPeriod != null ? quickPeriod.getName() : ""));
        document.setValue("Year", yearFound.get(Calendar.YEAR));
    }
    
    
    public void onChange_QuickPeriod(ActionEvent actionEvent, View view) 
        throws Exception {
        
        changeQuickPeriod(view, 0);
    }
    
 
    public void onChange_Employee(ActionEvent actionEvent, View view) throws Exception {
        
        // Stores the whole form, not only the employee, before reloading.
        storeParameters(view);
        model.reload();
        calendarView.redisplayCalendar();
        calendarView.redisplay();
    }
    
    
    private void storeParameters(View view) {
        
        TeamCalendarConfig config = model.getConfig();
        Document document = view.getDocument();
        String periodName = document.stringValue("Period");
        if(periodName != null) {
            try {
                NamedPeriod period = NamedPeriod.forName(periodName);
                config.setPeriod(period);
            }
            catch(ClassNotFoundException ex) {}
        }
        ValueList employees = document.collectionValue("Employees");
        config.setEmployees(employees);
        
        ValueList units = document.collectionValue("Units");
        config.setUnits(units);
        
        ValueList entryTypes = document.collectionValue("EntryTypes");
        config.setEntryTypes(entryTypes);
        
        // Without a value on the form, the previously stored project states are kept rather than
        // cleared.
        if (document.hasValue("RelevantProjectStates")) {
            ValueList relevantProjectStates =
                document.collectionValue("RelevantProjectStates");
            config.setRelevantProjectStates(relevantProjectStates);
        }
        
        Value employee = document.getValue("Employee");
        // The Employee value itself must not be null, because isNull is called on it; an empty
        // value clears only the field, not the stored preference.
        config.setEmployee(employee.isNull() ? null :
                employee.documentLinkValue());
        
        //--- Checkbox fuer eingeladene
        config.setAddInvited(document.booleanValue("AddInvited"));
        config.setShowScheduledHoliday(document.booleanValue("ShowScheduledHoliday"));
        //--- diverse DateTimes
        config.setStart(document.dateValue("Start"));
        // The form's dates override whatever calculateStartEnd derived earlier.
        config.setEnd(document.dateValue("End"));

        //--- Darstellungsform
        config.setDisplay(document.stringValue("Display"));

    }

    
    /**
     * The column index selects the employee through the model's column key. The entry starts at
     * the clicked date and ends 30 minutes later if that date has a time of day; for example 10:00
     * ends at 10:30. A date exactly at midnight keeps the same end, which gives a day entry.
     */
    public void createNew(int columnIndex, DateTime date) {
        
        DocumentLink link = new DocumentLink(
                "Default", "Employee", new Value(model.getColumnKey(columnIndex)));
        Document newEntry = application.createDocument("TimeEntry");
        newEntry.setValue("Date",
                new Value(date));
        DateTime end = new DateTime(date);
        if (end.getTimeOnly().getMilliSinceMidnight() > 0) {
            end.add(Calendar.MINUTE,30);
        }
        newEntry.setValue("DateEnd", new Value(end));
        // Empties whatever the new document's Users started with, so afterwards it holds at most
        // the clicked employee.
        newEntry.collectionValue("Users").clear();
        
        //--- Automatisches setzen des Inviters in das Feld User
        // und der Inviter Field Default Wert.
        if(TeamCalendarConfig.addAutomaticlyInviterToUsers(application)){
            newEntry.collectionValue("Users").add(
                    new Value(link));
        }
        if(newEntry.hasValue("Inviter")){
            newEntry.setValue("Inviter", link);
        }
        try {
            application.show(newEntry);
            // Callbacks are added only after show, on the view that show made current; if show
            // fails, no callbacks are added and the error is displayed instead.
            application.getCurrentView().addCallback(
                    ViewCallbackType.AFTER_INSERT, this);
            application.getCurrentView().addCallback(
                    ViewCallbackType.AFTER_DELETE, this);
        } catch (ApplicationException ex) {
            application.show(ex);
        }
    }

    
    public void prevQuickPeriod(ActionEvent actionEvent, View view) throws Exception {
        
        changeQuickPeriod(view, -1);
    }
    
    
    public void nextQuickPeriod(ActionEvent actionEvent, View view) 
        throws Exception {
        
        changeQuickPeriod(view, +1);
    }
    
    
    /**
     * Reads the quick period (YEAR when the field is empty) and the year from the form, then lets
     * DateUtils.scroll move it by scrollAmount, which is 0 to re-apply the current choice and -1
     * or +1 to step back or forward. The year is read back from yearScroll because scrolling can
     * cross a year boundary. Only start and end change; the stored period stays as it was. An
     * unknown name is logged, and nothing changes.
     */
    private void changeQuickPeriod(View view, int scrollAmount) {
        
        Document document = view.getDocument();
        String quickPeriodName = document.stringValue("QuickPeriod");
        try {
            int year = Value.toInt(document.stringValue("Year"));
            QuickPeriod quickPeriod = QuickPeriod.YEAR;
            if (quickPeriodName != null) {
                quickPeriod = QuickPeriod.forName(quickPeriodName);
            }
            DateTime yearScroll = new DateTime(year, 0, 1);
            quickPeriod = DateUtils.scroll(quickPeriod, yearScroll, scrollAmount);
            year = yearScroll.get(Calendar.YEAR);
            TimePeriod period = DateUtils.createPeriod(quickPeriod, year);
            model.getConfig().setStart(period.getStart());
            model.getConfig().setEnd(period.getEnd());
            model.reload();
            calendarView.redisplayCalendar();
            calendarView.redisplay();
            // The scrolled values are written back to the form so the next step starts from them.
            document.setValue("QuickPeriod", quickPeriod.getName());
            document.setValue("Year", NumberUtils.formatInt(year));
        }
        catch(ClassNotFoundException ex) {
            application.log(ex);
        }
    }
    
    public void open(CalendarEntry entry){
        
        entry.open(application);
        // Registers for delete and update on the view that the entry opened, so changes there
        // refresh the calendar.
        application.getCurrentView().addCallback(
                ViewCallbackType.AFTER_DELETE, this);
        application.getCurrentView().addCallback(
                ViewCallbackType.AFTER_UPDATE, this);
        
    }
}
