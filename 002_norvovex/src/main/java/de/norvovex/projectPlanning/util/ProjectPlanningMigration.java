/*
 * One-time conversion of the old project plannings into daily job plannings. migrate first counts
 * the matching project plannings, then streams them sorted by job through an inner iterator. For
 * each planning the iterator works out the day span, spreads the planning's share of the job's
 * estimated time evenly over the employee's working days, and saves one job planning per working
 * day. It also gathers counts of skipped, failed and moved plannings. After the run, migrate
 * reloads each touched job and logs any gap between estimated and newly planned time.
 */
package de.norvovex.projectPlanning.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Counter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobPlannings;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class ProjectPlanningMigration {
    private Application application;

    public ProjectPlanningMigration(Application application) {
        this.application = application;
    }


    /**
     * Migrate ProjectPlannings to JobPlannings
     * 
     * @return true if migration finished, false if job plannings are already in use or the migration was killed
     */
    public boolean migrate()
    {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ProjectileDefault config = projectile.getDefault();
        
        // Returning early avoids writing daily plannings on top of a system that already plans per
        // job.
        if ( config.getUseJobPlannings() )
        {
            String message = "system already uses job plannings";
            log( message,
                 null,
                 application );
            
            return false;
        }

        // only import currently open plannings?
        boolean ignorePast = config.getNoPlanningInThePast();
        
        String message = "moving " + ( ignorePast ? "current " : "all " ) + "ProjectPlannings to JobPlannings";
        log( message,
             null,
             application );

        // The related fields are loaded with the query so the iterator can read them without
        // loading each planning again.
        Query query = Query.create( false, "ProjectPlanning" );
        SQLDatastore.earlyLoad( query, "Job" );
        SQLDatastore.earlyLoad( query, "StartDay" );
        SQLDatastore.earlyLoad( query, "EndDay" );
        SQLDatastore.earlyLoad( query, "RelativeStart" );
        SQLDatastore.earlyLoad( query, "RelativeEnd" );
        SQLDatastore.earlyLoad( query, "RelativeTime" );
        // Sorting by job keeps each job's plannings together, which the iterator relies on to
        // check for a stop request only when the job changes.
        query.sort( "Job", true );
        
        // The same query is run twice: once here to count rows for progress logging, then again to
        // do the migration.
        Counter counter = new Counter();
        application.getDefaultDatastore().query( query,
                                                 counter );
        int amount = (int)counter.getCounter();
        
        log( "ProjectPlannings: " + amount,
             null,
             application );

        ProjectPlanningIterator iterator = new ProjectPlanningIterator( application,
                                                                        amount,
                                                                        ignorePast );
        application.getDefaultDatastore().query( query,
                                                 iterator );

        message = iterator.ppCount + " ProjectPlannings moved to " + iterator.jpCount + " JobPlannings with " +
                  iterator.loadErrors + " job load errors and " + iterator.saveErrors + " planning save errors";
        log( message,
             null,
             application );

        message = iterator.jobsWithoutProject.size() + " jobs without project detected in " + iterator.ppWithoutProject
                  + " ProjectPlannings: " + iterator.jobsWithoutProject;
        log( message,
             null,
             application );

        message = iterator.past + " past ProjectPlannings skipped";
        log( message,
             null,
             application );

        message = iterator.ppWithoutWorkingTime + " ProjectPlannings without working time skipped (" +
                  iterator.timeWithoutWorkingTime + "h in " + iterator.jobsWithoutWorkingTime.size() + " jobs)";
        log( message,
             null,
             application );

        message = iterator.closed + " ProjectPlannings of closed jobs skipped";
        log( message,
             null,
             application );
        
        message = iterator.existing + " jobs with existing JobPlannings skipped";
        log( message,
             null,
             application );
        
        // check migrated jobs
        log( "==========differences==========",
             null,
             application );
        
        // This message is logged only if no job differs by more than 0.01h; otherwise it is
        // replaced below.
        message = "ProjectPlannings were accurately moved to JobPlannings";
        
        // Both bounds start at zero, so min only goes below zero and max only above it. If every
        // difference has the same sign, the other bound stays at 0.
        double min = 0.0;
        double max = 0.0;
        int diffs = 0;
        
        // Verification covers each job that reached the migration step, including those whose
        // plannings were all skipped as past.
        for ( DocumentLink link : iterator.jobs )
        {
            try
            {
                Document jobDocument = application.load( link );
                String jobId = jobDocument.stringValue( "Job" );
                Job job = new Job( jobDocument );

                double estimated = jobDocument.doubleValue( "EstimatedTime" );
                if ( ignorePast )
                {
                    // Time from past plannings was never migrated, so it is removed from the
                    // target before comparing. Example: 40h estimated with 10h in the past should
                    // match 30h of job plannings.
                    Double pastTime = iterator.pastTimes.get( jobId );
                    if ( pastTime != null )
                    {
                        estimated -= pastTime.doubleValue();
                    }
                }
                
                JobPlannings jp = new JobPlannings( job );
                // The sum of the job's new plannings is compared with the estimated time, which
                // may have been reduced above.
                double planned = jp.getTime( null );
                
                if ( estimated != planned )
                {
                    double diff = planned - estimated;

                    // show only differences > 0.01h
                    if ( Math.abs( diff ) > 0.01 )
                    {
                        // Only differences above 0.01h count toward diffs and the min and max
                        // range.
                        diffs++;
                        
                        if ( diff < min )
                        {
                            min = diff;
                        }
                        if ( diff > max )
                        {
                            max = diff;
                        }
                        log( job + ": estimated time: " + estimated + " <-> job plannings: " + planned,
                             null,
                             application );
                    }
                }
            }
            catch ( DataNotFoundException ex )
            {
                // should not happen...
            }
        }
        
        // With at least one difference, the message reports the count and the widest negative and
        // positive gaps.
        if ( diffs > 0 )
        {
            message = diffs + " jobs have time differences between ProjectPlannings and JobPlannigs in a range between " +
                      min + "h and " + max + "h";
        }
        
        log( message,
             null,
             application );

        // Killed is checked after the summary so that partial statistics are still logged before
        // false is returned.
        if ( iterator.killed )
        {
            log( "migration was killed",
                 null,
                 application );
            return false;
        }
        
        log( "migration finished",
             null,
             application );
        
        return true;
    }


    /**
     * Logs with the throwable when there is one, else the message alone.
     */
    private void log( String message,
                      Throwable ex,
                      Application application )
    {
        if ( ex != null )
        {
            application.log( ex, message );
        }
        else
        {
            application.log( message );
        }
    }

    /**
     * Iterates through project plannings and creates daily job plannings
     */
    class ProjectPlanningIterator
            implements QueryIterator {
        /**
         * The iterator keeps its own application reference and loads its projectile, cache,
         * project cache and today's date once, in the constructor.
         */
        private Application application;
        private Projectile projectile;
        private ComputationCache comCache;
        private SortedMap<DateTime, Document> projectsCache;
        private DateTime today;

        // job id and has job plannings flag
        private Map<String, Integer> jobPlanningJobs = new HashMap<String, Integer>();
        
        // working time of each employee at each day
        private Map<String, Map<DateTime, Double>> workingTimes = new HashMap<String, Map<DateTime, Double>>();
        
        // links to migrated jobs
        public Set<DocumentLink> jobs = new HashSet<DocumentLink>();
        
        // job id and time to skip in estimated time (project planning is in the past)
        public Map<String, Double> pastTimes = new HashMap<String, Double>();

        // statistics
        public int ppCount = 0; // migrated plannings
        public int jpCount = 0; // saved plannings
        public int existing = 0; // jobs with existing job plannings
        public int past = 0; // plannings in the past
        public int closed = 0; // plannings of closed jobs
        public int loadErrors = 0; // load job errors
        public int saveErrors = 0; // save planning errors
        /**
         * Set when a stop request is seen; migrate then returns false.
         */
        public boolean killed = false;

        public int ppWithoutWorkingTime = 0; // plannings skipped due to no working time assigned in projectile
        public double timeWithoutWorkingTime = 0.0; // sum of time without working time
        public Set<String> jobsWithoutWorkingTime = new HashSet<String>(); // jobs without working time
        public int ppWithoutProject = 0; // plannings without project
        public Set<String> jobsWithoutProject = new HashSet<String>(); // jobs without project
        
        /**
         * Plannings seen so far, used for progress output every 100 rows against the precounted
         * amount.
         */
        private int count = 0;
        private int amount;
        private boolean ignorePast;
        /**
         * Job id of the previous row; a change of job marks a point where a stop request is
         * checked.
         */
        private String lastJob;

        public ProjectPlanningIterator(Application application, int amount, boolean ignorePast) {
            this.application = application;
            this.amount = amount;
            this.ignorePast = ignorePast;
            
            projectile = application.getComponentOfType( Projectile.class );
            comCache = ComputationCache.getInstance( application );
            projectsCache = comCache.getProjectsCache();
            today = application.getLocalTime().today();
        }

        /**
         * @see com.cyteto.v20.datastore.QueryIterator#iterate( com.cyteto.v20.document.Document, boolean )
         */
        public boolean iterate( Document document,
                                boolean useAccessControl )
        {
            // Progress is logged before counting the row, so the first entry reads 0.
            if ( count % 100 == 0 )
            {
                log( "ProjectPlannings checked: " + count + " / " + amount,
                     null,
                     application );
            }
            count++;
            
            DocumentLink jobLink = document.documentLinkValue( "Job" );
            String currentJob = document.stringValue( "Job" );
            
            // Stopping only at a job boundary means a job's plannings are not left half migrated.
            if ( lastJob == null || !lastJob.equals( currentJob ) )
            {
                lastJob = currentJob;

                if ( ThreadUtils.hasStopRequest() )
                {
                    killed = true;
                    // Returning false ends the query iteration early.
                    return false;
                }
            }
            
            Document jobDocument = null;
            try
            {
                jobDocument = application.load( jobLink );
            }
            catch ( Exception ex )
            {
                loadErrors++;
                log( "could not load job: " + jobLink,
                     ex,
                     application );
                // A job that fails to load is counted and logged, and iteration continues with the
                // next planning.
                return true;
            }
            
            // for performance reasons ignore plannings of closed jobs
            if ( !jobDocument.getValue( "Closed" ).isNull() )
            {
                // Plannings of closed jobs are counted and not migrated.
                closed++;
                return true;
            }

            Job job = new Job( jobDocument );
            String jobId = jobDocument.stringValue( "Job" );
            
            // A job without a project is only logged and counted; its planning is still migrated.
            Value project = jobDocument.getValue( "Project" );
            if ( project.isNull() )
            {
                ppWithoutProject++;
                jobsWithoutProject.add( jobId );
                log( "no project found for job: " + jobLink,
                     null,
                     application );
            }
            
            // do not create any job plannings for jobs with existing ones
            Integer hasJobPlannings = jobPlanningJobs.get( jobId );
            // The check for existing job plannings runs once per job id; the stored 1 or 0 is
            // reused for its later rows, so existing counts each job once.
            if ( hasJobPlannings == null )
            {
                JobPlannings jobPlannings = job.getJobPlannings();
                hasJobPlannings = jobPlannings.hasPlannings( comCache ) ? 1 : 0;
                if ( hasJobPlannings == 1 )
                {
                    existing++;
                }
                jobPlanningJobs.put( jobId,
                                     hasJobPlannings );
            }
            if ( hasJobPlannings == 1 )
            {
                return true;
            }
            
            // The job is recorded for verification here, before the past check, so fully past jobs
            // are also verified.
            jobs.add( jobLink );

            // The start time point comes from either a relative position in the job or a day
            // offset from the job start; see absoluteTimepoint.
            PersonDayTime start = ProjectPlanningUtils.absoluteTimepoint( job,
                                                                          document.doubleValue( "RelativeStart" ),
                                                                          document.doubleValue( "StartDay" ),
                                                                          true );
            // A start at day fraction 1.00, rounded to two places, means no work that day, so load
            // begins the next day.
            DateTime startDate = new DateTime( start.getDay() );
            // if the start is at the end of its day the next day will be the first day of load
            if ( Value.round( start.getTime().getTime(),
                              2 ) == 1 )
            {
                startDate.add( Calendar.DAY_OF_YEAR,
                               1 );
            }
            
            PersonDayTime end = ProjectPlanningUtils.absoluteTimepoint( job,
                                                                        document.doubleValue( "RelativeEnd" ),
                                                                        document.doubleValue( "EndDay" ),
                                                                        true );
            // Likewise an end at fraction 0.00 means the previous day is the last day of load.
            DateTime endDate = new DateTime( end.getDay() );
            // if the end is at the beginning of its day the previous day will be the last day of load
            if ( Value.round( end.getTime().getTime(),
                              2 ) == 0 )
            {
                endDate.add( Calendar.DAY_OF_YEAR,
                             -1 );
            }

            double jobEstimated = job.getEstimatedTime();
            // RelativeTime is a percentage of the job's estimated time. Example: 40h estimated and
            // 25 percent gives 10h for this planning.
            double ppTime = jobEstimated * document.doubleValue( "RelativeTime" ) / 100.0;
            
            // When past plannings are ignored, a planning whose last load day is before today is
            // not migrated. Its time is added to pastTimes so the check in migrate can take it off
            // the estimate.
            if ( ignorePast && endDate.compare( today ) < 0 )
            {
                past++;
                
                // store time to remove from estimated time of job
                Double pastTime = pastTimes.get( jobId );
                if ( pastTime == null )
                {
                    pastTime = 0.0;
                }
                pastTime += ppTime;
                pastTimes.put( jobId,
                               pastTime );
                return true;
            }
            
            Employee employee = job.getEmployee();
            // The span includes both ends; a start and end on the same day gives 1.
            int days = (int)startDate.daysUntil( endDate ) + 1;
            // This call must run before isWorkingDay below, because it fills the per-employee
            // working-time cache that isWorkingDay reads.
            int workingDays = getWorkingDays( employee,
                                              startDate,
                                              days );
            
            // With no working day in the span, the time is not planned at all; it is counted and
            // logged instead.
            if ( workingDays == 0 )
            {
                ppWithoutWorkingTime++;
                timeWithoutWorkingTime += ppTime;
                jobsWithoutWorkingTime.add( jobId );
                
                String message = "no working days available for " + employee + " on " + job + " in time span " +
                                 startDate.getDateString() + "-" + endDate.getDateString();
                message += " will skip planning '" + document + "' (" + ppTime + "h)";
                log( message,
                     null,
                     application );
            }
            else
            {
                // Example: 10h over 5 calendar days with 4 working days gives 2.5h on each working
                // day and nothing on the non-working day.
                double time = ppTime / workingDays;

                // ppCount counts plannings that were split into days, even if some of their daily
                // saves fail.
                ppCount++;
                
                DateTime date = new DateTime( startDate );
                for ( int i = 0; i < days; i++ )
                {
                    if ( isWorkingDay( employee,
                                       date ) )
                    {
                        // Each working day gets its own JobPlanning holding the job link, a copy
                        // of the date and the day's share of time.
                        Document planning = application.create( "JobPlanning" );
                        planning.setValue( "Job",
                                           jobLink );
                        planning.setValue( "Date",
                                           new DateTime( date ) );
                        planning.setValue( "Time",
                                           time );
    
                        try
                        {
                            // A failed save is counted and logged, and the loop goes on with the
                            // next day.
                            planning.save( true );
                            jpCount++;
                        }
                        catch ( Exception ex )
                        {
                            saveErrors++;
                            log( "could not save planning: " + planning,
                                 ex,
                                 application );
                        }
                    }
                    
                    // The date object is moved in place, which is why a copy is stored in each
                    // planning.
                    date.add( Calendar.DAY_OF_YEAR,
                              1 );
                }
            }

            return true;
        }

        /**
         * Counts days with positive planned working time from start over days calendar days, and
         * caches each day's value per employee id. Example: days 5 with Monday to Friday positive
         * and a weekend in the span gives fewer than 5.
         */
        private int getWorkingDays(Employee employee, DateTime start, int days)
        {
            Map<DateTime, Double> workingTime = workingTimes.get( employee.getId() );
            if ( workingTime == null )
            {
                workingTime = new HashMap<DateTime, Double>();
                workingTimes.put( employee.getId(),
                                  workingTime );
            }
            
            int result = 0;
            DateTime date = new DateTime( start );
            
            for ( int i=0; i<days; i++ )
            {
                // The cache key is the moving date object, so a new DateTime copy is stored at
                // each put to keep the keys from changing.
                Double time = workingTime.get( date );
                
                if ( time == null )
                {
                    time = employee.findPlannedWorkingTime( projectile,
                                                            date.getTime(),
                                                            comCache,
                                                            true,
                                                            false, Employee.FindContract.ONLY_SUITABLE,
                                                            projectsCache );
                    workingTime.put( new DateTime( date ),
                                     time );
                }
                
                // Any positive working time counts as a full working day, however few hours it
                // holds.
                if ( time.doubleValue() > 0.0 )
                {
                    result++;
                }
                
                date.add( Calendar.DAY_OF_YEAR,
                          1 );
            }
            
            return result;
        }
        
        /**
         * Reads only the cache from getWorkingDays and never asks the employee directly. An
         * uncached day or employee counts as not working.
         */
        private boolean isWorkingDay(Employee employee, DateTime date)
        {
            Map<DateTime, Double> workingTime = workingTimes.get( employee.getId() );
            
            if ( workingTime != null )
            {
                Double time = workingTime.get( date );
                return time != null && time.doubleValue() > 0.0;
            }
            
            return false;
        }
    }
}
