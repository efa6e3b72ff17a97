/*
 * Holds a project's plain fields and relations, loading the cached relations through their
 * abstract load methods when a getter finds the field null, and builds operations on the project
 * tree on top of them. Tree methods recurse through getSubprojects: the findAll methods gather
 * processes, milestones, jobs and budgets depth first, flatten lays the tree out in one list per a
 * FlatListConfiguration, calculate spreads each employee's remaining job time over the coming
 * days, and calculateAndAddProjectStates saves a progress State per project. Setters can preload
 * or reset a cached relation, and identity rests on an entity address built once.
 */
package de.norvovex.pmkernel.data;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.DayPlan;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.State;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.util.FlatListUtils;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.List;

public abstract class ProjectData implements Project {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Cached parent; getParentProject never loads it for a top project, and getParentProjectRef
     * reads it without any loading.
     */
    private Project parentProject;

    public Project getParentProject() {
        // A top project has no parent, so this answers null before the cache is consulted and
        // without calling loadParentProject.
        if ( getIsTopProject() ) {
            return null;
        }
        if ( parentProject == null ) {
            loadParentProject();
        }
        return parentProject;
    }

    /**
     * Raw field for subclasses, with neither the top check nor loading; null until set or loaded.
     */
    protected Project getParentProjectRef() {
        return parentProject;
    }

    public void setParentProject( Project parentProject ) {
        this.parentProject = parentProject;
    }

    protected abstract void loadParentProject();

    /**
     * Delegates to getJobs with a null cache; every tree method in this class reaches the jobs
     * through this call.
     */
    public EntityList<Job> getJobs() {
        return getJobs( null );
    }

    /**
     * Abstract loader for jobs, taking an entity cache unlike the other loaders.
     */
    protected abstract void loadJobs( EntityCache cache );

    private EntityList<Budget> budgets;

    public EntityList<Budget> getBudgets() {
        if ( budgets == null ) {
            loadBudgets();
        }
        return budgets;
    }

    public void setBudgets( EntityList<Budget> budgets ) {
        this.budgets = budgets;
    }

    protected abstract void loadBudgets();

    private Currency currency;

    public Currency getCurrency() {
        if ( currency == null ) {
            loadCurrency();
        }
        return currency;
    }

    public void setCurrency( Currency currency ) {
        this.currency = currency;
    }

    protected abstract void loadCurrency();



    
    /**
     * Each SAP value below has its own has-flag, defaulting to false, kept apart from the value
     * itself.
     */
    private boolean hasSapCommissionType = false;

    public boolean getHasSapCommissionType() {
        return hasSapCommissionType;
    }

    public void setHasSapCommissionType(boolean hasSapCommissionType) {
        this.hasSapCommissionType = hasSapCommissionType;
    }
    
    private String sapCommissionType;

    public String getSapCommissionType() {
        return sapCommissionType;
    }

    public void setSapCommissionType( String sapCommissionType ) {
        this.sapCommissionType = sapCommissionType;
    }

    
    private boolean hasSapCompany = false;

    public boolean getHasSapCompany() {
        return hasSapCompany;
    }

    public void setHasSapCompany(boolean hasSapCompany) {
        this.hasSapCompany = hasSapCompany;
    }

    private String sapCompany;

    public String getSapCompany() {
        return sapCompany;
    }

    public void setSapCompany( String sapCompany ) {
        this.sapCompany = sapCompany;
    }

    
    private boolean hasSapCostCenter0010 = false;
    
    private CostCenter sapCostCenter0010;

    
    private boolean hasSapCostCenter0050 = false;
    
    private CostCenter sapCostCenter0050;

    private boolean external;

    public boolean getExternal() {
        return external;
    }

    public void setExternal( boolean external ) {
        this.external = external;
    }

    /**
     * Activity as a string; calculate with addOnlyActiveJobs keeps only jobs whose project returns
     * exactly "Active" here, compared case-sensitively.
     */
    private String active;

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public EntityType getEntityType() {
        return EntityType.PROJECT;
    }

