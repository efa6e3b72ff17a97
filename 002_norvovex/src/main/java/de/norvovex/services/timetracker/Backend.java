/*
 * Operations of a time-tracking service, each taking the calling application and answering with a
 * Result. They cover user setup, timer start and stop, adding, updating or deleting time periods
 * by integer id, lookups of jobs, customers and employees, reload, and come and leave bookings.
 */
package de.norvovex.services.timetracker;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.services.web.WsDate;

public interface Backend {

    public Result initUser( Application application, String userId, WsDate beta );

    public Result getTimes( Application application );

    public Result getJobs( Application application );

    /**
     * Starts the timer on the job given by its id; stop takes no id.
     */
    public Result start( Application application, String jobId );

    public Result stop( Application application );

    public Result getTimer( Application application );

    public Result add( Application application, TimePeriodSet timePeriodSet );

    public Result update( Application application, int id, TimePeriodSet timePeriodSet );

    public Result delete( Application application, int id );

    public Result getCustomers( Application application );

    public Result getEmployees( Application application );

    public Result reload( Application application );

    public Result come( Application application );

    public Result leave( Application application );

    public Result comeAndGo( Application application );
}
