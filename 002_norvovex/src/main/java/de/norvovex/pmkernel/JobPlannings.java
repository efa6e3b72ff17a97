/*
 * Manages the in-memory set of day plannings for one job and keeps it in step with the stored
 * JobPlanning documents. Plannings whose dates fall inside the job's planning period live in one
 * sorted set, and the others live in a separate out-of-bounds set; load fills both through a query
 * iterator. getCurrentPlannings reloads the data when the job's period has changed since the last
 * load, and it can share the loaded set through a ComputationCache keyed by job id. The set
 * methods spread time over days in proportion to the employee's planned working time. save then
 * writes the in-memory state back, either as a diff against the stored plannings or by deleting
 * and reinserting them, depending on an emergency flag.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectile.EmergencyFlags;
import de.norvovex.projectile.Projectile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The {@link JobPlanning}s of a {@link Job}.
 *
 */
public class JobPlannings implements Serializable {

  private static final long serialVersionUID = 1L;

  private Job job;
  /**
   * Looked up from the application on first use by getProjectile.
   */
  private transient Projectile projectile;

  /**
   * Holds the plannings inside the job's period, ordered by date; null means nothing is loaded
   * yet, and the next read then loads or fetches from the cache.
   */
  private SortedSet<JobPlanning> plannings;
  private SortedSet<JobPlanning> outOfBounds = new TreeSet<JobPlanning>();

  /**
   * These record the job period that was in force at the last load or rebuild; getCurrentPlannings
   * compares them with the job's current dates to decide whether to reload.
   */
  private Date lastJobBegin = null;
  private Date lastJobEnd = null;


  public JobPlannings(Job job) {

    this(job, false);
  }


  public JobPlannings(Job job, boolean load) {

    this.job = job;

    if (load) {
      load();
    }
  }


  public Job getJob() {

    return job;
  }


  /**
   * Gets JobPlanning for a specific date, if any.
   * @param date Date
   * @param cache Cache
   * @return JobPlanning or null
   */
  public JobPlanning get(DateTime date, ComputationCache cache) {

    // A linear scan that loads the plannings if needed; the date must not be null, because equals
    // is called on it.
    for (JobPlanning planning : getCurrentPlannings(cache)) {
      if (date.equals(planning.getDate()))
        return planning;
    }
    return null;
  }


  public SortedSet<JobPlanning> getCurrentPlannings(ComputationCache cache) {

    return getCurrentPlannings(false, cache);
  }


  public SortedSet<JobPlanning> getCurrentPlannings(boolean reload,
      ComputationCache cache) {

    String jobId = getJob().getId();

    Date jobBegin = getJob().getBeginDatePlanning();
    Date jobEnd = getJob().getEndDatePlanning();
    // A change in the job's begin or end date forces a reload, because the split between in-range
    // and out-of-bounds plannings depends on those dates; when either job date is null, this check
    // is skipped.
    if (jobBegin != null && jobEnd != null) {
      if (lastJobBegin == null ||
          lastJobEnd == null ||
          lastJobBegin.compareTo(jobBegin) != 0 ||
          lastJobEnd.compareTo(jobEnd) != 0) {
        lastJobBegin = jobBegin;
        lastJobEnd = jobEnd;
        reload = true;
      }
    }

    // The cache is consulted only when no reload is forced and nothing is held; it may also return
    // null, which leads to a load below.
    if (!reload && plannings == null) {
      plannings = cache != null ? cache.getJobPlannings(jobId) : null;
    }

    if (reload || plannings == null) {
      load();
      // The freshly loaded set object is put into the cache under the job id, replacing any
      // earlier entry.
      if (cache != null) {
        cache.setJobPlannings(jobId, plannings);
      }
    }
    return plannings;
  }


  public SortedSet<JobPlanning> getAllPlannings() {

    // Needs plannings to be non-null; the result is a new set, so adding or removing its entries
    // leaves the held sets alone, though the planning objects themselves are shared.
    SortedSet<JobPlanning> all = new TreeSet<>(plannings);
    all.addAll(outOfBounds);
    return all;
  }





  public double getTime(ComputationCache cache) {

    double plannedTime = 0;
    for (JobPlanning planning : getCurrentPlannings(cache)) {
      plannedTime += planning.getTime();
    }
    // Rounding to four decimals removes floating-point noise from the sum, so 0.1 + 0.2 yields
    // 0.3.
    plannedTime = Value.round( plannedTime, 4 );
    return plannedTime;
  }


