/*
 * Presents one employee's bookings for one day as timesheet entries, backed by one TimeTrackerBase
 * per added employee and keyed by the employee's DocumentLink. addEmployee creates each tracker
 * over the current start/end range, and setStart/setEnd push later range changes to every tracker
 * already present. getEntries reads a tracker day's periods and merges them into entries.
 * processEntry sends an entry to an insert, update, add or delete step that edits those periods in
 * memory, and save writes all trackers. An employee must be added before any read or processing
 * call for that employee, and the date used must be one of that tracker's days.
 */
package de.norvovex.modules.timesheet.model;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.modules.timesheet.TimesheetEntryFactory;
import de.norvovex.modules.timesheet.TimesheetModel;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete implementation of the model, using TimeTracker as the data source.
 * 
 */
public class TimesheetModelImpl
    implements
    TimesheetConstants,
    TimesheetEntryFactory,
    TimesheetModel,
    TimeTrackerConstants {

    /**
     * First day of the shown range, rounded at day granularity by setStart; null until set and
     * again after clear.
     */
    private DateTime start;

    /**
     * Last day of the shown range, rounded like start; null until set and again after clear.
     */
    private DateTime end;

    /**
     * One tracker per employee. Every lookup builds a fresh link with createDocumentLink, so it
     * finds a tracker only when that new link equals the stored key.
     */
    private Map<DocumentLink, TimeTrackerBase> timeTrackersByEmployee = new HashMap();

    /**
     * The employee documents passed to addEmployee. getEmployees returns this same set, not a
     * copy.
     */
    private Set<Document> employees = new HashSet<Document>();

    private Application application;

    /**
     * Passed to every TimeTrackerBase this model creates.
     */
    private static final boolean useAccessRights = true;

    private TimeTracker ttConfig;

    /**
     * Passed to every tracker created by addEmployee, which takes this value from the constructor.
     */
    private boolean ignoreTimeRestrictions;

    /**
     * Get a new model for timesheet entries, based on a given application.
     * 
     * @param application
     *            the incapsulating application.
     */
    public TimesheetModelImpl(Application application,
        TTConfigAdapter ttConfigAdapter) {
        // Reads the config from the adapter and keeps time restrictions enforced.
        this(application, ttConfigAdapter.getConfig(), false);
    }

    /**
     * Get a new model for timesheet entries, based on a given application.
     * 
     * @param application
     *            the incapsulating application.
     * @param ignoreTimeRestrictions
     *            if true, time restrictions are not enforced.
     */
    public TimesheetModelImpl(Application application,
        TTConfigAdapter ttConfigAdapter, boolean ignoreTimeRestrictions) {
        // Reads the config from the adapter once, so later changes to the adapter do not reach
        // this model.
        this(application, ttConfigAdapter.getConfig(), ignoreTimeRestrictions);
    }

    /**
     * Get a new model for timesheet entries, based on a given application.
     * 
     * @param application
     *            the incapsulating application.
     * @param ttConfig
     *            the time tracking config.
     */
    public TimesheetModelImpl(Application application, TimeTracker ttConfig) {
        // Keeps time restrictions enforced by passing false.
        this(application, ttConfig, false);
    }

    /**
     * Get a new model for timesheet entries, based on a given application.
     * 
     * @param application
     *            the incapsulating application.
     * @param ttConfig
     *            the time tracking config.
     * @param ignoreTimeRestrictions
     *            if true, time restrictions are not enforced.
     */
    public TimesheetModelImpl(Application application, TimeTracker ttConfig,
        boolean ignoreTimeRestrictions) {
        // The other constructors all end here. No tracker exists yet; trackers are created only in
        // addEmployee.
        this.application = application;
        this.ttConfig = ttConfig;
        this.ignoreTimeRestrictions = ignoreTimeRestrictions;
    }

    @Override
    public DateTime getStart() {
        return start;
    }

    @Override
    public void setStart(DateTime start) {

        /*
         * TODO: Internally, the timesheet uses 5 min granularity, therefore,
         * setting the start/end time is only possible in 5 min steps.
         */
        start.round(Calendar.DAY_OF_MONTH, true);

        // The comparison uses the rounded value, so two times on the same day count as equal and
        // leave the trackers alone. Trackers get the new start together with the current end, and
        // the field is set only after they have been updated.
        if ((this.start == null) || !start.equals(this.start)) {
            for (final TimeTrackerBase timeTracker : timeTrackersByEmployee.values()) {
                timeTracker.setTime(start, end, true);
            }
            this.start = start;
        }
    }

    @Override
    public DateTime getEnd() {
        return end;
    }

    @Override
    public void setEnd(DateTime end) {

        /*
         * TODO: Internally, the timesheet uses 5 min granularity, therefore,
         * setting the start/end time is only possible in 5 min steps.
         */
        end.round(Calendar.DAY_OF_MONTH, true);

        // Mirrors setStart, but passes the current start field together with the new end to each
        // tracker.
        if ((this.end == null) || !end.equals(this.end)) {
            for (final TimeTrackerBase timeTracker : timeTrackersByEmployee.values()) {
                timeTracker.setTime(this.start, end, true);
            }
            this.end = end;
        }
    }

    /**
     * Callers get the live set, so changing it changes the model's employee list without adding or
     * removing trackers.
     */
    @Override
    public Set<Document> getEmployees() {
        return employees;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.modules.timesheet.TimesheetModel#addEmployee(com.
     * cyteto.v20.document.Document)
     */
    @Override
    public void addEmployee(Document employee) {

        // Checks for a duplicate by scanning every key with equals. Adding an employee twice
        // returns here and keeps the first tracker, including any changes it already holds.
        DocumentLink employeeLink = employee.createDocumentLink();
        for (DocumentLink iEmployee : timeTrackersByEmployee.keySet()) {
            if (employeeLink.equals(iEmployee)) {
                return;
            }
        }

        // The Projectile component is looked up on each call and handed to the new tracker.
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // The tracker is created over the range that is current now. Later calls to
        // setStart/setEnd update it through the map.
        final TimeTrackerBase timeTracker =
            new TimeTrackerBase(application,
                                employee,
                                start,
                                end,
                                useAccessRights,
                                ttConfig,
                                projectile,
                                ignoreTimeRestrictions);

        // Both collections are filled together; clear empties both together.
        timeTrackersByEmployee.put(employeeLink, timeTracker);
        employees.add(employee);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.modules.timesheet.TimesheetModel#getEntries(com.infod
     * esire .v20.util.DateTime, com.cyteto.v20.document.Document)
     */
    @Override
    public List<TimesheetEntry> getEntries(DateTime day, Document employee) {
        // The employee must have been added, and the day must match one of the tracker's days, or
        // getDay throws.
        final TimeTrackerBase timeTracker = getTimeTracker(employee);

        final Day timeTrackerDay = getDay(timeTracker, day);

        // Entries are keyed by date, employee, name and start/end time. Periods that share a key
        // become one entry, and their hours are added together.
        final Map<Object, TimesheetEntry> entries = new HashMap();

        // findFirst uses the same filter arguments, so an index found there counts the same
        // periods as this loop.
        final int periodCount =
            timeTrackerDay.periodCount(0, true, true);

        for (int p = 0; p < periodCount; p++) {
            final DependentTimePeriod period =
                timeTrackerDay.getPeriod(p, 0, true, true);

            final TTType type = period.getType();

            Object key =
                TimesheetEntryImpl.createKey(day,
                                             employee,
                                             period.getName(),
                                             createTime(period.getStart()),
                                             createTime(period.getEnd()));

            // The entry is stored under entry.getKey(), so merging happens only when that equals
            // the key built by createKey just above.
            TimesheetEntry entry = entries.get(key);

            // Only the first period with a key supplies caption, note, assessable time, customer
            // and the other details. Later matches add only their hours. Example: two duration
            // periods for the same job with no times, 2.0 h and 1.5 h, become one 3.5 h entry.
            if (entry == null) {

                String caption = null;
                // Job captions come from the job document, and all other types use the presence
                // value list.
                if (type == TTType.JOB) {
                    caption = getJobCaption(period.getName());
                }
                else {
                    caption = getPresenceCaption(period.getName());
                }

                Time startTime = null;
                if (period.getStart() != null) {
                    startTime = new Time(period.getStart());
                }

                Time endTime = null;
                if (period.getEnd() != null) {
                    endTime = new Time(period.getEnd());
                }

                // Processing 5 makes a later processEntry call leave this entry unchanged, and its
                // status starts at 0.
                entry =
                    createEntry(employee,
                                day,
                                type,
                                period.getName(),
                                period.getHours(),
                                startTime,
                                endTime,
                                period.getAssessableTime().doubleValue(),
                                caption,
                                period.getNote(),
                                period.getCustomer(),
                                period.getOccupation(),
                                period.getLocation(),
                                period.getMode(),
                                (byte) 5,
                                (byte) 0);

                entries.put(entry.getKey(), entry);
            }
            else {
                entry.setDuration(entry.getDuration() + period.getHours());
            }
        }

        // The order of the result follows the HashMap, so it is not sorted by time or name.
        return new ArrayList(entries.values());
    }

    /**
     * Keeps a missing period boundary as null, so untimed periods get null times in their key.
     */
    private Time createTime(DateTime date) {
        return date == null ? null : new Time(date);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.modules.timesheet.TimesheetModel#processEntry(de.
     * projectile .modules.timesheet.TimesheetEntry)
     */
    @Override
    public byte processEntry(TimesheetEntry entry) {
        // Processing codes: 1 books a new entry, 2 replaces an existing duration, 3 adds to an
        // existing duration, 4 deletes, 5 does nothing. Any other value sets status 34. Example:
        // code 3 with an existing 2.0 h entry and a new 0.5 h books 2.5 h. The result is stored on
        // the entry and also returned.
        if (entry.getProcessing() == 1) {

            byte status = insertEntry(entry);

            entry.setStatus(status);
        }
        else if (entry.getProcessing() == 2) {

            byte status = updateEntry(entry);

            entry.setStatus(status);
        }
        else if (entry.getProcessing() == 3) {

            byte status = addEntry(entry);

            entry.setStatus(status);
        }
        else if (entry.getProcessing() == 4) {

            byte status = deleteEntry(entry);

            entry.setStatus(status);
        }
        else if (entry.getProcessing() == 5) {
            // Nothing to update, just return current status
        }
        else {
            entry.setStatus((byte) 34);
        }
        return entry.getStatus();
    }

    /**
     * Insert a new entry.
     * 
     * @param entry
     *            the entry to add.
     * @return the status of the processing operation.
     */
    private byte insertEntry(TimesheetEntry entry) {

        // Unlike update, add and delete, the future-date check here runs first, before any
        // duplicate check.
        final TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());

        // Check if booking date is in the future AND not allowed by configuration
        if (entry.getDate().compareTo(new DateTime()) > 0
            && !timeTracker.getConfig().getAllowFutureTracking()) {
            return 36;
        }

        if (entry.isDurationEntry()) {

            // A duration entry that equals one already shown for that day is refused with 32. Code
            // 2 or 3 must be used for it instead.
            final TimesheetEntry oldEntry = findEntry(entry);
            if (oldEntry != null) {
                return 32; // Duration bookings cannot be
                           // updated
            }

            // This Value, not the entry's own field, is what gets booked. The entry's field is
            // reset to 0.0, so anything the caller set there is ignored for duration bookings.
            Value assessableTime = new Value(Value.TYPE_DOUBLE);
            entry.setAssessableTime(0.0);

            // Check if the assessable time needs to be set
            if ((entry.getType() == TTType.JOB)
                && timeTracker.getAssessableTimeMode() != AssessableTimeMode.NONE) {
                // The job is read with access control turned off. If the lookup fails, the error
                // is logged, job stays null and the booking keeps the unset assessable value.
                Document job = null;
                final String key = entry.getJobOrPresence();

                DocumentLink jobLink =
                    new DocumentLink("Default",
                                     "Job",
                                     new Value(key));
                try {
                    jobLink.setAccessControl(false);
                    job = application.getDocument(jobLink);
                }
                catch (Exception ex) {
                    application.log(ex);
                }

                if (job != null) {

                    // EXTERNAL_JOB: flag assessable if the job is marked as
                    // external
                    if (timeTracker.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_JOB) {
                        // Example: a 3.0 h booking on a job flagged External books 3.0 h as
                        // assessable. An unflagged job keeps the unset value.
                        if (job.booleanValue("External")) {
                            assessableTime = new Value(entry.getDuration());
                        }

                    }
                    // EXTERNAL_PROJECT: flag assessable if the job's project is
                    // marked as
                    // external
                    else if (timeTracker.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_PROJECT) {
                        Document project = null;
                        try {
                            // An error while following the Project link is logged and treated like
                            // a missing project, which gives no assessable time.
                            project = job.followLink("Project", false);
                        }
                        catch (Exception ex) {
                            application.log(ex);
                        }
                        if ((project != null)
                            && (project.booleanValue("External"))) {
                            assessableTime = new Value(entry.getDuration());
                        }
                    }

                    // ALL: flag all jobs assessable
                    else if (timeTracker.getAssessableTimeMode() == AssessableTimeMode.ALL) {
                        assessableTime = new Value(entry.getDuration());
                    }
                }
            }

            // Duration bookings pass no time period and give the duration in two places. The
            // tracker's status code is returned unchanged.
            byte status =
                timeTracker
                    .addPeriod(
                               timeTracker.getDayIndex(entry.getDate()),
                               entry.getType(),
                               entry.getJobOrPresence(),
                               entry.getNote(),
                               entry.getInternalNote(),
                               assessableTime,
                               null,
                               null,
                               new Double(entry.getDuration()),
                               entry.getCustomer(),
                               entry.getOccupation(),
                               entry.getLocation(),
                               entry.getContract(),
                               entry.getCostUnit(),
                               entry.getTicket(),
                               entry.getMode(),
                               true,
                               new Double(entry.getDuration()),
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
            return status;
        }
        else {
            // Timed entries get no duplicate check. The period is built from the entry's date
            // combined with its start and end times, and the caller's assessable time is booked as
            // it is.
            final PureDate date = new PureDate(entry.getDate());
            final TimePeriod period =
                new TimePeriod(new DateTime(date, entry.getStartTime()),
                                new DateTime(date, entry.getEndTime()));

            // check for add log book entry
            byte status =
                timeTracker
                    .addPeriod(
                               timeTracker.getDayIndex(entry.getDate()),
                               entry.getType(),
                               entry.getJobOrPresence(),
                               entry.getNote(),
                               entry.getInternalNote(),
                               new Value(entry.getAssessableTime()),
                               null,
                               period,
                               null,
                               entry.getCustomer(),
                               entry.getOccupation(),
                               entry.getLocation(),
                               entry.getContract(),
                               entry.getCostUnit(),
                               entry.getTicket(),
                               entry.getMode(),
                               true,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               false);
            return status;
        }
    }

    /**
     * Update the duration in an exisiting entry.
     * 
     * @param entry
     *            the entry to update.
     * @return the status of the processing operation.
     */
    private byte updateEntry(TimesheetEntry entry) {

        // Only duration entries can be replaced; timed entries get 40.
        if (!entry.isDurationEntry()) {
            return 40;
        }

        // Needs an entry that equals one already shown for that day, otherwise 33.
        final TimesheetEntry oldEntry = findEntry(entry);
        if (oldEntry == null) {
            return 33;
        }

        // The future-date check comes after the entry checks, so an entry that is both unknown and
        // in the future gets 33, not 36.
        final TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());

        // Check if booking date is in the future AND not allowed by configuration
        if (entry.getDate().compareTo(new DateTime()) > 0
            && !timeTracker.getConfig().getAllowFutureTracking()) {
            return 36;
        }

        final Day timeTrackerDay = getDay(timeTracker, entry.getDate());

        // delete old log book entry
        int deleteIndex = findFirst(timeTrackerDay, entry);
        // Deletability is checked once, on the first match only. If that period cannot be deleted,
        // its nonzero code is returned and no period is removed or added.
        final byte deleteable =
            timeTracker.isDeleteAble(timeTrackerDay.getPeriod(deleteIndex,
                                                              true,
                                                              -2,
                                                              true,
                                                              true));
        if (deleteable != 0) {
            return deleteable;
        }
        // Removes by index and searches again after each removal, because removing a period shifts
        // the indices of the ones after it.
        while (deleteIndex != -1) {
            timeTrackerDay.remove(deleteIndex);
            deleteIndex = findFirst(timeTrackerDay, entry);
        }

        // Books the new duration in place of the removed periods instead of adding to them, and
        // uses the caller's assessable time without working it out from the assessable mode.
        byte status =
            timeTracker
                .addPeriod(
                           timeTracker.getDayIndex(entry.getDate()),
                           entry.getType(),
                           entry.getJobOrPresence(),
                           entry.getNote(),
                           entry.getInternalNote(),
                           new Value(entry.getAssessableTime()),
                           null,
                           null,
                           new Double(entry.getDuration()),
                           entry.getCustomer(),
                           entry.getOccupation(),
                           entry.getLocation(),
                           entry.getContract(),
                           entry.getCostUnit(),
                           entry.getTicket(),
                           entry.getMode(),
                           true,
                           new Double(entry.getDuration()),
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           false);
        return status;
    }

    /**
     * Add duration to an exisiting entry.
     * 
     * @param entry
     *            the entry to add.
     * @return the status of the processing operation.
     */
    private byte addEntry(TimesheetEntry entry) {
        // Only duration entries can be added to; timed entries get 40.
        if (!entry.isDurationEntry()) {
            return 40;
        }

        // oldEntry comes from getEntries, so its duration is already the sum of every period that
        // matched. All of them are removed below and booked again as a single sum.
        final TimesheetEntry oldEntry = findEntry(entry);
        if (oldEntry == null) {
            return 33;
        }

        final TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());

        // Check if booking date is in the future AND not allowed by configuration
        if (entry.getDate().compareTo(new DateTime()) > 0
            && !timeTracker.getConfig().getAllowFutureTracking()) {
            return 36;
        }

        final Day timeTrackerDay = getDay(timeTracker, entry.getDate());

        // delete old log book entry
        int deleteIndex = findFirst(timeTrackerDay, entry);

        // Each matching period is checked before it is removed. If a later period cannot be
        // deleted, the earlier ones are already gone from the day in memory when the code is
        // returned.
        while (deleteIndex != -1) {
            DependentTimePeriod period =
                timeTrackerDay
                    .getPeriod(deleteIndex, true, -2, true, true);

            final byte deleteable =
                timeTrackerDay.getBase().isDeleteAble(period);
            if (deleteable != 0) {
                return deleteable;
            }

            timeTrackerDay.remove(period, true);

            deleteIndex = findFirst(timeTrackerDay, entry);
        }

        // Example: old 2.0 h with 1.0 h assessable, plus new 0.5 h with 0.5 h assessable, is
        // booked as one 2.5 h period with 1.5 h assessable.
        byte status =
            timeTracker
                .addPeriod(
                           timeTracker.getDayIndex(entry.getDate()),
                           entry.getType(),
                           entry.getJobOrPresence(),
                           entry.getNote(),
                           entry.getInternalNote(),
                           new Value(oldEntry.getAssessableTime()
                               + entry.getAssessableTime()),
                           null,
                           null,
                           new Double(oldEntry.getDuration()
                               + entry.getDuration()),
                           entry.getCustomer(),
                           entry.getOccupation(),
                           entry.getLocation(),
                           entry.getContract(),
                           entry.getCostUnit(),
                           entry.getTicket(),
                           entry.getMode(),
                           true,
                           new Double(oldEntry.getDuration()
                               + entry.getDuration()),
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           null,
                           false);
        return status;
    }

    /**
     * Delete an existing entry.
     * 
     * @param entry
     *            the entry to delete.
     * @return the status of the processing operation.
     */
    private byte deleteEntry(TimesheetEntry entry) {
        // Delete works for timed and duration entries alike, but the entry must equal one already
        // shown for that day, otherwise 33.
        final TimesheetEntry oldEntry = findEntry(entry);
        if (oldEntry == null) {
            return 33;
        }

        final TimeTrackerBase timeTracker = getTimeTracker(entry.getEmployee());

        // Check if booking date is in the future AND not allowed by configuration
        if (entry.getDate().compareTo(new DateTime()) > 0
            && !timeTracker.getConfig().getAllowFutureTracking()) {
            return 36;
        }

        final Day timeTrackerDay = getDay(timeTracker, entry.getDate());

        // delete old log book entry
        int deleteIndex = findFirst(timeTrackerDay, entry);
        // Removes every matching period. If one cannot be deleted, the code is returned and the
        // periods removed before it stay removed in memory.
        while (deleteIndex != -1) {
            DependentTimePeriod period =
                timeTrackerDay
                    .getPeriod(deleteIndex, true, -2, true, true);

            final byte deleteable =
                timeTrackerDay.getBase().isDeleteAble(period);
            if (deleteable != 0) {
                return deleteable;
            }

            timeTrackerDay.remove(period, true);

            deleteIndex = findFirst(timeTrackerDay, entry);
        }

        // Success. The removal reaches storage only when save is called.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.modules.timesheet.TimesheetModel#save()
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
        // Trackers are saved one after another. An exception stops the loop, and trackers after
        // the failing one are not saved.
        for (final TimeTrackerBase timeTracker : timeTrackersByEmployee.values()) {
            timeTracker.save(false);
        }
    }

    private TimeTrackerBase getTimeTracker(Document employee) {
        // Returns null for an employee never passed to addEmployee. Every caller here uses the
        // result without a null check, so the employee must be added first.
        return timeTrackersByEmployee.get(employee.createDocumentLink());
    }

    /**
     * Scans the tracker's days for one whose date equals the given date.
     */
    private static Day getDay(TimeTrackerBase timeTracker, DateTime date) {
        for (int i = 0; i < timeTracker.getDayCount(); i++) {
            final Day day = timeTracker.getDay(i);

            if (day.getDate().equals(date)) {
                return day;
            }
        }
        // Reached when no day matches, for example a date outside start..end.
        throw new RuntimeException("Invalid date '" + date
            + "' is out of range.");
    }

    /**
     * Finds the first period with the entry's name, using the same period filter as getEntries.
     * Returns -1 when there is none.
     */
    private int findFirst(Day timeTrackerDay, TimesheetEntry entry) {

        final int periodCount =
            timeTrackerDay.periodCount(0, true, true);

        for (int p = 0; p < periodCount; p++) {
            final DependentTimePeriod period =
                timeTrackerDay.getPeriod(p, 0, true, true);

            if (period.getName().equals(entry.getJobOrPresence())) {

                Time periodStartTime = null;
                if (period.getStart() != null) {
                    periodStartTime = period.getStart().getTimeOnly();
                }

                Time periodEndTime = null;
                if (period.getEnd() != null) {
                    periodEndTime = period.getEnd().getTimeOnly();
                }

                // A period without a start or end is a duration booking and is matched by its
                // note. A period with both times is matched by its start and end time of day.
                if ((periodStartTime == null) || (periodEndTime == null)) {
                    final String note = period.getNote();
                    // A null note on the period matches only when the entry's note is null too.
                    if ((note == null) ? (entry.getNote() == null)
                        : note.equals(entry.getNote())) {
                        return p;
                    }
                }
                else {
                    if (periodStartTime.equals(entry.getStartTime())
                        && periodEndTime.equals(entry.getEndTime())) {
                        return p;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Resolves the job's caption with access control turned off. Any failure falls back to the raw
     * key, so a caption is always returned.
     */
    private String getJobCaption(String key) {
        try {
            final DocumentLink link =
                new DocumentLink("Default",
                                 "Job",
                                 Value.create(key));
            link.setAccessControl(false);
            return application.getCaption(link);
        }
        catch (Exception ex) {
            return key;
        }
    }

    /**
     * The caption comes from the presence value list for the given key.
     */
    private String getPresenceCaption(String key) {
        return application.getCaption("Value.Presence", key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.norvovex.modules.timesheet.TimesheetEntryFactory#createEntry
     */
    @Override
    public TimesheetEntry createEntry(Document employee, DateTime date,
        TTType type,
        String key, double duration, Time startTime, Time endTime,
        double assessableTime, String caption, String note,
        DocumentLink customer, DocumentLink occupation, String location,
        byte mode, byte processing, byte status) {
        // Returns null only when date and start time are both null and the key is null or blank.
        // Every other combination gives a new entry.
        if ((date == null) && (startTime == null)
            && ((key == null) || key.trim().equals(""))) {
            return null;
        }

        final TimesheetEntryImpl entry =
            new TimesheetEntryImpl(new PureDate(date),
                                   duration,
                                   startTime,
                                   endTime,
                                   employee,
                                   type,
                                   key);

        // Every value passed in is copied onto the entry, including processing and status, which
        // the caller chooses.
        entry.setAssessableTime(assessableTime);
        entry.setCaption(caption);
        entry.setNote(note);
        entry.setCustomer(customer);
        entry.setOccupation(occupation);
        entry.setLocation(location);
        entry.setMode(mode);
        entry.setProcessing(processing);
        entry.setStatus(status);

        return entry;
    }

    /**
     * Needs start and end to be set. Each employee's days are walked from start to end inclusive,
     * and every day must match one of that tracker's days.
     */
    public String debug() throws Exception {
        StringBuffer result = new StringBuffer();
        for (final Document employee : getEmployees()) {

            result.append("Employee " + employee + ":\n");
            result.append("Messages: " + getTimeTracker(employee).getMessages()
                + "\n");
            // Steps through a copy, so adding days here never changes the start field.
            DateTime d = new DateTime(getStart());
            while (d.compareTo(getEnd()) <= 0) {

                final List<TimesheetEntry> entries = getEntries(d, employee);
                result.append(d + ": " + entries + "\n");

                d.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return result.toString();
    }

    /* (non-Javadoc)
     * @see de.norvovex.modules.timesheet.TimesheetModel#findEntry(de.norvovex.modules.timesheet.TimesheetEntry)
     */
    @Override
    public TimesheetEntry findEntry(TimesheetEntry entry) {
        // Rebuilds the day's entries and compares with equals. It returns the stored, merged entry
        // rather than the argument, so the result carries the summed duration.
        final List<TimesheetEntry> entries =
            getEntries(entry.getDate(), entry.getEmployee());
        final int index = entries.indexOf(entry);
        return index == -1 ? null : entries.get(index);
    }

    @Override
    public void clear() {
        // Drops every tracker without calling save, so changes made since the last save are not
        // written. With start null again, the next setStart always updates the trackers.
        employees.clear();
        timeTrackersByEmployee.clear();
        start = null;
        end = null;
    }

}
