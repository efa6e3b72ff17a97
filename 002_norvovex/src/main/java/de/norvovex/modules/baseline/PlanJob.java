/*
 * Works out how many hours a plan job contributes to a date window. getJobPlanningTime adds up the
 * job's PlanJobPlanning records inside the window. It falls back to getEstimatedWorkingTime only
 * when the job has no such records at all. The estimate spreads the job's EstimatedTime over its
 * planning period, in proportion to the working days of the employee's branch calendar that fall
 * in the window. getProject and getTopProject follow the job's project links and log any failure
 * instead of throwing it.
 */
package de.norvovex.modules.baseline;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

public class PlanJob {

    /**
     * The wrapped job document; every method reads its fields and its application from here.
     */
    protected Document job;
    /**
     * Filled on the first call to getProjectile and reused after that.
     */
    private Projectile lazyProjectile;

    public PlanJob( Document document ) {
        job = document;
    }

    
    /**
     * Returns the part of EstimatedTime that falls between start and end, prorated by working
     * days, and either bound may be null to leave that side open. Example: 40 estimated hours, a
     * planning period of 5 working days at 8 hours (maxTime 40) and a window covering 3 of those
     * days (maxTimeDuring 24) give 24 / 40 * 40 = 24 hours.
     */
    public double getEstimatedWorkingTime( DateTime start, DateTime end ) throws DatastoreException {
        String timeField = "EstimatedTime";
        Document employee = null;

        if ( !job.hasValue(timeField) ) {
            throw new IllegalArgumentException( "Field '" + timeField + "' is not available in document Job" );
        }

        double totalTime = job.doubleValue( timeField );
        Application application = job.getApplication();

        // A negative estimate is treated as no work.
        if ( totalTime < 0.0 ) {
            totalTime = 0.0;
        }

        // With no window at all, the full estimate is returned without needing an employee, a
        // calendar or planning dates.
        if ( start == null && end == null ) {
            return totalTime;
        }

         try {
            //Get selected employee
            DocumentLink employeeLink = job.documentLinkValue(
                    "Employee" );

            if ( employeeLink != null ) {
                // Access checks are switched off on the link so that resolving the employee does
                // not depend on the current user's rights.
                employeeLink.setAccessControl( false );
            }
            // An AccessException here leaves employee null, which is then reported below as an
            // unset employee.
            employee = application.getDocument( employeeLink );
        } catch ( AccessException ex ) {
        }

        if ( employee == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Employee of job was not set: $0", job.getDisplayName() ) );
        }
        String filiale = employee.stringValue( "Filiale" );

        //Get correct calendar
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // The calendar is chosen by the employee's Filiale value, so working days and hours per
        // day come from that branch.
        Calendar calendar = projectile.getCalendar( filiale );
        if ( calendar == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Calendar of employee was not found: $0", employee.getDisplayName() ) );
        }

        //Get planning start/end date
        DateTime planStart = job.dateTimeValue( "BeginDatePlanning" );
        DateTime planEnd = job.dateTimeValue( "EndDatePlanning" );

        //Exception null values of both dates
        if ( planStart == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Begin date of job was not set: $0", job.getDisplayName() ) );
        }
        if ( planEnd == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "End date of job was not set: $0", job.getDisplayName() ) );
        }

        //final end date is excluded in date period, so add one day
        planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        //Calculate working time of this planning period
        double maxTime = calendar.getWorkingDays( getProjectile(), employee, planStart, planEnd ) * calendar.getWorkingHoursDay();

        // A period with no working time has nothing to spread the estimate over, and returning
        // here keeps the division below from dividing by zero.
        if ( maxTime == 0.0 ) {
            return 0.0;
        }

        // Narrows the planning period to the requested window, starting with the requested start.
        if ( start != null
                && planStart.compare( start ) == -1 ) {
            planStart = new DateTime( start );
        }
        // The requested end gets the same extra day as the planning end, so the end date of the
        // window counts as included.
        if ( end != null
                && planEnd.compare( end ) == 1 ) {
            planEnd = new DateTime( end );
            planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        }

        //Calculate working time between requested dates
        double maxTimeDuring = calendar.getWorkingDays( getProjectile(), employee, planStart, planEnd ) * calendar.getWorkingHoursDay();
        if ( maxTimeDuring == 0.0 ) {
            return 0.0;
        }

        //Divide with whole planning time
        return maxTimeDuring / maxTime * totalTime;

    }

    /**
     * Returns the hours booked in this job's PlanJobPlanning records whose Date lies between start
     * and end, and either bound is optional. When no record falls in range, a one-record probe
     * decides the result. It is 0 if the job has plannings elsewhere, and the estimate from
     * getEstimatedWorkingTime if the job has none at all.
     */
    public double getJobPlanningTime( DateTime start, DateTime end ) throws DatastoreException {
        double plan = 0.0d;
        Application application = job.getApplication();
        CollectionDocument planJobPlannings = new CollectionDocument( application );
        DocumentTemplate pjp = application.getTemplate( "PlanJobPlanning" );
        // Without the PlanJobPlanning template the collection stays empty, so control goes
        // straight to the probe below.
        if ( pjp != null ){
            Query query = Query.create( false, "PlanJobPlanning" );
            query.add( "PlanJob", "=", new Value( job.createDocumentLink() ) );
            if ( start != null ) {
                query.add( "Date", ">=", new Value( start ) );
            }
            if ( end != null ) {
                query.add( "Date", "<=", new Value( end ) );
            }
            planJobPlannings = application.performQuery( query );
        }
        
        if ( planJobPlannings.getDocumentCount() < 1 ) {
            Query query = Query.create( false, "PlanJobPlanning" );
            query.add( "PlanJob", "=", new Value( job.createDocumentLink() ) );
            // Only whether any record exists matters here, so one result is enough.
            query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
            CollectionDocument allPJPs = application.performQuery( query );
            if ( allPJPs.getDocumentCount() < 1 ) {
                //no PJPs available - take estimated working time
                return getEstimatedWorkingTime(start, end);
            }
            return 0.0;
        }

        for ( Document planDoc : planJobPlannings ) {
            plan += planDoc.doubleValue( "Time" );
        }

        // Example: Time values 1.25, 2.5 and 0.3333 sum to 4.0833 and are rounded to 4.083.
        plan = Value.round( plan, 3 );

        return plan;
    }

    /**
     * Fetches the Projectile component from the job's application once and keeps it in
     * lazyProjectile.
     */
    private Projectile getProjectile() {
        if ( lazyProjectile == null ) {
            Application application = job.getApplication();
            lazyProjectile = application.getComponentOfType( Projectile.class );
        }
        return lazyProjectile;
    }

    /**
     * Follows the job's Project link. It returns null when no job is wrapped, and on any exception
     * it logs the error and returns null.
     */
    public Document getProject() {
        Document project = null;

        if ( job != null ) {
            Application application = job.getApplication();
            try {
                project = job.followLink( "Project", false );
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }
        return project;
    }

    /**
     * Uses the job's own TopProject link and, when that is empty, the TopProject link of the job's
     * project. Any exception along the way is logged and null is returned.
     */
    public Document getTopProject() {
        Document project = null;

        if ( job != null ) {
            Application application = job.getApplication();
            try {
                project = job.followLink( "TopProject", false );
                if ( project == null ) {
                    project = getProject();
                    project = project.followLink( "TopProject", false );
                }
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }
        return project;
    }
}
