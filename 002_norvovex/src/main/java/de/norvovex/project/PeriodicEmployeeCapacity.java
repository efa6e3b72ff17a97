package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The capacity of one employee from begin to end (days inclusive), split into periods of the
 * capacity charts (a calendar field times a factor, see CapacityChart; periods start where such a
 * period starts, the first and the last one are cut at begin and end). Per period it holds in
 * hours: the planned working time of the employee's contracts (available capacity), the absences
 * in it, the planned time of each of the employee's jobs (JobUtils.getPeriodicEstimatedTime) and
 * its tracked time. Jobs count only when their project is in one of the relevant project states
 * (all when none are given) and, when external is given, when the project's External flag equals
 * it; jobs without a project count as capacity of no project.
 */
public class PeriodicEmployeeCapacity {

   private final Document employee;

   private final Application application;

   private final List<TimePeriod> periods = new ArrayList<TimePeriod>();

   private final double[] available;

   private final double[] absence;

   private final double hoursPerDay;

   /** Planned and tracked hours per period by job, in the order the jobs were read. */
   private final Hashtable<DocumentLink, double[]> jobCapacities = new Hashtable<DocumentLink, double[]>();

   private final Hashtable<DocumentLink, double[]> trackedTimes = new Hashtable<DocumentLink, double[]>();

   /** The project (null: none) and the top project (null: none) of each job. */
   private final Map<DocumentLink, DocumentLink[]> jobProjects = new LinkedHashMap<DocumentLink, DocumentLink[]>();


   public PeriodicEmployeeCapacity( Document employee, DateTime begin, DateTime end, int periodConstant,
                                    int periodFactor, ValueList relevantProjectActivities,
                                    ComputationCache computationCache, boolean useProjectProbability )
      throws DataNotFoundException {
      this( employee, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache,
            useProjectProbability, null, false, false );
   }


   public PeriodicEmployeeCapacity( Document employee, DateTime begin, DateTime end, int periodConstant,
                                    int periodFactor, ValueList relevantProjectActivities,
                                    ComputationCache computationCache, boolean useProjectProbability,
                                    Boolean external ) throws DataNotFoundException {
      this( employee, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache,
            useProjectProbability, external, false, false );
   }


   /**
    * With considerAbsences the jobs' planned time leaves out the employee's absent days; with
    * usePassive an inactive employee still has his contracts' working time.
    */
   public PeriodicEmployeeCapacity( Document employee, DateTime begin, DateTime end, int periodConstant,
                                    int periodFactor, ValueList relevantProjectActivities,
                                    ComputationCache computationCache, boolean useProjectProbability,
                                    boolean considerAbsences, boolean usePassive ) throws DataNotFoundException {
      this( employee, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache,
            useProjectProbability, null, considerAbsences, usePassive );
   }


