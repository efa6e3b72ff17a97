package de.norvovex.pmkernel;

import java.util.Collection;

/**
 * A strategy used for project planning, includes all priority modes
 * as well as options used for the planning algorithm.
 */
public interface ProjectPlanningStrategy {

    public final static boolean DEFAULT_CONSIDER_TRACKED_TIME = false ;
    public final static boolean DEFAULT_CLOSED_JOBS_AS_TRACKED = false ;

    /**
     * With 0.75 a job keeps 75% of the contested time, and the other 25% goes to lower-priority
     * jobs that overlap it.
     */
    public final static double DEFAULT_COOPERATIVE_DECREASEFACTOR = 0.75 ;

    public final static boolean DEFAULT_APPLY_EMPLOYEE_RESTRICTIONS = true ;
    
    /**
     * Used together with the minimum hours per job to limit how often employees switch between
     * jobs in a day.
     */
    public final static int DEFAULT_MAX_JOBS_PER_DAY = 3 ;
    
    public final static int DEFAULT_MIN_HOURS_PER_JOB = 2 ;

    /**
     * Priority modes are kept as a collection and can be cleared and added one at a time.
     */
    public void clearPriorityModes() ;

    public Collection<PriorityMode> getPriorityModes() ;
    
    public void addPriorityMode( PriorityMode priorityMode ) ;
    
    /**
     * Returns the configured consumption mode for the
     * planning.
     * 
     * @return Never null
     */
    public ConsumptionMode getConsumptionMode() ;
    
    /**
     * The maximum number of jobs per day per employee to consider.
     * Negative values will be interpreted as a system that has no
     * restriction.
     * 
     * @return Any integer value
     */
    public int getMaxJobsPerDay() ;
    
    /**
     * The minimum number of hours to use when assiging jobs to employees.
     * This ensures that there is not much switching between jobs. 
     * 
     * @return Any floating point value (>=0)
     */
    public double getMinHoursPerJob() ;
    
    /**
     * Specifies how much time will be left to the other jobs
     * when distributing time to overlapping jobs. Default value is
     * 0.75, which means 25% will be distributed to other, lower priority
     * jobs if possible.
     * 
     * @return Any value in range 0...1
     */
    public double getCooperativeDecreaseFactor() ;
    
    public boolean getApplyEmployeeRestrictions() ;
    public void setApplyEmployeeRestrictions( boolean value ) ;
        
    /**
     * Returns the configured setting regarding the use of
     * already tracked times. <code>if( getConsiderTrackedTime() )</code> then the value of 
     * <code>getClosedJobsAsTracked()</code> determines what happens.
     * 
     * @return True if tracked times should be removed from the job times
     */
    public boolean getConsiderTrackedTime() ;
    
    /**
     * If enabled, then closed jobs are not planned. However, their total remaining
     * times are taken as tracked time to disable their influence.
     * If disabled, then closed jobs are planned as usual (except their remaining times
     * being zero), and tracked times are excluded if <code>getConsiderTrackedTime() == true</code>.
     * Closed jobs are closed*, cancelled* and lost.
     * 
     * @return True if already closed jobs are not planned again and tracked times are assumed to be that of the closed jobs' remaining times 
     */
    public boolean getClosedJobsAsTracked() ;

    /**
     * Prevents that planning entries are generated in the past.
     * 
     * @return True if no planning should happen in the past
     */
    public boolean getNoPlanningInThePast() ;
    

    /**
     * Can be used to adjust job start dates that occur in the past to the current planning date.
     * 
     * @return True to adjust job start dates in the past to the current date.
     */
    public boolean getFixJobStartsInThePast() ;
    
}