  public double getTime(DateTime start, DateTime end, ComputationCache cache) {

    double plannedTime = 0;
    SortedSet<JobPlanning> plannings = getCurrentPlannings(cache);
    if (plannings.size() > 0) {
      for (JobPlanning planning : plannings) {
        DateTime date = planning.getDate();
        // Both bounds are inclusive, and a null bound leaves that side open.
        if (start != null && date.compareTo(start) < 0 ||
            end != null && date.compareTo(end) > 0)
          continue;
        plannedTime += planning.getTime();
      }
    }
    plannedTime = Value.round(plannedTime, 4);
    return plannedTime;
  }


  public double getTime(DateTime date, ComputationCache cache) {

    JobPlanning planning = get(date, cache);

    // Gives 0 when no planning exists for that day.
    return planning == null ? 0 : planning.getTime();
  }




  /**
   * Gets time for start-end.
   *
   * If there are plannings then those are used within the range.
   *
   * Otherwise the estimated time (if > 0) is used for the interval:
   * - the sum of worktimes for the job is found (from today on, if tracked
   *   time is considered)
   * - the estimated (or remaining) time is divided by this sum to find time
   *   per worktime
   *
   * - for the given dates
   *   - the worktime is found
   *   - multiplied with time per worktime
   *
   * - alternatively, the days are used as worktime and a simple value is
   *   computed for start-end.
   *
   * @param start Start
   * @param end End
   * @param usePassive use passive days
   * @param useAbsences use absences
   * @param considerTrackedTime use the remaining time (estimated time minus
   *   tracked time, or last estimation) instead of the estimated time
   * @param cache Cache
   * @param timeTrackingCache Cache
   * @param ignoreWorkingTime If true then simple days are used as
   *   working time
   * @return Time
   */
  public double getTime(DateTime start, DateTime end,
      boolean usePassive, boolean useAbsences,
      boolean considerTrackedTime,
      ComputationCache cache,
      TimeTrackingCache timeTrackingCache,
      boolean ignoreWorkingTime) {

    double plannedTime = 0.0;

    DateTime today = new DateTime();
    // today is used only in the considerTrackedTime branch, as the point from which the remaining
    // work is spread.
    today.setMidnight( false );

    SortedSet<JobPlanning> plannings = getCurrentPlannings(cache);
    // Existing plannings take precedence, and the estimate is used only when the job has none at
    // all.
    if (plannings.size() > 0) {

      for (JobPlanning planning : plannings) {
        DateTime date = planning.getDate();
        if (!J.isNull(start) && date.compareTo(start) < 0 ||
            !J.isNull(end) && date.compareTo(end) > 0)
          continue;
        plannedTime += planning.getTime();
      }

    } else {

      DateTime jobStart = new DateTime( job.getBeginDatePlanning() );
      DateTime jobEnd = new DateTime(job.getEndDatePlanning());

      // The interval is clamped to the job's planning period, and a null-valued bound takes the
      // job's bound; start and end must be non-null objects here, because isNull is called on
      // them.
      if (start.isNull() || jobStart.compare(start) > 0)
        start = jobStart;
      if (end.isNull() || jobEnd.compare(end) < 0)
        end = jobEnd;

      if (!considerTrackedTime) {

        double estimatedTime = job.getEstimatedTime();
        if (estimatedTime > 0) {

          if (ignoreWorkingTime) {
            // Days are counted inclusively: for a 10-day job with an estimate of 40 and a 3-day
            // interval, the result is 40 / 10 * 3 = 12.
            long jobLength = jobStart.daysUntil( jobEnd ) + 1;
            if (jobLength > 0) {
              long intervalLength = start.daysUntil( end ) + 1;
              if (intervalLength > 0) {
                plannedTime = estimatedTime /
                    jobLength * intervalLength;
              }
            }
          } else {

            double jobWt = getWtSum(jobStart, jobEnd,
                usePassive, useAbsences, cache);
            if (jobWt > 0) {
              // This gives the time per unit of working time: an estimate of 40 over a job total
              // of 80 gives 0.5, so a day with 8 units of working time gets 4.
              double daily = estimatedTime / jobWt;
              Map<Date, Double> dates = getDates(start, end,
                  usePassive, useAbsences, cache);
              if (dates.size() > 0) {
                for (Double wt : dates.values()) {
                  plannedTime += wt * daily;
                }
              }
            }
          }
        }
      } else {

        // The default remaining time is the estimate minus all tracked time; for example, 40 - 25
        // = 15.
        double remainingTime = job.getEstimatedTime() - job.getActualTime();

        LastEstimation lastEstimation = job.findLastEstimation(
            today.getTime(), true, timeTrackingCache);
        // A positive last estimation overrides that value, and tracked time since the estimation
        // is taken off; for example, an estimation of 30 with 6 tracked since then leaves 24.
        if (lastEstimation != null && lastEstimation.getTimeToCompletion() > 0) {
          remainingTime = lastEstimation.getTimeToCompletion();
          DateTime next = new DateTime( lastEstimation.getDate() );
          next.setMidnight( true );
          double trackedTime = job.findTrackedTime( next.getTime(),
              today.getTime(), timeTrackingCache );
          if (trackedTime > 0)
            remainingTime -= trackedTime;
        }

        if (remainingTime > 0.0) {
          if (ignoreWorkingTime) {
            long jobLength = jobStart.daysUntil(jobEnd) + 1;
            if (jobLength > 0) {
              long intervalLength = start.daysUntil(end) + 1;
              if (intervalLength > 0) {
                plannedTime = remainingTime / jobLength * intervalLength;
              }
            }
          } else {

            // The remaining time is spread over working time from today to the job's end, not from
            // the job's start; once today is past the end, the sum is 0 and nothing is planned.
            double jobWt = getWtSum(today, jobEnd,
                usePassive, useAbsences, cache);
            if (jobWt > 0.0) {
              double daily = remainingTime / jobWt;
              // Days before today are excluded from the interval, so past days receive no share of
              // the remaining time.
              Map<Date, Double> dates = getDates(
                  start.compare(today) >= 0 ? start : today, end,
                  usePassive, useAbsences, cache);
              if (dates.size() > 0) {
                for (Double wt : dates.values()) {
                  plannedTime += wt * daily;
                }
              }
            }
          }
        }
      }
    }

    return plannedTime;
  }