   private PeriodicEmployeeCapacity( Document employee, DateTime begin, DateTime end, int periodConstant,
                                     int periodFactor, ValueList relevantProjectActivities,
                                     ComputationCache computationCache, boolean useProjectProbability,
                                     Boolean external, boolean considerAbsences, boolean usePassive )
      throws DataNotFoundException {
      // A missing employee fails here, before any period or capacity is built.
      if ( employee == null ) {
         throw new DataNotFoundException( "Employee" );
      }
      this.employee = employee;
      this.application = employee.getApplication();
      // The periods must exist before the per-period arrays below are sized from their count.
      createPeriods( begin, end, periodConstant, periodFactor );

      Projectile projectile = application.getComponentOfType( Projectile.class );
      if ( computationCache == null ) {
         computationCache = ComputationCache.getInstance( application );
      }
      EmployeeDocument employeeEntity = new EmployeeDocument( employee );

      // Without a calendar, or with a calendar of 0 or fewer hours a day, a day counts as 8 hours.
      // With 7.5 hours a day, 30 hours become 4 person days.
      double day = 0;
      if ( employeeEntity.getCalendar() != null ) {
         day = employeeEntity.getCalendar().getWorkingHoursDay();
      }
      hoursPerDay = day > 0 ? day : 8;

      available = new double[periods.size()];
      absence = new double[periods.size()];
      TreeMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
      // Each day of each period is asked twice: once with the fifth argument false (the contracts'
      // planned time) and once with it true (the time left when absences are taken into account).
      // With 8 planned and 0 present hours, the day adds 8 available hours and 8 absence hours.
      for ( int i = 0; i < periods.size(); i++ ) {
         DateTime date = new DateTime( periods.get( i ).getStart() );
         // Period starts and ends are set to midnight in createPeriods, so "<= 0" includes the
         // last day of the period.
         while ( date.compare( periods.get( i ).getEnd() ) <= 0 ) {
            double planned = employeeEntity.findPlannedWorkingTime( projectile, date.getTime(), computationCache,
               usePassive, false, de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, projectsCache );
            double present = employeeEntity.findPlannedWorkingTime( projectile, date.getTime(), computationCache,
               usePassive, true, de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, projectsCache );
            available[i] += planned;
            absence[i] += planned - present;
            date.add( Calendar.DAY_OF_MONTH, 1 );
         }
      }

      TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
      Query query = Query.create( false, "Job" );
      query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
      for ( Document job : application.perform( query ) ) {
         Document project = null;
         DocumentLink projectLink = null;
         DocumentLink topProjectLink = null;
         if ( !job.getValue( "Project" ).isNull() ) {
            projectLink = job.documentLinkValue( "Project" );
            // Access control is switched off on the link before the project is read.
            projectLink.setAccessControl( false );
            try {
               project = application.getDocument( projectLink );
            }
            catch ( AccessException ex ) {
               application.log( ex );
               // A job whose project raises an AccessException is left out entirely; it is not
               // counted as a job of no project.
               continue;
            }
            // A null or empty list of states lets every project state through.
            if ( relevantProjectActivities != null && relevantProjectActivities.size() > 0
                 && !relevantProjectActivities.contains( project.getValue( "Active" ) ) ) {
               continue;
            }
            if ( external != null && project.booleanValue( "External" ) != external.booleanValue() ) {
               continue;
            }
            // The stored link is made from the loaded project, so getCapacity and getProjects
            // compare links built in the same way.
            projectLink = project.createDocumentLink();
            // The top project is read without access rights; for a top project it is the project
            // itself.
            topProjectLink = new Project( project ).getTopProject( false ).createDocumentLink();
         }
         JobDocument jobEntity = new JobDocument( job );
         DocumentLink jobLink = job.createDocumentLink();
         jobProjects.put( jobLink, new DocumentLink[] { projectLink, topProjectLink } );
         // add reads the values up to the length of the sum, so each array stored here needs at
         // least one entry per period.
         jobCapacities.put( jobLink, JobUtils.getPeriodicEstimatedTime( projectile, jobEntity, periods,
            considerAbsences, false, usePassive, computationCache, timeTrackingCache, useProjectProbability ) );
         trackedTimes.put( jobLink, JobUtils.getPeriodicTrackedTime( jobEntity, periods, timeTrackingCache ) );
      }
   }


   private void createPeriods( DateTime begin, DateTime end, int periodConstant, int periodFactor ) {
      // This uses the default time zone and locale, which also decide the first day of the week
      // for weekly periods.
      Calendar from = Calendar.getInstance();
      from.setTime( begin.getTime() );
      // Both ends are cut to midnight so that days are compared as whole days.
      from.set( Calendar.HOUR_OF_DAY, 0 );
      from.set( Calendar.MINUTE, 0 );
      from.set( Calendar.SECOND, 0 );
      from.set( Calendar.MILLISECOND, 0 );
      Calendar last = (Calendar) from.clone();
      last.setTime( end.getTime() );
      last.set( Calendar.HOUR_OF_DAY, 0 );
      last.set( Calendar.MINUTE, 0 );
      last.set( Calendar.SECOND, 0 );
      last.set( Calendar.MILLISECOND, 0 );
      // A factor below 1 counts as 1.
      int factor = periodFactor < 1 ? 1 : periodFactor;
      // When end is before begin, no period is made, and all per-period arrays are empty.
      while ( !from.after( last ) ) {
         Calendar next = (Calendar) from.clone();
         // Weeks start on the locale's first day of the week. They are not aligned to multiples of
         // the factor, unlike months.
         if ( periodConstant == Calendar.WEEK_OF_YEAR ) {
            next.set( Calendar.DAY_OF_WEEK, next.getFirstDayOfWeek() );
            if ( next.after( from ) ) {
               next.add( Calendar.WEEK_OF_YEAR, -1 );
            }
         }
         else if ( periodConstant == Calendar.MONTH ) {
            next.set( Calendar.DAY_OF_MONTH, 1 );
            // Months are aligned to month numbers that are multiples of the factor, counting
            // January as 0. With factor 3 and begin 14 May: May is 4, 4 % 3 = 1, so next goes back
            // to 1 April, then forward to 1 July, and the period runs 14 May to 30 June.
            next.add( Calendar.MONTH, -( next.get( Calendar.MONTH ) % factor ) );
         }
         else if ( periodConstant == Calendar.YEAR ) {
            // Years start on 1 January. Any other field gets no alignment, so its periods run in
            // steps of the factor from begin.
            next.set( Calendar.DAY_OF_YEAR, 1 );
         }
         next.add( periodConstant, factor );
         Calendar to = (Calendar) next.clone();
         to.add( Calendar.DAY_OF_MONTH, -1 );
         // The last period is cut at end.
         if ( to.after( last ) ) {
            to = last;
         }
         // The first period starts at begin itself, not at the aligned start, and every later one
         // starts at a period boundary.
         periods.add( new TimePeriod( new DateTime( from.getTime() ), new DateTime( to.getTime() ) ) );
         from = next;
      }
   }