    /**
     * Type string, a space and the id; with includeType false the leading space remains.
     */
    public String getCaption(boolean includeType) {
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    /**
     * Equal exactly when the entity addresses are equal; the argument has to be an Entity because
     * it is cast before comparing.
     */
    public boolean equals( Object obj ) {
        return getEntityAddress().equals( ((Entity) obj).getEntityAddress() );
    }

    private EntityAddress entityAddress;

    /**
     * Made from this project once on first call and then reused by hashCode and equals.
     */
    public EntityAddress getEntityAddress() {
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public String toString() {
        return getCaption(true);
    }

    
    private EntityList<Milestone> milestones;

    public EntityList<Milestone> getMilestones() {
        if ( milestones == null ) {
            loadMilestones();
        }
        return milestones;
    }

    public void setMilestones( EntityList<Milestone> milestones ) {
        this.milestones = milestones;
    }

    protected abstract void loadMilestones();

    /**
     * Raw list of states; calculateAndAddProjectStates appends each new State here after saving
     * it.
     */
    private EntityList states;

    public EntityList getStates() {
        if ( states == null ) {
            loadStates();
        }
        return states;
    }

    public void setStates( EntityList states ) {
        this.states = states;
    }

    protected abstract void loadStates();

    private EntityList<Project> subprojects;

    /**
     * One level of child projects; findAllProcesses, the other findAll methods, flatten and
     * calculateAndAddProjectStates recurse through it.
     */
    public EntityList<Project> getSubprojects() {
        if ( subprojects == null ) {
            loadSubprojects();
        }
        return subprojects;
    }

    public void setSubprojects( EntityList<Project> subprojects ) {
        this.subprojects = subprojects;
    }

    protected abstract void loadSubprojects();

    private Date projectBeginDatePlanning;

    public Date getProjectBeginDatePlanning() {
        return projectBeginDatePlanning;
    }

    public void setProjectBeginDatePlanning(Date projectBeginDatePlanning) {
        this.projectBeginDatePlanning = projectBeginDatePlanning;
    }

    private Date projectEndDatePlanning;

    public Date getProjectEndDatePlanning() {
        return projectEndDatePlanning;
    }

    public void setProjectEndDatePlanning(Date projectEndDatePlanning) {
        this.projectEndDatePlanning = projectEndDatePlanning;
    }

    private boolean preventProjectPlanning;

    public boolean getPreventProjectPlanning() {
        return preventProjectPlanning;
    }

    public void setPreventProjectPlanning(boolean preventProjectPlanning) {
        this.preventProjectPlanning = preventProjectPlanning;
    }

    private Project topProject;

    /**
     * Loaded whenever the cache is null, with no shortcut for a top project.
     */
    public Project getTopProject() {
        if ( topProject == null ) {
            loadTopProject();
        }
        return topProject;
    }

    public void setTopProject( Project topProject ) {
        this.topProject = topProject;
    }

    protected abstract void loadTopProject();

    private Customer customer;

    public Customer getCustomer() {
        if ( customer == null ) {
            loadCustomer();
        }
        return customer;
    }

    public void setCustomer( Customer customer ) {
        this.customer = customer;
    }

    protected abstract void loadCustomer();

    private Unit unit;

    public Unit getUnit() {
        if ( unit == null ) {
            loadUnit();
        }
        return unit;
    }

    protected abstract void loadUnit();

    public void setUnit( Unit unit ) {
        this.unit = unit;
    }

    private String typeCommission;

    public String getTypeCommission() {
        return typeCommission;
    }

    public void setTypeCommission(String typeCommission) {
        this.typeCommission = typeCommission;
    }

    private String priority;

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Text for diagnostics: the caption, the planned begin and end dates, this project's hash code
     * in parentheses and the hash of its document in brackets; it casts this to ProjectDocument,
     * so it is only callable on projects that also are documents.
     */
    public String debug() {
        return toString() + " " + new DateTime( getProjectBeginDatePlanning() ).getDateString()
                + " - " + new DateTime( getProjectEndDatePlanning() ).getDateString()
                + " (" + hashCode() + ") ["
                + ( (ProjectDocument ) this ).getDocument().hashCode() + "]";
    }

    /**
     * The processes the project's own jobs belong to, each once, in the order of the jobs.
     */
    public EntityList<de.norvovex.pmkernel.Process> getProcesses() {
        EntityList<de.norvovex.pmkernel.Process> processes = new EntityListImpl<de.norvovex.pmkernel.Process>();
        for ( Job job : getJobs() ) {
            de.norvovex.pmkernel.Process process = job.getProcess();
            // Duplicates are judged by id through find, not by object identity.
            if ( process != null && processes.find( process.getId() ) == null ) {
                processes.add( process );
            }
        }
        return processes;
    }

    /**
     * Same list as getProcesses, built anew on each call.
     */
    public EntityList<de.norvovex.pmkernel.Process> findProcesses() {
        return getProcesses();
    }

    /**
     * The processes of the project and of all its subprojects.
     */
    public EntityList<de.norvovex.pmkernel.Process> findAllProcesses() {
        EntityList<de.norvovex.pmkernel.Process> processes = new EntityListImpl<de.norvovex.pmkernel.Process>();
        // This project's processes come first, then each subproject's whole collection in
        // subproject order, so the tree is listed depth first; the id check of getProcesses
        // applies within each project.
        processes.addAll( getProcesses() );
        for ( Project subproject : getSubprojects() ) {
            processes.addAll( subproject.findAllProcesses() );
        }
        return processes;
    }

    /**
     * The milestones of the project and of all its subprojects.
     */
    public EntityList<Milestone> findAllMilestones() {
        EntityList<Milestone> milestones = new EntityListImpl<Milestone>();
        // Depth first: own milestones, then each subproject's full list in turn.
        milestones.addAll( getMilestones() );
        for ( Project subproject : getSubprojects() ) {
            milestones.addAll( subproject.findAllMilestones() );
        }
        return milestones;
    }

    /**
     * The jobs of the project and of all its subprojects.
     */
    public EntityList<Job> findAllJobs() {
        EntityList<Job> jobs = new EntityListImpl<Job>();
        // Own jobs, then each subproject's full list in turn; calculate,
        // calculateAndAddProjectStates and both tracking lookups rely on this walk.
        jobs.addAll( getJobs() );
        for ( Project subproject : getSubprojects() ) {
            jobs.addAll( subproject.findAllJobs() );
        }
        return jobs;
    }

    /**
     * The budgets of the project and of all its subprojects.
     */
    public EntityList<Budget> findAllBudgets() {
        EntityList<Budget> budgets = new EntityListImpl<Budget>();
        // Same depth-first order as the other findAll methods.
        budgets.addAll( getBudgets() );
        for ( Project subproject : getSubprojects() ) {
            budgets.addAll( subproject.findAllBudgets() );
        }
        return budgets;
    }

    /**
     * The earliest time tracking on a job of the project or its subprojects, null without any.
     */
    public Date findFirstTracking() {
        // Each job's own earliest tracking is folded in with DateUtils.getMin over all jobs of the
        // tree.
        Date first = null;
        for ( Job job : findAllJobs() ) {
            first = DateUtils.getMin( first, job.findFirstTracking() );
        }
        return first;
    }

    /**
     * The latest time tracking on a job of the project or its subprojects, null without any.
     */
    public Date findLastTracking() {
        // Mirror of findFirstTracking, using DateUtils.getMax over each job's last tracking.
        Date last = null;
        for ( Job job : findAllJobs() ) {
            last = DateUtils.getMax( last, job.findLastTracking() );
        }
        return last;
    }

    /**
     * The entities of the project tree in one list: the project itself (with includeRoot and
     * includeProjects), then for each entity type in the configured order that type's entities
     * of this project, each kind sorted by its comparator; processes are followed by their jobs
     * when jobs are shown inside processes, and the project type stands for the subprojects, each
     * flattened the same way. A comparator of the configuration sorts the whole list at the end.
     */
    public List<Entity> flatten( FlatListConfiguration configuration ) {
        List<Entity> result = new ArrayList<Entity>();
        // The root is passed in with the configuration's includeRoot; nested subprojects are
        // always passed true, so includeRoot affects only this top call.
        flatten( configuration, configuration.getIncludeRoot(), result );
        // When a comparator is set, the whole list is re-sorted, and the per-type order and the
        // placement of jobs right after their process no longer decide positions.
        if ( configuration.getComparator() != null ) {
            Collections.sort( result, configuration.getComparator() );
        }
        return result;
    }

    /**
     * Appends to the shared result rather than returning a list, so nested subprojects add in
     * place without copying.
     */
    private void flatten( FlatListConfiguration configuration, boolean includeSelf, List<Entity> result ) {
        List<EntityType> order = configuration.getOrder();
        // Jobs are nested under processes only if the configuration asks for it and both types
        // appear in the order; otherwise processes and jobs each get their own section.
        boolean jobsInsideProcesses = configuration.getShowJobsInsideProcesses()
            && order.contains( EntityType.PROCESS ) && order.contains( EntityType.JOB );
        // Both conditions are needed: includeProjects false leaves out the root and every
        // subproject entry, while their contents are still added.
        if ( includeSelf && configuration.getIncludeProjects() ) {
            result.add( this );
        }
        // Each type is handled at its position in the order; types other than the four below add
        // nothing, and a type listed twice adds its entities twice.
        for ( EntityType type : order ) {
            if ( type == EntityType.PROCESS ) {
                // Example with the order process then job and jobs shown inside processes: process
                // P with jobs J1 and J2 and a loose job J3 give P, J1, J2, then J3, since the job
                // pass below skips J1 and J2 as they have a process.
                for ( de.norvovex.pmkernel.Process process : sorted( getProcesses(), configuration.getProcessComparator() ) ) {
                    result.add( process );
                    if ( jobsInsideProcesses ) {
                        // Nested jobs are the process's own job list, sorted by the job
                        // comparator, not a filter of this project's jobs.
                        result.addAll( sorted( process.getJobs(), configuration.getJobComparator() ) );
                    }
                }
            }
            else if ( type == EntityType.JOB ) {
                for ( Job job : sorted( getJobs(), configuration.getJobComparator() ) ) {
                    // Jobs already listed under a process are skipped here; a job whose process is
                    // null is always listed.
                    if ( !jobsInsideProcesses || job.getProcess() == null ) {
                        result.add( job );
                    }
                }
            }
            else if ( type == EntityType.MILESTONE ) {
                result.addAll( sorted( getMilestones(), configuration.getMilestoneComparator() ) );
            }
            else if ( type == EntityType.PROJECT ) {
                for ( Project subproject : sorted( getSubprojects(), configuration.getProjectComparator() ) ) {
                    // A ProjectData subproject is flattened into the same result with itself
                    // included; any other Project is asked for its own flattened list, which is
                    // appended as returned.
                    if ( subproject instanceof ProjectData ) {
                        ( (ProjectData) subproject ).flatten( configuration, true, result );
                    }
                    else {
                        result.addAll( subproject.flatten( configuration ) );
                    }
                }
            }
        }
    }

    private static <E extends Entity> List<E> sorted( List<E> entities, Comparator comparator ) {
        // Sorts a copy, so the entity's own list keeps its order; a null comparator returns the
        // copy in its original order.
        List<E> result = new ArrayList<E>( entities );
        if ( comparator != null ) {
            Collections.sort( result, comparator );
        }
        return result;
    }

    /**
     * Plans the open jobs of the project tree forward from the day of now: day by day each
     * employee's planned working time of the day is shared among his jobs that still have time
     * left (estimated less tracked time) by the day plan of the strategy, until no time is left
     * (for at most ten years). Fixed jobs keep their dates; closed jobs are left out with
     * removeClosedJobs, jobs of a project that is not active with addOnlyActiveJobs, employees who
     * are not active unless usePassiveEmployees. With writeState each planned job gets the span
     * of its planned days as begin and end.
     */
    public void calculate( Projectile projectile, Date now, ProjectPlanningStrategy planningStrategy,
                           boolean writeState, CalculationProtocol protocol, boolean usePassiveEmployees,
                           boolean addOnlyActiveJobs, boolean removeClosedJobs, double workingHoursDay ) {
        // One computation cache from the projectile is shared by every working-time lookup and day
        // plan below.
        ComputationCache computationCache = projectile.getComputationCache();
        // Insertion-ordered maps keep employees and their jobs in the order findAllJobs yields
        // them, which is the order the day plan receives.
        Map<Employee, Map<Job, Double>> open = new LinkedHashMap<Employee, Map<Job, Double>>();
        for ( Job job : findAllJobs() ) {
            Employee employee = job.getEmployee();
            // Since && binds tighter than ||, each flag guards only its own test: a fixed job or
            // one without an employee is always skipped, the others only when their flag asks for
            // it.
            if ( job.getFixed() || employee == null
                 || removeClosedJobs && job.getClosed() != null
                 || addOnlyActiveJobs && job.getProject() != null && !"Active".equals( job.getProject().getActive() )
                 || !usePassiveEmployees && !employee.getActive() ) {
                continue;
            }
            // Remaining time is estimate minus tracked time, e.g. 10 estimated and 4 tracked leave
            // 6; jobs with nothing left, or overrun, are never planned and keep their dates.
            double left = job.getEstimatedTime() - job.getActualTime();
            if ( left > 0.0 ) {
                if ( !open.containsKey( employee ) ) {
                    open.put( employee, new LinkedHashMap<Job, Double>() );
                }
                open.get( employee ).put( job, left );
            }
        }
        // One day plan with the given strategy serves every employee.
        DayPlan dayPlan = new DayPlan();
        dayPlan.setStrategy( planningStrategy );
        for ( Map.Entry<Employee, Map<Job, Double>> entry : open.entrySet() ) {
            Map<Job, Double> left = entry.getValue();
            // Every job starts at offset 0.0; the map is handed to each plan call for this
            // employee.
            Map<Job, Double> startTimes = new HashMap<Job, Double>();
            for ( Job job : left.keySet() ) {
                startTimes.put( job, 0.0 );
            }
            Map<Job, Date> first = new HashMap<Job, Date>();
            Map<Job, Date> last = new HashMap<Job, Date>();
            // Starts from the date of now without its time and is advanced one calendar day per
            // loop pass.
            DateTime day = new DateTime( now ).dateOnly();
            // Stops once every job is used up or after 3660 days; days without planned working
            // time are skipped but still count toward that limit.
            for ( int days = 0; !left.isEmpty() && days < 3660; days++, day.add( java.util.Calendar.DATE, 1 ) ) {
                double capacity = entry.getKey().findPlannedWorkingTime( projectile, day.getTime(), computationCache,
                        Employee.FindContract.ONLY_SUITABLE, null );
                if ( capacity <= 0.0 ) {
                    continue;
                }
                // The day plan splits this day's capacity among the jobs still in left, with the
                // start offsets and the hours of a working day.
                SortedMap<Job, Double> planned = dayPlan.plan( left, startTimes, capacity, computationCache, true,
                        workingHoursDay );
                for ( Map.Entry<Job, Double> part : planned.entrySet() ) {
                    Job job = part.getKey();
                    // Jobs given no time today are skipped, so they neither open nor extend their
                    // planned span.
                    if ( part.getValue() <= 0.0 ) {
                        continue;
                    }
                    // The first day with time is kept, while the last is overwritten each day, so
                    // the two give the job's planned span.
                    if ( !first.containsKey( job ) ) {
                        first.put( job, day.getTime() );
                    }
                    last.put( job, day.getTime() );
                    double rest = left.get( job ) - part.getValue();
                    // A tiny tolerance drops a job whose rest is only rounding noise: 6.0 left
                    // minus 5.99999999999 planned is below it and removes the job, which would
                    // otherwise stay in left.
                    if ( rest > 0.0000001 ) {
                        left.put( job, rest );
                    }
                    else {
                        left.remove( job );
                    }
                }
            }
            if ( writeState ) {
                // Only jobs that got time on some day are written; start is the first day at day
                // part 0.0 and end the last day at day part 1.0.
                for ( Job job : first.keySet() ) {
                    job.setStartTimepoint( new PersonDayTime( first.get( job ), 0.0 ) );
                    job.setEndTimepoint( new PersonDayTime( last.get( job ), 1.0 ) );
                }
            }
        }
    }

    /**
     * Reports the state of the project and of each of its subprojects as of today: a new State
     * (made by the factory and saved) with the share in percent of the time tracked on the jobs of
     * the project tree in the tracked time plus the time to completion, or -1 where both are 0.
     */
    public void calculateAndAddProjectStates( EntityFactory factory, TimeTrackingCache cache )
        throws ApplicationException, DatastoreException {
        // One report date for this project; each subproject takes its own today in its recursive
        // call.
        Date today = new DateTime().dateOnly().getTime();
        double tracked = 0.0;
        double open = 0.0;
        for ( Job job : findAllJobs() ) {
            double actual = job.getActualTime();
            // The progress as of today gives the time to completion; when it has none, the
            // untracked rest of the estimate is used, never below 0.
            Double timeToCompletion = job.findProgress( today, cache ).getTimeToCompletion();
            tracked += actual;
            open += timeToCompletion != null ? timeToCompletion.doubleValue()
                : Math.max( 0.0, job.getEstimatedTime() - actual );
        }
        State state = (State) factory.create( EntityType.STATE );
        state.setProject( this );
        state.setReportDate( today );
        // Example: 30 tracked and 10 open give 30 / 40 * 100 = 75.0; with nothing tracked or open
        // the state is -1.0.
        state.setState( tracked + open > 0.0 ? tracked / ( tracked + open ) * 100.0 : -1.0 );
        // Saved before it is added to the cached states, which getStates may load first.
        state.save();
        getStates().add( state );
        // Each subproject then reports over its own tree, so a parent's share already includes the
        // jobs of its subprojects.
        for ( Project subproject : getSubprojects() ) {
            subproject.calculateAndAddProjectStates( factory, cache );
        }
    }

    /**
     * Hands each job of a process of the project its process.
     */
    public void linkJobsAndProcesses() {
        // Processes are found through the jobs that point to them, so a process that none of this
        // project's jobs refers to is not visited.
        for ( de.norvovex.pmkernel.Process process : getProcesses() ) {
            for ( Job job : process.getJobs() ) {
                job.setProcess( process );
            }
        }
    }

    public String debugDeep() {
        // Lays out the full tree with processes and jobs through the shared flatten, then renders
        // the list as text.
        FlatListConfiguration config = FlatListUtils.createConfigurationFullProcessesAndJobs();
        List flatList = flatten( config );
        return FlatListUtils.debugFlatList( flatList );
    }

    private boolean fixed;

    public boolean getFixed() {
        return fixed;
    }

    public void setFixed( boolean fixed ) {
        this.fixed = fixed;
    }

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber( String number ) {
        this.number = number;
    }

    private String costCenter;

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    private String category;

    public String getCategory() {
        return category;
    }

    public void setCategory( String category ) {
        this.category = category;
    }

    private String category3;

    public String getCategory3() {
        return category3;
    }

    public void setCategory3(String category3) {
        this.category3 = category3;
    }

    private String category4;

    public String getCategory4() {
        return category4;
    }

    public void setCategory4(String category4) {
        this.category4 = category4;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    private double projectTimePlanning;

    public double getProjectTimePlanning() {
        return projectTimePlanning;
    }

    public void setProjectTimePlanning(double projectTimePlanning) {
        this.projectTimePlanning = projectTimePlanning;
    }


    private double probability;

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    private double profitability;

    public double getProfitability() {
        return profitability;
    }

    private boolean hasSapOrderNo0010;
    
    public boolean getHasSapOrderNo0010() {
        return hasSapOrderNo0010;
    }

    public void setHasSapOrderNo0010(boolean hasSapOrderNo0010) {
        this.hasSapOrderNo0010 = hasSapOrderNo0010;
    }
    
    private String sapOrderNo0010;

    public String getSapOrderNo0010() {
        return sapOrderNo0010;
    }

    public void setSapOrderNo0010(String sapOrderNo0010) {
        this.sapOrderNo0010 = sapOrderNo0010;
    }

    private boolean hasSapOrderNo0050;
    
    public boolean getHasSapOrderNo0050() {
        return hasSapOrderNo0050;
    }

    public void setHasSapOrderNo0050(boolean hasSapOrderNo0050) {
        this.hasSapOrderNo0050 = hasSapOrderNo0050;
    }
    
    private String sapOrderNo0050;

    public String getSapOrderNo0050() {
        return sapOrderNo0050;
    }

    public void setSapOrderNo0050(String sapOrderNo0050) {
        this.sapOrderNo0050 = sapOrderNo0050;
    }

    private Date lastActivityChange;

    public Date getLastActivityChange() {
        return lastActivityChange;
    }

    public void setLastActivityChange(Date lastActivityChange) {
        this.lastActivityChange = lastActivityChange;
    }

    private EntityList<Employee> projectManagers;

    public EntityList<Employee> getProjectManagers() {
        if ( projectManagers == null ) {
            loadProjectManagers();
        }
        return projectManagers;
    }

    public void setProjectManagers(EntityList<Employee> projectManagers) {
        this.projectManagers = projectManagers;
    }

    protected abstract void loadProjectManagers();

    private EntityList<Employee> projectTeam;

    public EntityList<Employee> getProjectTeam() {
        if ( projectTeam == null ) {
            loadProjectTeam();
        }
        return projectTeam;
    }

    public void setProjectTeam(EntityList<Employee> projectTeam) {
        this.projectTeam = projectTeam;
    }

    protected abstract void loadProjectTeam();

    private Employee responsible;

    public Employee getResponsible() {
        if ( responsible == null ) {
            loadResponsible();
        }
        return responsible;
    }

    public void setResponsible( Employee responsible ) {
        this.responsible = responsible;
    }

    protected abstract void loadResponsible();

    public PersonDayTime getStartTimepoint() {
        // Pairs the planned begin date with getBeginTime as the part of the day.
        double dayPart = getBeginTime();
        return new PersonDayTime( getProjectBeginDatePlanning(), dayPart );
    }

    public PersonDayTime getEndTimepoint() {
        double dayPart = getEndTime();
        // With no end time stored the end is the full day, day part 1.0, the same part calculate
        // writes as a job's end.
        if ( getIsNull_EndTime() ) {
            dayPart = 1.0d;
        }
        return new PersonDayTime( getProjectEndDatePlanning(), dayPart );
    }

    /**
     * Writes both halves that getStartTimepoint reads.
     */
    public void setStartTimepoint( PersonDayTime start ) {
        setProjectBeginDatePlanning( start.getDay() );
        setBeginTime( start.getPersonTime() );
    }

    /**
     * Writes the date and end time that getEndTimepoint reads back.
     */
    public void setEndTimepoint( PersonDayTime end ) {
        setProjectEndDatePlanning( end.getDay() );
        setEndTime( end.getPersonTime() );
    }

}