  /**
   * Sets time (takes start and end dates from job).
   *
   * @param time Time
   * @param cache Cache
   * @param projectsCache Projects cache
   */
  public void set(double time, ComputationCache cache,
      SortedMap<DateTime, Document> projectsCache) {

    set(new DateTime(job.getBeginDatePlanning()),
        new DateTime(job.getEndDatePlanning()),
        time, true, cache, projectsCache);
  }


  /**
   * Sets time (takes start and end dates from job).
   * @param time Time
   * @param clearPlannings Clear current plannings
   * @param cache Cache
   * @param projectsCache Projects cache
   */
  public void set(double time, boolean clearPlannings,
      ComputationCache cache,
      SortedMap<DateTime, Document> projectsCache) {

    // Plans over the job's whole planning period.
    Job job = getJob();
    set(new DateTime(job.getBeginDatePlanning()),
        new DateTime(job.getEndDatePlanning()),
        time, clearPlannings, cache, projectsCache);
  }


  /**
   * Sets planning time (takes workdays into account).
   *
   * @param start Start
   * @param end End
   * @param time Time
   * @param cache Cache
   * @param projectsCache Projects cache
   */
  public void set(DateTime start, DateTime end, double time,
      ComputationCache cache,
      SortedMap<DateTime, Document> projectsCache) {

    set(start, end, time, false, cache, projectsCache);
  }


  /**
   * Sets planning time (takes workdays into account).
   *
   * @param start Start
   * @param end End
   * @param time Time
   * @param clearPlannings Clear current plannings
   * @param cache Cache
   * @param projectsCache Projects cache
   */
  public void set(DateTime start, DateTime end, double time,
      boolean clearPlannings,
      ComputationCache cache,
      SortedMap<DateTime, Document> projectsCache) {

    // Without a cache, the application-wide instance is used, so working-time lookups are still
    // cached.
    if (cache == null)
      cache = ComputationCache.getInstance(this.job.getApplication());

    // The projects cache is stored in the computation cache, which is where getDates reads it.
    if (projectsCache != null)
      cache.setProjectsCache(projectsCache);

    Job job = getJob();

    DateTime jobStart = new DateTime(job.getBeginDatePlanning());
    DateTime jobEnd = new DateTime(job.getEndDatePlanning());

    // This empties only the in-memory set; the stored documents change only when save runs.
    if (clearPlannings && plannings != null)
      plannings.clear();

    // The requested range is clamped to the job's planning period.
    if (start == null || start.compareTo(jobStart) < 0)
      start = jobStart;

    if (end == null || end.compareTo(jobEnd) > 0)
      end = jobEnd;

    // Nothing is planned when the job's begin or end date is unset.
    if (start.isNull() || end.isNull())
      return;

    Map<Date, Double> dates = getDates(start, end, cache);
    double plannedWTSum = getWtSum(dates);
    // The time is split in proportion to each day's working time: 10 hours over days with 8, 8 and
    // 4 units gives 0.5 per unit, that is 4, 4 and 2. When no day has working time, the map is
    // empty and nothing is written.
    double daily = time / plannedWTSum;
    // Each day's entry is overwritten, while days outside the range keep their old values unless
    // clearPlannings emptied the set.
    for (Map.Entry<Date, Double> date : dates.entrySet()) {
      set(new DateTime(date.getKey()), daily * date.getValue(), cache);
    }
  }