   public Document getEmployee() {
      return employee;
   }


   public int periodCount() {
      return periods.size();
   }


   /**
    * The period with its first and its last day.
    */
   public TimePeriod getPeriodInterval( int index ) {
      return periods.get( index );
   }


   /**
    * The projects the employee's jobs belong to (with allProjects the jobs' own projects, else
    * their top projects), each once.
    */
   public ValueList getProjects( boolean allProjects ) {
      ValueList projects = new ValueListImpl( application );
      for ( DocumentLink[] links : jobProjects.values() ) {
         DocumentLink project = allProjects ? links[0] : links[1];
         // Each project is added once, in the order the jobs were read.
         if ( project != null && !projects.contains( new Value( project ) ) ) {
            projects.add( new Value( project ) );
         }
      }
      return projects;
   }


   /**
    * The planned time of the jobs of the project per period (of its whole tree with
    * topProjectsOnly, the project then being a top project); with a null project of the jobs
    * without one.
    */
   public double[] getCapacity( DocumentLink project, boolean topProjectsOnly, CapacityDisplayMode mode ) {
      double[] hours = new double[periods.size()];
      for ( Map.Entry<DocumentLink, DocumentLink[]> entry : jobProjects.entrySet() ) {
         // Index 0 holds the job's own project and index 1 its top project. A null project matches
         // only the jobs without a project.
         DocumentLink jobProject = entry.getValue()[topProjectsOnly ? 1 : 0];
         if ( project == null ? jobProject == null : project.equals( jobProject ) ) {
            add( hours, jobCapacities.get( entry.getKey() ) );
         }
      }
      return convert( hours, mode );
   }


   /**
    * The planned time of one job per period, null when the job is not one of the employee's
    * counted jobs.
    */
   public double[] getCapacity( DocumentLink job, CapacityDisplayMode mode ) {
      double[] hours = jobCapacities.get( job );
      return hours == null ? null : convert( hours, mode );
   }


   /**
    * The tracked time of one job per period, null when the job is not one of the employee's
    * counted jobs.
    */
   public double[] getTrackedTimes( DocumentLink job, CapacityDisplayMode mode ) {
      double[] hours = trackedTimes.get( job );
      return hours == null ? null : convert( hours, mode );
   }


   /**
    * The planned hours per period of each counted job.
    */
   public Hashtable<DocumentLink, double[]> getJobCapacities() {
      // This is the live table, not a copy. Changing its arrays changes every later result.
      return jobCapacities;
   }


   /**
    * The working time of the employee's contracts per period.
    */
   public double[] getAvailableCapacity( CapacityDisplayMode mode ) {
      return convert( available, mode );
   }


   public double[] getAbsenceCapacity( CapacityDisplayMode mode ) {
      return convert( absence, mode );
   }


   /**
    * All planned job time and the absences per period.
    */
   public double[] getTotalCapacity( CapacityDisplayMode mode ) {
      double[] hours = new double[periods.size()];
      for ( double[] job : jobCapacities.values() ) {
         add( hours, job );
      }
      // Absences are added to the job time. In PERCENT mode the total can therefore go above 1.
      add( hours, absence );
      return convert( hours, mode );
   }


   private static void add( double[] sum, double[] values ) {
      for ( int i = 0; i < sum.length; i++ ) {
         sum[i] += values[i];
      }
   }


   /**
    * Hours as they are, in person days (hours of the employee's working day) or as the part
    * (1 = 100 %) of the period's available capacity (0 where there is none).
    */
   private double[] convert( double[] hours, CapacityDisplayMode mode ) {
      // A new array is always returned, so callers may change it without touching the stored
      // hours.
      double[] values = new double[hours.length];
      for ( int i = 0; i < hours.length; i++ ) {
         if ( mode == CapacityDisplayMode.PERSON_DAYS ) {
            values[i] = hours[i] / hoursPerDay;
         }
         else if ( mode == CapacityDisplayMode.PERCENT ) {
            // Example: 20 planned hours in a period with 40 available hours give 0.5.
            values[i] = available[i] > 0 ? hours[i] / available[i] : 0.0;
         }
         else {
            values[i] = hours[i];
         }
      }
      return values;
   }

}
