/*
 * Translates a job's plannings into per-day staffing values for the team calendar, and writes
 * relative day plannings back to the job. Reading uses the job plannings or the project plannings,
 * depending on getUseJobPlannings. Each day's planned hours are rounded to 0.5 or 1 against the
 * employee's planned working time for that day. Writing multiplies a relative value by that
 * working time to get hours. Working times are looked up on demand and kept per employee link in
 * workingTimeCache, which every reader and writer of this instance shares.
 */
package de.norvovex.calendar.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.teamcalendar.StaffingData;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobPlanning;
import de.norvovex.pmkernel.JobPlannings;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class Staffing {
  private Application application;
  private Projectile projectile;
  private DateFormat formatter;
  /**
   * Per employee link, the planned working time for each day. Entries are added lazily and never
   * removed, so an instance keeps using the first value it looked up for a day.
   */
  private Map<DocumentLink, Map<Date, Double>> workingTimeCache = new HashMap<>();
  private DateTime start;
  private DateTime end;

  /**
   * The start and end passed here are only returned by the getters; getStaffingData takes its own
   * range.
   */
  public Staffing(Application application, DateTime start, DateTime end) {
    this.application = application;
    projectile = application.getComponentOfType(Projectile.class);
    formatter = new SimpleDateFormat("yyyy-MM-dd");
    this.start = start;
    this.end = end;
  }


  public DateFormat getFormatter() {
    return formatter;
  }


  public DateTime getStart() {
    return start;
  }


  public DateTime getEnd() {
    return end;
  }


  /**
   * Yields one entry per day from start inclusive to end exclusive. Each entry carries the rounded
   * planning for that day, or null if the day is unplanned, and the day's working time. Any
   * exception ends the work silently and returns the entries built so far, possibly none.
   */
  public List<StaffingData> getStaffingData(Job job, DateTime start, DateTime end) {
    List<StaffingData> staffingDataList = new ArrayList<>();
    try {
      Employee employee = job.getEmployee();
      DocumentLink employeeLink = ((EmployeeDocument) employee).getDocument().createDocumentLink();
      DocumentLink jobLink = job.getDocument().createDocumentLink();
      Map<Date, Double> plannings = getPlannings(job);
      // Working times for the whole range are fetched before the loop, so the per-day lookups
      // below only read the returned map.
      Map<Date, Double> workingTimes = getWorkingTimes(
          ((EmployeeDocument) employee).getDocument().createDocumentLink(), employee, start, end);
      DateTime current = new DateTime(start);
      while (current.compareTo(end) < 0) {
        StaffingData staffingData = new TeamCalendarStaffingData(new DateTime(current), jobLink,
            employeeLink, plannings.get(current.getTime()), workingTimes.get(current.getTime()));
        staffingDataList.add(staffingData);
        current.add(Calendar.DAY_OF_MONTH, 1);
      }
    } catch (Exception ex) {
    }
    return staffingDataList;
  }


  /**
   * Loads the job from its document link, then follows the same steps as the Job overload.
   */
  public void setPlanning(DocumentLink jobLink, DateTime date, double relativePlannedTime) {
    try {
      Document jobDocument = application.getDocument(jobLink);
      Job job = new Job(jobDocument);
      setJobPlanning(job, date, relativePlannedTime);
      if (!job.getUseJobPlannings()) {
        setProjectPlanning(job, date, relativePlannedTime);
      }
      job.save();
      if (!job.getUseJobPlannings()) {
        job.getJobPlannings().save();
      }
    } catch (Exception ex) {
    }
  }


  public void setPlanning(Job job, DateTime date, double relativePlannedTime) {
    try {
      // Job plannings are always set. When the job does not use job plannings, the project
      // plannings are set too, and the job plannings are saved explicitly after the job itself.
      setJobPlanning(job, date, relativePlannedTime);
      if (!job.getUseJobPlannings()) {
        setProjectPlanning(job, date, relativePlannedTime);
      }
      job.save();
      if (!job.getUseJobPlannings()) {
        job.getJobPlannings().save();
      }
    } catch (Exception ex) {
    }
  }


  private void setJobPlanning(Job job, DateTime date, double relativePlannedTime) {
    try {
      DocumentLink employeeLink = job.getDocument().documentLinkValue("Employee");
      Document employee = application.getDocument(employeeLink);
      double workingTime = getWorkingTime(new EmployeeDocument(employee), date);
      // Example: a working time of 8 hours and a relative value of 0.5 give 4 planned hours.
      double time = workingTime * relativePlannedTime;
      job.getJobPlannings().set(date, time, ComputationCache.getInstance(application));
    } catch (Exception ex) {
    }
  }


  private void setProjectPlanning(Job job, DateTime date, double relativePlannedTime) {
    try {
      DocumentLink employeeLink = job.getDocument().documentLinkValue("Employee");
      Document employee = application.getDocument(employeeLink);
      double workingTime = getWorkingTime(new EmployeeDocument(employee), date);
      double time = workingTime * relativePlannedTime;
      // The planned time spans the single day, from fraction 0.0 to 1.0 of the date.
      job.getProjectPlannings().setPlannedTime(projectile,
          new PersonDayTime(date.getTime(), 0.0), new PersonDayTime(date.getTime(), 1.0), time,
          ComputationCache.getInstance(application), true);
    } catch (Exception ex) {
    }
  }


  private Map<Date, Double> getPlannings(Job job) {
    if (job.getUseJobPlannings()) {
      return getJobPlannings(job);
    } else {
      return getProjectPlannings(job);
    }
  }


  private Map<Date, Double> getProjectPlannings(Job job) {
    Map<Date, Double> plannings = new HashMap<>();
    ComputationCache computationCache = ComputationCache.getInstance(application);
    ProjectPlannings pps = job.getProjectPlannings();
    PersonDayTime jobStart = job.getStartTimepoint();
    Employee emp = job.getEmployee();
    SortedSet<ProjectPlanning> planningSet = pps.getPlannings(computationCache, application);
    for (ProjectPlanning planning : planningSet) {
      // Whole days from the job start to this planning's start; the fractional part of diff is
      // dropped.
      int startOffset = new Double(jobStart.diff(planning.getStart())).intValue();
      double duration = planning.getStart().diff(planning.getEnd());
      // Planned hours per day. Example: 12 hours over 3 days gives 4, and against an 8-hour
      // working day 4 <= 8/2, so each of the 3 days gets 0.5.
      double time = planning.getTime() / duration;
      // Plannings with zero or negative time add no days, so those dates stay absent from the
      // result.
      if (time > 0) {
        // Days are placed by offset from the job's begin date, not from the planning's own start
        // value.
        DateTime start = new DateTime(job.getBeginDatePlanning());
        start.add(Calendar.DAY_OF_MONTH, startOffset);
        Map<Date, Double> wts = getWorkingTimes((EmployeeDocument) emp, start, (int) duration);
        DateTime current = new DateTime(start);
        // Each day compares the hours per day against that day's working time and stores 0.5 or
        // 1.
        for (int i = 0; i < duration; i++) {
          double wt = wts.get(current.getTime());
          // round to a half or a full day relative to the working time
          double dayValue;
          if (time <= wt / 2) {
            dayValue = 0.5;
          } else {
            dayValue = 1;
          }
          // Where plannings overlap, the later planning in set order overwrites the value for a
          // day.
          plannings.put(current.getTime(), dayValue);
          current.add(Calendar.DAY_OF_MONTH, 1);
        }
      }
    }
    return plannings;
  }


  private Map<Date, Double> getJobPlannings(Job job) {
    Map<Date, Double> plannings = new HashMap<>();
    JobPlannings jps = job.getJobPlannings();
    Employee emp = job.getEmployee();
    SortedSet<JobPlanning> planningSet = jps.getCurrentPlannings(null);
    for (JobPlanning planning : planningSet) {
      DateTime date = planning.getDate();
      double time = planning.getTime();
      if (time > 0) {
        // Example: 6 planned hours against an 8-hour working time is more than 4, so the day
        // counts as 1.
        Map<Date, Double> wts = getWorkingTimes((EmployeeDocument) emp, date, 1);
        double wt = wts.get(date.getTime());
        // round to a half or a full day relative to the working time
        if (time <= wt / 2) {
          time = 0.5;
        } else {
          time = 1;
        }
        plannings.put(date.getTime(), time);
      }
    }
    return plannings;
  }


  /**
   * Turns a day count into an exclusive end date: start plus duration days. For example, a
   * duration of 1 covers only the start date.
   */
  private Map<Date, Double> getWorkingTimes(EmployeeDocument employee, DateTime start,
      int duration) {
    DateTime end = new DateTime(start);
    end.add(Calendar.DAY_OF_MONTH, duration);
    return getWorkingTimes(employee, start, end);
  }


  private Map<Date, Double> getWorkingTimes(EmployeeDocument emp, DateTime start, DateTime end) {
    // The cleaned link is used as the cache key.
    DocumentLink employeeLink = emp.getDocument().createDocumentLink().clean();
    return getWorkingTimes(employeeLink, emp, start, end);
  }


  private Map<Date, Double> getWorkingTimes(DocumentLink employeeLink, Employee employee,
      DateTime start, DateTime end) {
    ComputationCache computationCache = ComputationCache.getInstance(application);
    SortedMap<DateTime, Document> projectCache = new TreeMap<>();
    // Cached days are reused. Only days missing in [start, end) call findPlannedWorkingTime.
    Map<Date, Double> result = workingTimeCache.get(employeeLink);
    if (result == null) {
      result = new HashMap<>();
      workingTimeCache.put(employeeLink, result);
    }
    DateTime current = new DateTime(start);
    while (current.compareTo(end) < 0) {
      Double wt = result.get(current.getTime());
      if (wt == null) {
        wt = employee.findPlannedWorkingTime(projectile, current.getTime(), computationCache, null,
            projectCache);
        result.put(current.getTime(), wt);
      }
      current.add(Calendar.DAY_OF_MONTH, 1);
    }
    // The shared cache map itself is returned, so it can also hold days outside the requested
    // range.
    return result;
  }


  /**
   * Single-day lookup that reads and fills the same workingTimeCache as the range lookups.
   */
  private double getWorkingTime(EmployeeDocument employee, DateTime date) {
    DocumentLink employeeLink = employee.getDocument().createDocumentLink();
    ComputationCache computationCache = ComputationCache.getInstance(application);
    SortedMap<DateTime, Document> projectCache = new TreeMap<>();
    Map<Date, Double> result = workingTimeCache.get(employeeLink);
    if (result == null) {
      result = new HashMap<>();
      workingTimeCache.put(employeeLink, result);
    }
    Double wt = result.get(date.getTime());
    if (wt == null) {
      wt = employee.findPlannedWorkingTime(projectile, date.getTime(), computationCache, null,
          projectCache);
      result.put(date.getTime(), wt);
    }
    return wt;
  }

}