  private Map<Date, Double> getDates(DateTime start, DateTime end,
      ComputationCache cache) {

    // The defaults leave passive days out and take absences into account.
    return getDates(start, end, false, true, cache);
  }


  private Map<Date, Double> getDates(DateTime start, DateTime end,
      boolean usePassive,
      boolean useAbsences,
      ComputationCache cache) {

    Map<Date,Double> dates = new HashMap<>();
    for (Date date : DateUtils.dates(start.getTime(), end.getTime())) {
      // Working time comes from the job's employee for each day, limited to suitable contracts;
      // without a cache, an empty projects map is passed.
      double plannedWT = job.getEmployee().findPlannedWorkingTime(
          getProjectile(), date, cache,
          usePassive,
          useAbsences,
          Employee.FindContract.ONLY_SUITABLE,
          cache != null ? cache.getProjectsCache() : new TreeMap<>() );
      // Only days with positive planned working time are kept, so the map's size counts the
      // working days.
      if (plannedWT > 0.0) {
        dates.put(date, plannedWT);
      }
    }
    return dates;
  }


  private double getWtSum(Map<Date, Double> dates) {

    double wtSum = 0.0;
    for (Double wt : dates.values())
      wtSum += wt;
    return wtSum;
  }


  private double getWtSum(DateTime start, DateTime end,
      boolean usePassive, boolean useAbsences,
      ComputationCache cache) {

    return getWtSum(getDates(start, end, usePassive, useAbsences, cache ));
  }


  /**
   * Set time.
   *
   * Time is not checked for any fitness. Rather, it is just set to a date
   * (overwriting any old time) on the job. Use {@link #set(DateTime, DateTime,
   * double, ComputationCache, SortedMap)} to consider worktimes, etc.
   *
   * @param date Date
   * @param time Time
   * @param cache Cache
   */
  public void set(DateTime date, double time,
      ComputationCache cache) {

    // get loads the plannings when needed, so plannings is non-null by the time add is called
    // below.
    JobPlanning planning = get(date, cache);
    if (planning == null) {
      planning = createJobPlanning(job);
      // setDate resets the time of day, so a later get with a midnight-normalized date finds this
      // entry.
      planning.setDate(date);
      plannings.add(planning);
    }
    planning.setTime(time);
  }


  public void move( int offset ) {

    SortedSet< JobPlanning > all = getAllPlannings();
    // Out-of-bounds plannings are shifted too, because a move can bring them back inside the job
    // period.
    for ( JobPlanning planning : all )
      planning.move( offset );

    updateBounds();
  }


  public void updateBounds() {

    // Both sets are collected before they are cleared; afterwards each planning is sorted again by
    // its current date.
    SortedSet< JobPlanning > all = getAllPlannings();
    outOfBounds.clear();
    plannings.clear();

    DateTime newStart = new DateTime( job.getBeginDatePlanning() );
    DateTime newEnd = new DateTime( job.getEndDatePlanning() );

    // Recording the current bounds stops the next getCurrentPlannings from reloading, which would
    // discard these in-memory changes.
    lastJobBegin = job.getBeginDatePlanning();
    lastJobEnd = job.getEndDatePlanning();

    for ( JobPlanning planning : all ) {
      if ( planning.getDate().compareTo( newStart ) >= 0 &&
          planning.getDate().compareTo( newEnd ) <= 0 ) {
        plannings.add( planning );
      } else {
        outOfBounds.add( planning );
      }
    }
  }


  public void remove() throws ApplicationException, DatastoreException {

    // Each planning's document is deleted, and then the set is dropped so that the next access
    // loads it afresh.
    for (JobPlanning planning : getCurrentPlannings(null)) {
      planning.remove();
    }
    this.plannings = null;

    removeOOB();
  }


