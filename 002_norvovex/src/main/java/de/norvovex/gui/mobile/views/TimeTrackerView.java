/*
 * Serves a mobile page with two modes: a times view that shows a user's tracked periods day by day
 * as editable rows, and a job view that groups the user's bookable jobs and offers a close action.
 * fetchContext first applies at most one pending action, then recomputes the date range, builds
 * the toolbar and fills contextMap for the chosen template. The data for each day comes from
 * ttService, which keeps one Backend, that day's periods in times and the shared jobs collection;
 * save and delete rebuild it and read again. Row ids join the day's start millis and the period's
 * index, and storeValues normalizes submitted values before each row is saved.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;
import de.norvovex.project.Job;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.services.timetracker.Backend;
import de.norvovex.services.timetracker.BackendImpl;
import de.norvovex.services.timetracker.JobBean;
import de.norvovex.services.timetracker.TimePeriodGet;
import de.norvovex.services.timetracker.TimePeriodSet;
import de.norvovex.tracking_2.ReturnCode;
import de.norvovex.tracking_2.TTType;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

public class TimeTrackerView extends MView {

  /**
   * First day of the shown range, set by setTimes; ttService may reuse its backend only for a call
   * with this exact day.
   */
  private DateTime start = new DateTime();

  /**
   * Last day shown; trackingFetch pulls it back when a day can't be loaded.
   */
  private DateTime end = new DateTime();

  /**
   * Chooses between the times view and the job view; only toggleViewMode flips it.
   */
  private boolean isJobView = false;

  /**
   * Number of blank rows appended under each day for new entries.
   */
  private int newRows = 2;

  /**
   * Backend for a single day, set up for the date passed to ttService; null forces the next call
   * to rebuild it.
   */
  private Backend ttService;

  /**
   * Periods of the day ttService last loaded; their positions are the indexes used in row ids and
   * in update and delete calls.
   */
  private TimePeriodGet[] times;

  /**
   * Job documents offered for booking, loaded once and kept until something sets this to null.
   */
  private CollectionDocument jobs;

  /**
   * Select options for the job column, built lazily and reset at the start of each fetchContext.
   */
  private Map<String, String> jobOptions = null;

  private DurationFormat durationFormat = new DurationFormat();

  public TimeTrackerView(MServletApplication application) {
    super(application);
  }

  @Override
  protected void init() {
    setCaption(new LocalizedString("Intro", "TimeTracker").toString(application));
    setName("timetracker");
  }

  @Override
  protected boolean fetchContext() {
    // Cleared so the options are rebuilt from jobs, which an action below may reset.
    jobOptions = null;
    // At most one of the three actions runs per request, checked in this order.
    if(has("ttmode")) {
      toggleViewMode();
    } else if(has("closejob")) {
      jobsHandleClose();
    } else if(has("delete")) {
      trackingDelete(get("delete"));
    }
    if(!isPageReload()) {
      setTimes();
    }
    // Built after a possible ttmode toggle, since the toolbar depends on isJobView.
    contextMap.put("tbar", dummyTbar());
    if(isJobView) {
      setTemplate("timetracker_ap");
      jobsFetch();
    } else {
      setTemplate("timetracker");
      trackingFetch();
    }
    return true;
  }

  /**
   * Uses start as the day, or the current local time when start is null.
   */
  private boolean ttService() {
    return ttService((DateTime) J.onNull(start, application.getLocalTime().now()));
  }

  private boolean ttService(DateTime date) {
    return ttService(date, false);
  }

  /**
   * Makes sure a backend, jobs and times exist for date and reports whether both lists are loaded.
   * A backend is rebuilt on refresh, for any day other than start, or when none exists; a rebuild
   * always discards times but discards jobs only on a refresh for start with no backend. If the
   * config forbids future tracking and date lies after now, the backend stays null, times stays
   * null and the result is false.
   */
  @SuppressWarnings("unchecked")
  private boolean ttService(DateTime date, boolean refresh) {
    boolean isStartDay = date.equals(start);
    if(refresh || !isStartDay || ttService == null) {
      if(refresh && isStartDay && ttService == null) {
        jobs = null;
      }
      times = null;
      ttService = new BackendImpl();
      // The backend is initialized for the user and this date, so the times read below are that
      // day's periods.
      ttService.initUser(application, null, new WsDate(date));
      TimeTracker config = ((BackendImpl) ttService).getTimeTracker(application).getConfig();
      if(!config.getAllowFutureTracking() && date.compare(application.getLocalTime().now()) > 0) {
        ttService = null;
      }
    }
    if(ttService != null) {
      // jobs is filled once and survives later backend rebuilds; a job whose document can't be
      // loaded is logged and left out.
      if(jobs == null) {
        jobs = new CollectionDocument(application);
        for(JobBean jobBean : ttService.getJobs(application).getJobs()) {
          // the presences listed beside the jobs are no job documents
          if(((BackendImpl) ttService).getTimeTracker(application).getType(jobBean.getId()) == TTType.PRESENCE) {
            continue;
          }
          try {
            DocumentLink link = new DocumentLink("Default", "Job", new Value(
                jobBean.getId()));
            Document job = application.getDocument(link);
            if(job != null) {
              jobs.addDocument(job);
            }
          } catch(BsmException e) {
            application.logError("Cannot load job for jobBean (" + jobBean.getId() + "):\n" + e);
          }
        }
      }
      if(times == null) {
        times = ttService.getTimes(application).getTimes();
      }
    }
    // False whenever no backend could be set up, because times then stays null.
    return jobs != null && times != null;
  }

  /**
   * Writes one submitted row back; fieldId is "<day millis>-<index>", where an index inside times
   * names an existing period and any higher index a blank new row. A blank job drops the row's
   * pending values and writes nothing. Otherwise the day is reloaded, times are completed by
   * trackingCalculateTimes, and a write happens only for a new row, a changed time or a changed
   * job: the same job updates in place, another job deletes the period and adds a new one. The
   * note is sent along but doesn't count as a change by itself.
   */
  private void trackingSave(String fieldId, Map<String, Map<String, Object>> entry) {
    String[] field = fieldId.split("-");
    String job = getValue(fieldId + ".job");
    if(J.isEmpty(job)) {
      removeValues(field[0]);
      return;
    }
    // Reloads that day's backend and periods so that index refers to the current list.
    ttService(new DateTime(new Long(field[0])), true);
    int index = new Integer(field[1]);
    TimePeriodGet original = index < times.length ? times[index] : null;
    // the job's key, the last part of its link (parts separated by "|" or "/")
    String jobId = job.replaceFirst("^.*[|/](.*)$", "$1");
    String note = getValue(fieldId + ".note");
    String fromValue = J.onEmpty(getValue(fieldId + ".from"), null);
    String toValue = J.onEmpty(getValue(fieldId + ".to"), null);
    String timeValue = J.onEmpty(getValue(fieldId + ".time"), null);
    // From here on, times is this local result map and hides the field.
    Map<String, WsTime> times = trackingCalculateTimes(original, fromValue, toValue, timeValue);
    boolean isNew = original == null;
    boolean sameJob = !isNew && J.equal(jobId, original.getJobId());
    if(isNew || times.containsKey("changed") || !sameJob) {
      TimePeriodSet set = new TimePeriodSet(jobId, times.get("from"), times.get("to"));
      set.setNoteA(note);
      if(!isNew) {
        if(sameJob) {
          ttService.update(application, index, set);
        } else {
          ttService.delete(application, index);
        }
      }
      if(isNew || !sameJob) {
        ttService.add(application, set);
      }
      // Reloads the start day so the next render shows what was stored.
      ttService(start, true);
      removeValues(field[0]);
    }
  }

  /**
   * Parses the from, to and duration inputs through Duration into hour-and-minute times and
   * derives whichever one is missing from the other two. A new row always counts as changed; for
   * an existing period, a value counts as changed only when it differs from the stored start, end
   * or duration. The result holds "from", "to" and "time", any of which may be null, plus a
   * "changed" key only when something changed.
   */
  @SuppressWarnings("unchecked")
  private Map<String, WsTime> trackingCalculateTimes(TimePeriodGet original, String fromValue,
      String toValue, String timeValue) {
    Map<String, WsTime> result = new HashMap<String, WsTime>();
    boolean isNew = original == null;
    boolean changed = isNew;
    boolean fromChanged = false;
    boolean toChanged = false;
    boolean timeChanged = false;
    double from = new Duration(24.0, fromValue).getHours();
    double to = new Duration(24.0, toValue).getHours();
    double time = new Duration(24.0, timeValue).getHours();
    // Fractional hours become an hour and rounded minutes, e.g. 7.75 gives 7:45; a null input
    // stays null.
    WsTime fromTime = fromValue != null ? new WsTime((int) from, (int) Value.round(
        (from - (int) from) * 60, 0), 0) : null;
    WsTime toTime = toValue != null ? new WsTime((int) to, (int) Value.round(
        (to - (int) to) * 60, 0), 0) : null;
    WsTime timeTime = timeValue != null ? new WsTime((int) time, (int) Value.round(
        (time - (int) time) * 60, 0), 0) : null;
    if(!changed) {
      WsTime start = original.getStartTime();
      WsTime end = original.getEndTime();
      // A reference check; the field checks are skipped only when both pairs are the same objects,
      // such as both null.
      if(start != fromTime || end != toTime) {
        if(!trackingTimeEqual(start, fromTime)) {
          fromChanged = true;
        }
        if(!trackingTimeEqual(end, toTime)) {
          toChanged = true;
        }
        // A duration of zero or less is never compared, so it can't mark a change.
        if(time > 0 && !MathUtils.equal(time, original.getDuration(), 0.0001)) {
          timeChanged = true;
        }
        changed = fromChanged || toChanged || timeChanged;
      }
    }
    if(changed) {
      boolean fetchFrom = false;
      boolean calcFrom = false;
      boolean calcTo = false;
      boolean calcTime = false;
      // Only a duration given: the start is taken from the day's earlier periods, and the end then
      // follows from it.
      fetchFrom = fromValue == null && toValue == null && timeValue != null
          && (isNew || timeChanged);
      // From and to given without a duration: the duration is derived.
      calcTime = fromValue != null && toValue != null && timeValue == null
          && (!timeChanged || toChanged);
      // Only an end and a duration given: the start is derived.
      calcFrom = fromValue == null && toValue != null && timeValue != null && !calcTime;
      // Without brackets this reads as (from and duration given without an end) or (duration
      // changed while the end didn't), so a changed duration moves the end, not the start.
      calcTo = (fromValue != null && toValue == null && timeValue != null) || timeChanged
          && !toChanged;
      if(fetchFrom) {
        // If every period lacks an end, the loop stops at index 0 and takes that period's end,
        // which may be null.
        if(times.length > 0) {
          // start at the end of the last period that has an end time
          for(int i = times.length - 1; (fromTime = times[i].getEndTime()) == null && i > 0; --i) {
            ;
          }
        } else {
          // With no periods yet, the day starts at the user's work start.
          fromTime = getWorkStart();
        }
        calcTo = true;
      }
      if(calcFrom) {
        // Subtracts hours and minutes separately, e.g. 17:45 minus 2:15 gives 15:30; minutes are
        // not carried here.
        fromTime = new WsTime(toTime.getHour() - timeTime.getHour(), toTime.getMinute()
            - timeTime.getMinute(), 0);
      }
      if(calcTo) {
        // Adds hours and minutes separately, e.g. 9:15 plus 1:30 gives 10:45.
        toTime = new WsTime(fromTime.getHour() + timeTime.getHour(), fromTime.getMinute()
            + timeTime.getMinute(), 0);
      }
      if(calcTime) {
        // e.g. 9:15 to 17:45 gives 8:30.
        timeTime = new WsTime(toTime.getHour() - fromTime.getHour(), toTime.getMinute()
            - fromTime.getMinute(), 0);
      }
    }
    result.put("from", fromTime);
    result.put("to", toTime);
    result.put("time", timeTime);
    if(changed) {
      // trackingSave reads only whether this key is present, not its value.
      result.put("changed", new WsTime());
    }
    return result;
  }

  /**
   * Defaults to 8:00, replaced by the user's WorkStart when that field exists and holds a value.
   */
  private WsTime getWorkStart() {
    WsTime start = new WsTime(8, 0, 0);
    Document employee = application.getUserDocument();
    if(employee.has("WorkStart")) {
      Value workStart = employee.get("WorkStart");
      if(workStart != null && !workStart.isNull()) {
        start = new WsTime(workStart.timeValue());
      }
    }
    return start;
  }

  /**
   * Compares hour and minute only; two nulls count as equal, a single null does not.
   */
  private boolean trackingTimeEqual(WsTime a, WsTime b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    return a.getHour() == b.getHour() && a.getMinute() == b.getMinute();
  }

  /**
   * Deletes the period named by a "<day millis>-<index>" row id; an index past the loaded periods
   * does nothing, and values and the day's data are refreshed only when the backend reports OK.
   */
  private void trackingDelete(String fieldId) {
    String[] field = fieldId.split("-");
    int index = new Integer(field[1]);
    DateTime date = new DateTime(new Long(field[0]));
    ttService(date);
    if(index < times.length && ttService.delete(application, index).getReturnCode() == ReturnCode.OK) {
      removeValues(field[0]);
      ttService(date, true);
    }
  }

  private void setTimes() {
    setTimes(true);
  }

  /**
   * Reads start and end, defaulting to today's date string, applies a one-day step when go is set,
   * and stores both back. A moved start drops the backend and a moved end drops only times, so the
   * next ttService call reloads no more than needed. If the start day can't be loaded and isn't
   * today, the method runs again without the step.
   */
  private void setTimes(boolean go) {
    String now = application.getLocalTime().now().getDateString();
    String startValue = get("start", true, now);
    String endValue = get("end", true, now);
    start = new Value(startValue).dateTimeValue();
    end = new Value(endValue).dateTimeValue();
    if(go && has("start.backward")) {
      // Stepping shows a single day: end becomes a copy of the new start.
      start.add(Calendar.DATE, -1);
      end = new DateTime(start);
    }
    if(go && has("start.forward")) {
      start.add(Calendar.DATE, 1);
      end = new DateTime(start);
    }
    startValue = (String) J.onNull(start.getDateString(), "");
    endValue = (String) J.onNull(end.getDateString(), "");
    if(!startValue.equals(getValue("start"))) {
      ttService = null;
    } else if(!endValue.equals(getValue("end"))) {
      times = null;
    }
    setValue("start", startValue);
    setValue("end", endValue);
    if(!ttService() && !startValue.equals(now)) {
      setTimes(false);
    }
  }

  /**
   * Builds the days map for the template: for each day, a caption of date and weekday maps to that
   * day's period rows, then newRows blank rows, then a "sum" row. Days are walked in order from
   * start to end; loading stops at the first day ttService refuses, and end is pulled back to the
   * day before it. E.g. a day with 3 periods gets rows day-0 to day-2, blank rows day-3 and day-4,
   * then sum.
   */
  private void trackingFetch() {
    Map<String, Map<String, Map<String, Map<String, Object>>>> days =
        new LinkedHashMap<String, Map<String, Map<String, Map<String, Object>>>>();
    Iterator<Date> iter = DateUtils.iterator(start.getTime(), end.getTime());
    while(iter.hasNext()) {
      DateTime current = new DateTime(iter.next());
      // a row's id starts with its day's start, which save and delete read back as the day
      long day = current.getTimeMillis();
      // Loads this day into times; for any day other than start this rebuilds the backend.
      if(!ttService(current)) {
        current.add(Calendar.DATE, -1);
        end = current;
        setValue("end", end.getDateString());
        break;
      }
      String dayCaption =
          current.getDateString()
              + ", "
              + new LocalizedString("Value.Weekday", current.get(Calendar.DAY_OF_WEEK) + "")
                  .toString(application);
      Map<String, Map<String, Map<String, Object>>> entries = trackingLoadTimes(day);
      days.put(dayCaption, entries);
      // New row ids continue after the loaded ones, so their index is at least times.length and
      // trackingSave treats them as new.
      int offset = entries.size();
      for(int i = 0; i < newRows; i++) {
        String id = day + "-" + (i + offset);
        entries.put(id, trackingCreateData(id));
      }
      Map<String, Map<String, Object>> sumRow = trackingCreateData(null);
      // Summed before "sum" is added, so the sum row doesn't count itself.
      trackingAddTimeToSum(sumRow, entries);
      entries.put("sum", sumRow);
    }
    contextMap.put("columns", trackingGetColumnConfig());
    contextMap.put("days", days);
  }

  /**
   * Each row id ends in the period's position in times, the index that update and delete use.
   */
  private Map<String, Map<String, Map<String, Object>>> trackingLoadTimes(long day) {
    Map<String, Map<String, Map<String, Object>>> entries =
        new LinkedHashMap<String, Map<String, Map<String, Object>>>();
    for(int i = 0; i < times.length; i++) {
      String name = day + "-" + i;
      Map<String, Map<String, Object>> data = trackingFetchPeriodData(name, times[i]);
      if(data != null) {
        entries.put(name, data);
      }
    }
    return entries;
  }

  /**
   * Stores the period's from, to, duration, note and job as form values under name and returns its
   * row descriptor. The duration is to minus from, or the stored duration when either end is
   * missing. A job found among the select options stays editable and shows its link; any other id,
   * such as a presence, shows as localized read-only text.
   */
  private Map<String, Map<String, Object>> trackingFetchPeriodData(String name,
      TimePeriodSet timePeriod) {
    DocumentLink link = new DocumentLink("Default", "Job", new Value(
        timePeriod.getJobId()));
    WsTime from = timePeriod.getStartTime();
    WsTime to = timePeriod.getEndTime();
    WsTime time = trackingCalculateTime(from, to);
    if(time == null && timePeriod instanceof TimePeriodGet) {
      Double duration = ((TimePeriodGet) timePeriod).getDuration();
      if(duration != null) {
        double tmp = duration;
        // e.g. a stored 2.5 hours becomes 2:30.
        time = new WsTime((int) tmp, (int) Value.round((tmp - (int) tmp) * 60, 0), 0);
      }
    }
    boolean editJob = trackingGetJobOptions().containsKey(link.toString());
    if(from != null) {
      trackingAddDuration(name + ".from", from);
    }
    if(to != null) {
      trackingAddDuration(name + ".to", to);
    }
    if(time != null) {
      trackingAddDuration(name + ".time", time);
    }
    addValue(name + ".note", timePeriod.getNoteA());
    addValue(name + ".job", editJob ? link.toString() : new LocalizedString("Value.Presence",
        timePeriod.getJobId()).toString(application));
    return trackingCreateData(name, false, editJob);
  }

  /**
   * Null unless both ends are given; hours and minutes are subtracted separately.
   */
  private WsTime trackingCalculateTime(WsTime start, WsTime end) {
    WsTime time = null;
    if(start != null && end != null) {
      time = new WsTime(end.getHour() - start.getHour(), end.getMinute() - start.getMinute(), 0);
    }
    return time;
  }

  private void trackingAddDuration(String name, double duration) {
    String value = durationFormat.format(application, new Value(duration));
    addValue(name, value);
  }

  /**
   * Converts to hours before formatting, e.g. 1:30 becomes 1.5.
   */
  private void trackingAddDuration(String name, WsTime duration) {
    trackingAddDuration(name, duration.getHour() + duration.getMinute() / 60.0);
  }

  /**
   * Blank row with no delete button and an editable job select; a null name leaves every cell
   * unnamed, as the sum row needs.
   */
  private Map<String, Map<String, Object>> trackingCreateData(String name) {
    return trackingCreateData(name, true, true);
  }

  /**
   * Builds one row as a map from column key to cell descriptor (name, type, param and so on), with
   * keys matching trackingGetColumnConfig. Cells get names only when id is non-empty, and the
   * delete button only for an existing named row.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Map<String, Object>> trackingCreateData(String id, boolean newRow,
      boolean editJob) {
    Map<String, Map<String, Object>> data = new HashMap<String, Map<String, Object>>();
    boolean name = !J.isEmpty(id);
    Map<String, Object> deleteItem = new HashMap<String, Object>();
    if(name && !newRow) {
      deleteItem.put("name", "delete");
      deleteItem.put("type", "image");
      deleteItem.put("value", id);
      deleteItem.put("param", "images/delete_document_i1_16.gif");
    }
    // A row without a delete button still gets an empty cell, so every row has the same columns.
    data.put("delete", deleteItem);
    Map<String, Object> fromItem = new HashMap<String, Object>();
    if(name) {
      fromItem.put("name", id + ".from");
    }
    fromItem.put("type", "time");
    data.put("from", fromItem);
    Map<String, Object> toItem = new HashMap<String, Object>();
    if(name) {
      toItem.put("name", id + ".to");
    }
    toItem.put("type", "time");
    data.put("to", toItem);
    Map<String, Object> timeItem = new HashMap<String, Object>();
    if(name) {
      timeItem.put("name", id + ".time");
    }
    timeItem.put("type", "time");
    data.put("time", timeItem);
    Map<String, Object> timeUnitItem = new HashMap<String, Object>();
    timeUnitItem.put("type", "text");
    timeUnitItem.put("value", "h");
    data.put("timeUnit", timeUnitItem);
    Map<String, Object> jobItem = new HashMap<String, Object>();
    if(name) {
      jobItem.put("name", id + ".job");
    }
    if(editJob) {
      // Registers the job options under the tag name that the select's param refers to.
      application.getTags().setOptions("job", trackingGetJobOptions());
      jobItem.put("type", "select");
      jobItem.put("param", "job");
    } else {
      jobItem.put("type", "text");
      jobItem.put("disabled", "1");
    }
    data.put("job", jobItem);
    Map<String, Object> noteItem = new HashMap<String, Object>();
    if(name) {
      noteItem.put("name", id + ".note");
    }
    noteItem.put("type", "text");
    data.put("note", noteItem);
    return data;
  }

  /**
   * Adds up the stored ".time" values of all rows, counting only values split into exactly hours
   * and minutes by ":", e.g. 1:30 and 2:15 give 3.75, and shows the total in the sum row's time
   * cell.
   */
  private void trackingAddTimeToSum(Map<String, Map<String, Object>> sumRow,
      Map<String, Map<String, Map<String, Object>>> entries) {
    double sum = 0.0D;
    for(String id : entries.keySet()) {
      String[] time = ((String) J.onNull(getValue(id + ".time"), "")).split(":");
      if(time.length == 2) {
        sum += new Integer(time[0]) + new Integer(time[1]) / 60.0D;
      }
    }
    Map<String, Object> item = new HashMap<String, Object>();
    item.put("type", "text");
    item.put("value", durationFormat.format(application, new Value(sum)));
    sumRow.put("time", item);
  }

  /**
   * Column order for the times table; the "Duration" format also marks the columns whose input
   * trackingStoreValues normalizes.
   */
  private Map<String, Map<String, String>> trackingGetColumnConfig() {
    Map<String, Map<String, String>> columnConfig = new LinkedHashMap<String, Map<String, String>>();
    Map<String, String> deleteColumn = new HashMap<String, String>();
    deleteColumn.put("caption", "");
    deleteColumn.put("style", "width:20px;");
    columnConfig.put("delete", deleteColumn);
    Map<String, String> fromColumn = new HashMap<String, String>();
    fromColumn.put("caption", application.name("From"));
    fromColumn.put("format", "Duration");
    fromColumn.put("cssClass", "duration");
    columnConfig.put("from", fromColumn);
    Map<String, String> toColumn = new HashMap<String, String>();
    toColumn.put("caption", application.name("To"));
    toColumn.put("format", "Duration");
    toColumn.put("cssClass", "duration");
    columnConfig.put("to", toColumn);
    Map<String, String> timeColumn = new HashMap<String, String>();
    timeColumn.put("caption", application.name("Time"));
    timeColumn.put("format", "Duration");
    timeColumn.put("cssClass", "duration");
    columnConfig.put("time", timeColumn);
    Map<String, String> timeUnitColumn = new HashMap<String, String>();
    timeUnitColumn.put("caption", "");
    timeUnitColumn.put("style", "width:10px;");
    columnConfig.put("timeUnit", timeUnitColumn);
    Map<String, String> jobColumn = new HashMap<String, String>();
    jobColumn.put("caption", application.name("Job"));
    columnConfig.put("job", jobColumn);
    Map<String, String> noteColumn = new HashMap<String, String>();
    noteColumn.put("caption", application.name("Note"));
    columnConfig.put("note", noteColumn);
    return columnConfig;
  }

  /**
   * Groups the loaded jobs by the field named in the "group" value, "Project" by default, under a
   * heading of the field's name and the job's value for it. Within a group, each job's row is
   * keyed by its link and holds its encoded column values plus a "closed" flag, "1" when the job's
   * Closed field has a value.
   */
  private void jobsFetch() {
    Map<String, Map<String, Map<String, String>>> groups =
        new LinkedHashMap<String, Map<String, Map<String, String>>>();
    Map<String, String> columns = jobsGetColumns();
    for(Document job : jobs) {
      if(job != null) {
        DocumentLink link = job.createDocumentLink();
        String jobLink = link.toString();
        String group = get("group", true, "Project");
        String caption = job.getLocalizedValue(group);
        String groupField = MobileGuiUtils.getFieldOfPath(group);
        String groupCaption =
            J.onEmpty(columns.get("caption"), application.name(groupField)) + ": " + caption;
        // The chosen grouping is written back encoded so the group select keeps it.
        if(caption != null) {
          setValue("group", MobileGuiUtils.encode(group));
        }
        // This local map hides the jobs field; the loop above still walks the field.
        Map<String, Map<String, String>> jobs = groups.get(groupCaption);
        if(jobs == null) {
          jobs = new LinkedHashMap<String, Map<String, String>>();
          groups.put(groupCaption, jobs);
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        jobs.put(jobLink, data);
        for(String field : columns.keySet()) {
          String value = job.getLocalizedValue(field);
          data.put(field, MobileGuiUtils.encode(value));
        }
        data.put("closed", job.get("Closed").isNull() ? "0" : "1");
      }
    }
    contextMap.put("columns", jobsGetColumnConfig());
    contextMap.put("groups", groups);
  }

  /**
   * Built once per request from jobs and keyed by link string, which trackingSave trims to the job
   * id. The leading empty option lets a row have no job, which trackingSave treats as a row to
   * drop.
   */
  private Map<String, String> trackingGetJobOptions() {
    if(jobOptions == null) {
      jobOptions = new LinkedHashMap<String, String>();
      jobOptions.put("", "");
      for(Document job : jobs) {
        jobOptions.put(job.createDocumentLink().toString(), job.getDisplayName(false));
      }
    }
    return jobOptions;
  }

  /**
   * Keys are the job field names read in jobsFetch; the captions also serve as grouping choices in
   * the toolbar.
   */
  private Map<String, Map<String, String>> jobsGetColumnConfig() {
    Map<String, Map<String, String>> columnConfig = new LinkedHashMap<String, Map<String, String>>();
    Map<String, String> numberColumn = new HashMap<String, String>();
    numberColumn.put("caption", application.name("Number"));
    columnConfig.put("Number", numberColumn);
    Map<String, String> descriptionColumn = new HashMap<String, String>();
    descriptionColumn.put("caption", application.name("Description"));
    columnConfig.put("Description", descriptionColumn);
    Map<String, String> dueTimeColumn = new HashMap<String, String>();
    dueTimeColumn.put("caption", application.name("DueTime"));
    dueTimeColumn.put("style", "width:70px;");
    columnConfig.put("EndDatePlanning", dueTimeColumn);
    Map<String, String> estimatedTimeColumn = new HashMap<String, String>();
    estimatedTimeColumn.put("caption", new LocalizedString("Chart", "PlannedTimeLine").toString(
        application)
        + "[h]");
    estimatedTimeColumn.put("format", "Duration");
    estimatedTimeColumn.put("style", "width:45px;text-align:right;");
    columnConfig.put("EstimatedTime", estimatedTimeColumn);
    Map<String, String> actualTimeColumn = new HashMap<String, String>();
    actualTimeColumn.put("caption", application.name("ActualMeasurand") + "[h]");
    actualTimeColumn.put("format", "Duration");
    actualTimeColumn.put("style", "width:45px;text-align:right;");
    columnConfig.put("ActualTime", actualTimeColumn);
    return columnConfig;
  }

  /**
   * Field name to caption, in the same order as the column config.
   */
  private Map<String, String> jobsGetColumns() {
    Map<String, String> columns = new LinkedHashMap<String, String>();
    for(Entry<String, Map<String, String>> config : jobsGetColumnConfig().entrySet()) {
      columns.put(config.getKey(), config.getValue().get("caption"));
    }
    return columns;
  }

  /**
   * Closes the job named by the closejob link and saves it, then drops jobs so the next ttService
   * call reloads the list. Any failure is shown as a problem and logged, and jobs is left as it
   * was.
   */
  private void jobsHandleClose() {
    clearProblems();
    String jobLink = get("closejob");
    try {
      DocumentLink link = new DocumentLink(jobLink);
      Document jobDocument = application.getDocument(link);
      Job job = new Job(jobDocument);
      job.close();
      jobDocument.save(false);
      jobs = null;
    } catch(Exception e) {
      String msg = new LocalizedString("*", "Could not close Job ({0}).", jobLink)
          .toString(application);
      addProblem(0, msg);
      application.logError(msg + "\n" + e);
    }
  }

  private void toggleViewMode() {
    // Problems raised in the previous mode are cleared.
    clearProblems();
    isJobView = !isJobView;
  }

  @Override
  protected boolean beforeClose() {
    return true;
  }

  @Override
  protected boolean beforeSave() {
    return false;
  }

  @Override
  protected void storeValues() {
    // Only the times view has editable values to store.
    if(!isJobView) {
      trackingStoreValues();
    }
  }

  /**
   * Walks the rows of the days map from the last render, copies each submitted cell into the
   * stored values and, on save, writes each row back. Duration inputs are parsed and reformatted
   * through durationFormat before storing, so trackingSave and the sum read them in one format.
   * Storing comes before trackingSave because it reads the row's values back through getValue.
   */
  @SuppressWarnings("unchecked")
  private void trackingStoreValues() {
    Map<String, Map<String, Map<String, Map<String, Object>>>> days =
        (Map<String, Map<String, Map<String, Map<String, Object>>>>) contextMap.get("days");
    if(days != null) {
      for(Map<String, Map<String, Map<String, Object>>> entries : days.values()) {
        for(Entry<String, Map<String, Map<String, Object>>> entry : entries.entrySet()) {
          String entryId = entry.getKey();
          for(Entry<String, Map<String, String>> column : trackingGetColumnConfig().entrySet()) {
            String name = entryId + "." + column.getKey();
            String value = get(name);
            if(value != null) {
              if("Duration".equals(column.getValue().get("format")) && !J.isEmpty(value)) {
                value =
                    durationFormat.format(application, new Value(new Duration(24.0, value).getHours()));
              }
              setValue(name, value);
            }
          }
          // Runs once for each row, the sum row included.
          if(has("save")) {
            trackingSave(entry.getKey(), entry.getValue());
          }
        }
      }
    }
  }

  /**
   * Builds the toolbar as three button groups: save; then either the grouping select in job view
   * or day stepping with start and end dates and a set-timespan button in times view; then a
   * button that switches to the other mode.
   */
  @SuppressWarnings("unchecked")
  private List<List<Map<String, Object>>> dummyTbar() {
    List<List<Map<String, Object>>> tbar = new Vector();
    List<Map<String, Object>> group = new Vector();
    tbar.add(group);
    Map<String, Object> saveItem = new HashMap<String, Object>();
    saveItem.put("type", "image");
    saveItem.put("name", "save");
    saveItem.put("param", "images/save_i1_16.gif");
    saveItem.put("cssClass", "button");
    group.add(saveItem);
    List<Map<String, Object>> group1 = new Vector<Map<String, Object>>();
    tbar.add(group1);
    if(isJobView) {
      Map<String, String> columns = jobsGetColumns();
      // Besides the job columns, jobs can be grouped by project or by the project's customer.
      columns.put("Project", application.name("Project"));
      columns.put("Project.Customer", application.name("Customer"));
      Map<String, Object> groupSelectItem = new HashMap<String, Object>();
      groupSelectItem.put("type", "submitselect");
      groupSelectItem.put("name", "group");
      groupSelectItem.put("param", columns);
      group1.add(groupSelectItem);
    } else {
      Map<String, Object> backwardItem = new HashMap<String, Object>();
      backwardItem.put("type", "image");
      backwardItem.put("name", "start.backward");
      backwardItem.put("param", "images/scroll_prev_b1_lightgray_16.gif");
      group1.add(backwardItem);
      Map<String, Object> startItem = new HashMap<String, Object>();
      startItem.put("type", "date");
      startItem.put("name", "start");
      startItem.put("cssClass", "date");
      group1.add(startItem);
      Map<String, Object> forwardItem = new HashMap<String, Object>();
      forwardItem.put("type", "image");
      forwardItem.put("name", "start.forward");
      forwardItem.put("param", "images/scroll_next_b1_lightgray_16.gif");
      group1.add(forwardItem);
      Map<String, Object> endItem = new HashMap<String, Object>();
      endItem.put("type", "date");
      endItem.put("name", "end");
      endItem.put("cssClass", "date");
      group1.add(endItem);
      Map<String, Object> setTimespanItem = new HashMap<String, Object>();
      setTimespanItem.put("type", "image");
      setTimespanItem.put("name", "setTimespan");
      setTimespanItem.put("param", contextMap.get("arrowUrl"));
      group1.add(setTimespanItem);
    }
    List<Map<String, Object>> group2 = new Vector<Map<String, Object>>();
    tbar.add(group2);
    Map<String, Object> modeItem = new HashMap<String, Object>();
    modeItem.put("type", "submit");
    modeItem.put("name", "ttmode");
    // The caption names the view that the button switches to.
    modeItem.put("param", application.name(isJobView ? "Times" : "Jobs"));
    modeItem.put("cssClass", "link");
    group2.add(modeItem);
    return tbar;
  }
}
