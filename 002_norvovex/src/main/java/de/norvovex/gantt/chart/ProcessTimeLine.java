/*
 * Paints the background of a Gantt chart line that belongs to a kernel process, using the holidays
 * and absences of the employees assigned to the process's jobs. getBgColor asks each job in turn,
 * and the instance getJobColor turns the static classification (Holiday, HalfHoliday, Absence,
 * PartialAbsence or null) into a color, hiding absence colors when showAbsences is off. The static
 * classifier stores results in the shared GanttCache per employee and date, and day modes per
 * calendar and date, so repeated lookups while drawing are not recomputed. Further static helpers
 * derive an absence color from value-based formats on the WorkingTime template and a localized
 * caption for the kind of absence.
 */
package de.norvovex.gantt.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.gantt.Gantt;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Paint;

/**
 * Same as TimeLine plus keeps a reference back to a kernel process
 */
public class ProcessTimeLine extends TimeLines.Line {
    /**
     * Process whose jobs, and through them employees, decide the background color of a date.
     */
    private de.norvovex.pmkernel.Process process;
    /**
     * Shared lookup store for colors, day modes and absence lists, handed to the static
     * getJobColor on every call.
     */
    private GanttCache cache;
    /**
     * Needed by the calendar's day-mode lookup inside the static classifier.
     */
    protected Projectile projectile;
    /**
     * Whether to show absence information
     */
    private boolean showAbsences = true;


    /**
     * The line geometry, colors and click target go to TimeLines.Line; process, cache and
     * projectile are kept for the later color lookups.
     */
    public ProcessTimeLine (
        Projectile projectile,
        GanttCache cache,
        de.norvovex.pmkernel.Process process,
        String key,
        int line,
        DateTime start,
        DateTime end,
        Color color,
        int style,
        Paint paint,
        DateTime displayStart,
        DateTime displayEnd,
        Object clickableEntry
    ) {
        super (
            key,
            line,
            start,
            end,
            color,
            style,
            paint,
            clickableEntry
        );

        this.cache = cache;
        this.process = process;
        this.projectile = projectile;
    }


    /**
     * Determine the background color to a given date;
     * takes holiday and absence information into account.
     *
     * @param date
     * @return The color; null if color of parent timeline shall be used
     */
    public Color getBgColor (
        DateTime date
    ) {
        // Jobs are checked in list order and the first non-null color wins; e.g. if job 1's
        // employee works that day and job 2's is on holiday, the holiday color is returned.
        for (Job job : process.getJobs ()) {
            Color color = getJobColor (
                projectile,
                job,
                date
            );

            if (color != null) {
                return color;
            }
        }

        // Reached when the process has no jobs or no job yields a color, including absences hidden
        // by showAbsences.
        return null;
    }


    public Color getJobColor(
        Projectile projectile,
        Job job,
        DateTime date
    ) {
        // Uses this line's cache, so classifications computed here are shared with other lines
        // using the same cache.
        Gantt.ColorType colorType = getJobColor (
            projectile,
            job,
            date,
            cache
        );

        // A null classification is an ordinary working day, so the parent timeline color applies.
        if (colorType == null) {
            return null;
        }

        else if (colorType == Gantt.ColorType.Holiday) {
            return Gantt.HOLIDAY_COLOR;
        }

        else if (colorType == Gantt.ColorType.HalfHoliday) {
            return Gantt.HALF_HOLIDAY_COLOR;
        }

        else if (colorType == Gantt.ColorType.Absence) {
            // Returning null while absences are hidden lets getBgColor move on to the next job
            // instead of stopping here.
            if (showAbsences) {
                return Gantt.ABSENCE_COLOR;
            }
            else {
                return null;
            }
        }

        else {
            // The static classifier only leaves PartialAbsence for this branch; it is hidden
            // together with full absences.
            if (showAbsences) {
                return Gantt.PARTIAL_ABSENCE_COLOR;
            }
            else {
                return null;
            }
        }
    }


    /**
     * @return the showAbsences
     */
    public boolean getShowAbsences () {
        return showAbsences;
    }


    /**
     * @param showAbsences the showAbsences to set
     */
    public void setShowAbsences (boolean showAbsences) {
        this.showAbsences = showAbsences;
    }