  public void save() throws ApplicationException, DatastoreException {

    save(true);
  }


  public void save(boolean removeOOB) throws ApplicationException, DatastoreException {

    // Saves only what differs from the stored state, instead of deleting and reinserting
    // everything.
    if (EmergencyFlags.saveOnlyChangedJobPlannings) {

      if (plannings == null) {
        getCurrentPlannings(null);
      }

      // A separate instance reads the stored plannings; out-of-bounds ones take part in the
      // comparison only when removeOOB is set.
      JobPlannings stored = new JobPlannings(job, true);
      SortedSet<JobPlanning> old = removeOOB ? stored.getAllPlannings()
          : new TreeSet<>(stored.plannings);

      /**
       * Check if at least one entry is changed
       */
      boolean needSave = old.size() != plannings.size();
      // A save is needed when the count differs or when any in-memory planning's document is
      // dirty.
      if (!needSave) {
        for (JobPlanning planning : plannings) {
          if (planning.getDocument().needSave()) {
            needSave = true;
            break;
          }
        }
      }
      if (!needSave) {
        return;
      }

      /**
       * One of the entries has changed. Instead of deleting and inserting
       * everything all over again, delete only removed entries and insert
       * new ones.
       */
      Set<JobPlanning> removed = new HashSet<>();
      // Matching is by date: for a stored day that is still planned with time above 0, the stored
      // document takes the new time; a stored day that is matched with 0, or not matched at all,
      // is deleted. Matched entries leave plannings, so only new days remain in it. For example,
      // stored {d1:4, d2:4} and current {d2:6, d3:2} result in d1 deleted, d2 updated to 6, and d3
      // created.
      for (JobPlanning oldPlanning : old) {
        JobPlanning changed = null;
        for (JobPlanning currentPlanning : plannings) {
          if (currentPlanning.getDate().equals(oldPlanning.getDate())) {
            changed = currentPlanning;
            break;
          }
        }
        if (changed != null) {
          plannings.remove(changed);
          if (changed.getTime() > 0) {
            oldPlanning.setTime(changed.getTime());
          } else {
            removed.add(oldPlanning);
          }
        } else {
          removed.add(oldPlanning);
        }
      }
      // A planning whose deletion fails stays in old and is kept afterwards.
      for (JobPlanning planning : removed) {
        try {
          planning.remove();
          old.remove(planning);
        } catch (BsmException e) {
        }
      }
      for (JobPlanning newPlanning : plannings) {
        // Each remaining day gets a new document instead of reusing the in-memory object.
        JobPlanning jobPlanning = createJobPlanning(job);
        jobPlanning.setDate(newPlanning.getDate());
        jobPlanning.setTime(newPlanning.getTime());
        old.add(jobPlanning);
      }
      // From here on, plannings holds the stored-side documents, and only the dirty ones are
      // written.
      plannings = old;
      for (JobPlanning planning : plannings) {
        if (planning.getDocument().needSave()) {
          try {
            planning.save();
          } catch (BsmException e) {
            throw e;
          }
        }
      }
      if (removeOOB) {
        removeOOB();
      }
    } else {

      /**
       * Always deletes everything and then inserts
       */
      try {
        // Deletes the stored plannings first (out-of-range ones only when removeOOB is set); the
        // kept ones are then forced to insert again.
        JobPlannings stored = new JobPlannings(job, true);
        if (removeOOB) {
          stored.remove();
        } else {
          for (JobPlanning planning : stored.plannings) {
            planning.remove();
          }
        }
      } catch (Exception ex) {
        // ist okay
      }

      for (JobPlanning planning : getCurrentPlannings(null)) {
        try {
          if (planning.getTime() > 0) {
            // The change state is forced to insert, because the stored document for this day was
            // deleted above.
            planning.getDocument().setChangeState(ChangeState.NeedInsert);
            planning.save();
          } else {
            // Plannings with zero or negative time are deleted instead of saved.
            planning.remove();
          }
        } catch (BsmException e) {
        }
      }
      if (removeOOB) {
        removeOOB();
      }
    }
  }


  public void removeOOB() {

    // Failed deletions are ignored, and the set is emptied in every case.
    for ( JobPlanning planning : outOfBounds ) {
      try {
        planning.remove();
      } catch ( BsmException e ) {
        // ok
      }
    }
    outOfBounds.clear();
  }


