/*
 * Offers actions for a date picked in the mini calendar: opening the appointments calendar for a
 * month, creating a TimeEntry, Task or Action, and starting the time tracker for a day or week.
 * selectDate stores the date, rebuilds the layout from CalendarTriggeredActions.rav, removes
 * entries the user's modules and rights do not allow, and shows the view. actionPerformed then
 * closes the view and acts on that stored date. The view is its own action listener, and a select:
 * command also goes through selectDate.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.cgi.MiniCalendarActions;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.intro.access.ClassicIntroAcl;
import de.norvovex.modules.appointments.Appointments;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Set;

/**
 * Show some actions for a date selected in the mini calendar
 */
public class CalendarTriggeredActions extends BasicView implements
   ExtendedActionListener, ApplicationComponent, MiniCalendarActions
{

    /**
     * Date of the last selectDate call, shared by every action command; the commands other than
     * select: assume it is set.
     */
    private DateTime date;

    public CalendarTriggeredActions(Application app)
    {
        super(app);
        // A missing or unreadable layout file is only logged, leaving the view without its
        // components.
        try
        {
            RapidView rapidView =
                new RapidView(app, this, "CalendarTriggeredActions.rav");
            rapidView.install(this);
            redisplay();
        }
        catch (IOException ex)
        {
            app.log(ex);
        }

        setActionListener(this);
    }

    /**
     * Handles the actions offered for the selected date
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception
    {

        String actionCommand = actionEvent.getActionCommand();
        // The text after select: is parsed as a date and rounded to the day before selectDate
        // rebuilds and shows the view.
        if (actionCommand.startsWith("select:"))
        {

            actionCommand = StringUtils.after(actionCommand, "select:");
            DateTime date = new DateTime(actionCommand, false);
            date.round(Calendar.DATE, true);

            selectDate(date);

        }
        else if (actionCommand.equals("Calendar"))
        {
            // Opens appointments from the selected date to one day before the same day next month;
            // for example, day 10 gives day 9 of the following month.
            application.close(this);
            DateTime start = new DateTime(date);
            DateTime end = new DateTime(start);
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DATE, -1);
            Projectile ui =
                application
                    .getComponentOfType(Projectile.class);
            Appointments.start(application, ui, start, end);
        }
        else if (actionCommand.equals("CalendarEntry"))
        {
            application.close(this);
            Document action = application.create("TimeEntry");
            action.setValue("Date", date);
            application.show(action);
        }
        else if (actionCommand.equals("NewTicket"))
        {
            application.close(this);
            Document task = application.create("Task");
            application.show(task);
        }
        else if (actionCommand.equals("Action"))
        {
            application.close(this);
            Document action = application.create("Action");
            action.setValue("Date",date);
            application.show(action);
        }
        else if (actionCommand.equals("TTDay"))
        {
            application.close(this);
            startTT(date, date);
        }
        else if (actionCommand.equals("TTWeek"))
        {
            application.close(this);
            DateTime start = new DateTime(date);
            // The week span starts at day-of-week 2, which is Monday in java.util.Calendar, and
            // ends six days later.
            start.set(Calendar.DAY_OF_WEEK, 2);
            DateTime end = new DateTime(start);
            end.add(Calendar.DAY_OF_WEEK, 6);
            startTT(start, end);
        }
    }

    /**
     * Select a date in mini-calendar (eg. by clicking on it)
     * 
     * @param date
     *           Date which was clicked
     */
    public void selectDate(DateTime date)
    {
        this.date = date;

        try
        {
            RapidView rapidView =
                new RapidView(application, this, "CalendarTriggeredActions.rav");
            // Clearing and reinstalling the layout restores every entry, including those removed
            // for an earlier date, before the checks below remove some again.
            clear();
            rapidView.install(this);
            redisplay();
        }
        catch (IOException ex)
        {
            application.log(ex);
        }

        Set creatableDocuments =
            application.getUser().getCreatableDocuments(
                application.getAccessManager());

        // Without the Appointments module both calendar entries are removed. With it, TimeEntry
        // needs the user to be allowed to create TimeEntry documents and Calendar needs the
        // Appointments tool entry to be enabled.
        if (application.getModule("Appointments") == null)
        {
            remove("Calendar");
            remove("TimeEntry");
        }
        else
        {
            if (!creatableDocuments.contains("TimeEntry"))
            {
                remove("TimeEntry");
            }
            if (!application.getAcl().enabledOrNull(
                new ToolEntryKey("Appointments"), true))
            {
                remove("Calendar");
            }
        }

        if (!creatableDocuments.contains("Action"))
        {
            remove("Action");
        }

        if (!application.hasTemplate("Task"))
        {
            remove("Ticket");
        }

        // Both time tracker entries depend on the SHOW_TIME_TRACKER right.
        if (!application.getAcl().enabledOrNull(
            ClassicIntroAcl.SHOW_TIME_TRACKER, true))
        {
            remove("TTDay");
            remove("TTWeek");
        }

        ((LabelComponent) get("Date")).setCaption(date.getDateString());

        redisplay();
        application.show(this);
    }

    /**
     * Opens a time tracker for the Projectile component's user over copies of start and end; any
     * failure is shown to the user instead of being thrown.
     */
    private void startTT(DateTime start, DateTime end)
    {
        try
        {
            Projectile ui =
                application
                    .getComponentOfType(Projectile.class);
            Document user = ui.getUser();
            TimeTrackerBase tt =
                new TimeTrackerBase(application, user, new DateTime(start),
                    new DateTime(end), true,
                        application.getComponentOfType(
                            TTConfigAdapter.class), ui);
            TimeTrackerView view =
                new TimeTrackerView(tt,
                    ui.occupationChartInTimeTracker());
            application.show(view);
        }
        catch (Exception ex)
        {
            application.show(ex);
        }
    }
}