    /**
     * Classifies a date for the job's employee: full or half holiday from the calendar first,
     * otherwise full or partial absence from the employee's absence list, otherwise null.
     */
    public static Gantt.ColorType getJobColor(
        Projectile projectile,
        Job job,
        DateTime date,
        GanttCache cache
    ) {
        // Stays null on an ordinary day; that null is cached as well.
        Gantt.ColorType color = null;

        Employee employee = job.getEmployee ();
        GanttCache.EmployeeDateKey cacheKey = new GanttCache.EmployeeDateKey (employee, date);

        // hasColor rather than a null check on getColor, so a stored null for an ordinary day
        // still counts as already computed.
        if (cache.hasColor (cacheKey)) {
            color = cache.getColor (cacheKey);
        }

        else {
            // Day modes are cached per calendar, so employees sharing a calendar share one lookup
            // per date.
            Calendar calendar = employee.getCalendar ();
            GanttCache.CalendarDateKey calKey = new GanttCache.CalendarDateKey (calendar, date);
            DayMode dayMode = cache.getDayMode (calKey);

            // A null from the cache means the day mode was not yet looked up for this calendar and
            // date.
            if (dayMode == null) {
                dayMode = calendar.getDayMode (projectile, date.getTime ());
                cache.putDayMode (calKey, dayMode);
            }

            // Holidays take precedence: the absence list is only consulted on days that are
            // neither full nor half holidays.
            if (dayMode == DayMode.FULL_HOLIDAY) {
                color = Gantt.ColorType.Holiday;
            }
            else if (dayMode == DayMode.HALF_HOLIDAY) {
                color = Gantt.ColorType.HalfHoliday;
            }
            else {
                DateList absences = cache.getAbsences (employee);
                // The absence list is keyed by the date's time value and holds WorkingTime
                // entries.
                WorkingTime wt = (WorkingTime)absences.get (date.getTime ());

                if (wt != null) {
                    WorkingTimeMode mode = wt.getMode ();

                    // Only FULL_DAY counts as a full absence; any other mode, such as HALF_DAY,
                    // becomes PartialAbsence.
                    if (mode == WorkingTimeMode.FULL_DAY) {
                        color = Gantt.ColorType.Absence;
                    }
                    else {
                        color = Gantt.ColorType.PartialAbsence;
                    }
                }
            }
            // Stored for every computed outcome, null included.
            cache.setColor (cacheKey, color);
        }


        return color;
    }


    /**
     * Looks up the employee's absence on the date and, if one exists, lets the template-based
     * overload choose its color; calendar holidays are not consulted here.
     */
    public static Color getValueBasedAbsenceColor(
        Job job,
        DateTime date,
        Projectile projectile,
        GanttCache cache
    ) {
        // determine kind of absence
        Employee employee = job.getEmployee ();

        // check absences
        DateList absences = cache.getAbsences (employee);
        WorkingTime wt = (WorkingTime)absences.get (date.getTime ());

        // if found, get color from external absence definition
        if (wt != null) {
            return getValueBasedAbsenceColor (wt, projectile);
        }

        // With no absence entry for the date the default absence color is still returned.
        return Gantt.ABSENCE_COLOR;
    }


    /**
     * Try to evaluate value-based coloring; falls back to the default absence colors.
     */
    public static Color getValueBasedAbsenceColor(
        WorkingTime workingTime,
        Projectile projectile
    ) {
        // Formats come from the application's ValueFormatContainer component, applied to the
        // "Default"/"WorkingTime" template.
        Application application = projectile.getApplication ();
        ValueFormatContainer vfc = application.getComponentOfType (ValueFormatContainer.class);
        DocumentTemplate wt = application.getTemplate ("Default", "WorkingTime");

        // if template provides a value-based color definition
        if (wt.getProperty ("ProjectPlanningColor") != null) {
            // get value format
            ValueBasedFormats formats = vfc.getVisualFormat (application, wt, "Presence");
            // The presence name of the working time is the value the formats are evaluated
            // against.
            String presenceType = workingTime.getPresence ();

            // if half day absence, get half day working time variant
            if (workingTime.getMode () == WorkingTimeMode.HALF_DAY) {
                try {
                    // Half-day absences are formatted under the name of their half-day type; if
                    // that mapping throws, for example on an unknown presence name, the generic
                    // partial absence color is used.
                    presenceType = WorkingTimeType.getHalfType (
                        WorkingTimeType.forName (presenceType)
                    ). getName ();
                }
                catch (Exception e) {
                    return Gantt.PARTIAL_ABSENCE_COLOR;
                }
            }

            // evaluate value-based format
            ValueBasedFormat format = formats.evaluate (
                new Value (
                    presenceType
                ),
                application.getApplicationValues ()
            );

            // if there is a value-based color defined return it
            if (format != null) {
                // A matching format supplies the color; when none matches or the template lacks
                // ProjectPlanningColor, the default absence color follows.
                return format.getBackgroundColor ();
            }
        }

        // else return default color
        return Gantt.ABSENCE_COLOR;
    }


    /**
     * Gives the caption of the employee's absence on the date, following the same half-day mapping
     * as the color lookup but keeping the original presence name if the mapping fails.
     */
    public static LocalizedString getAbsenceType(
        Job job,
        DateTime date,
        Projectile projectile,
        GanttCache cache
    ) {
        // determine kind of absence
        Employee employee = job.getEmployee ();

        // check absences
        DateList absences = cache.getAbsences (employee);
        WorkingTime wt = (WorkingTime)absences.get (date.getTime ());

        // if found, return appropriate LocalizedString; half day working time
        // gets its caption from WorkingTimeType where appropriate
        if (wt != null) {
            String presence = wt.getPresence ();

            if (wt.getMode () == WorkingTimeMode.HALF_DAY) {
                try {
                    presence = WorkingTimeType.getHalfType (
                        WorkingTimeType.forName (presence)
                    ). getName ();
                }

                catch (Exception e) {
                    // keep the original presence
                }
            }

            // The caption is the presence name localized under the "Value.Presence" key.
            return new LocalizedString ("Value.Presence", presence);
        }

        // Generic absence caption when no absence entry is recorded for the date.
        return Gantt.ABSENCE_CAPTION;
    }
}