  public SortedSet<JobPlanning> load() {

    Job job = getJob();
    Datastore datastore = job.getApplication().getDefaultDatastore();
    // Clearing first makes the iterator start with a new empty set and drops the old out-of-bounds
    // entries.
    clear();

    Query query = Query.create( false, "JobPlanning" );
    query.setSpecialProperty("SQL_LoadAll", new Value(true));
    // Only plannings whose Job field links to this job's document are loaded.
    query.add( Query.exp( "Job", "=", new Value( job.getDocument() ) ) );
    datastore.query( query, new PlanningIterator() );

    return plannings;
  }


  /**
   * Fills the outer instance's two sets directly, sorting each stored planning by whether its date
   * falls inside the job period.
   */
  private class PlanningIterator implements QueryIterator {

    private Job job;


    public PlanningIterator() {

      if ( plannings == null )
        plannings = new TreeSet<JobPlanning>();

      // The job is read once per query and reused for every row.
      job = getJob();
    }


    @Override
    public boolean iterate(Document document, boolean useAccessControl) {

      // The planning is built with the job already known, so getJob does not load it again.
      JobPlanning planning = new JobPlanning( document, job );
      DateTime date = planning.getDate();
      if ( isWithinJob( date ) )
        plannings.add( planning );
      else
        outOfBounds.add( planning );

      return true;
    }


    private boolean isWithinJob( DateTime date ) {

      // Both ends of the period are inclusive.
      return date.compareTo( new DateTime(
          job.getBeginDatePlanning() ) ) >= 0 &&
          date.compareTo( new DateTime( job.getEndDatePlanning() ) ) <= 0;
    }
  }



  private static JobPlanning createJobPlanning(Job job) {
    Application application = job.getApplication();
    // Creates a new, unsaved JobPlanning document in the job's application; nothing is written
    // until save.
    Document document = application.create( "JobPlanning" );

    return new JobPlanning( document, job );
  }


  private Projectile getProjectile() {
    if (projectile == null) {
      projectile = job.getApplication().getComponentOfType(
          Projectile.class);
    }
    return projectile;
  }


  public Range<PersonDayTime> getMaxPlanningPeriod() {

    // Built from the current in-range plannings only.
    PersonDayTime start = null;
    PersonDayTime end = null;
    for (JobPlanning planning : getCurrentPlannings(null)) {
      Date date = planning.getDate().getTime();
      if (start == null || date.before(start.getDay())) {
        start = new PersonDayTime(date, 0);
      }
      if (end == null || date.after(start.getDay())) {
        end = new PersonDayTime(date, 0);
      }
    }
    // Returns null when there are no plannings; otherwise the range includes both ends, and each
    // end has a time of 0.
    if (start != null) {
      return new SimpleRange<PersonDayTime>( start, true, end, true );
    } else
      return null;
  }


  @Override
  public String toString() {

    // Shows only in-range plannings and never triggers a load.
    return plannings == null ? "(empty)" :
      CollectionUtils.toString( plannings, ", " );
  }


  public void clear() {

    // Setting plannings to null makes the next read load again or fetch from the cache.
    plannings = null;
    outOfBounds.clear();
  }


  public void addOnly(DateTime date, double time, Object job) {

    if (plannings == null)
      plannings = new TreeSet<JobPlanning>();

    // The planning is created and added in memory only; it is saved later by save.
    JobPlanning jobPlanning = createJobPlanning(this.job);
    jobPlanning.setDate(date);
    jobPlanning.setJob(this.job);
    jobPlanning.setTime(time);
    plannings.add(jobPlanning);

    // Recording the job period on the first add keeps the next getCurrentPlannings from treating
    // the bounds as changed and reloading, which would drop the added entries.
    if (lastJobBegin == null)
      lastJobBegin = this.job.getBeginDatePlanning();
    if (lastJobEnd == null)
      lastJobEnd = this.job.getEndDatePlanning();
  }


  public boolean hasPlannings(ComputationCache cache) {

    return getCurrentPlannings(cache).size() > 0;
  }


  public boolean hasChanged() {

    // Out-of-bounds plannings are checked too, because save can delete them.
    for (JobPlanning jobPlanning : getCurrentPlannings(null)) {
      if (jobPlanning.getDocument().needSave()) {
        return true;
      }
    }
    for (JobPlanning jobPlanning : outOfBounds) {
      if (jobPlanning.getDocument().needSave()) {
        return true;
      }
    }
    return false;
  }

}
