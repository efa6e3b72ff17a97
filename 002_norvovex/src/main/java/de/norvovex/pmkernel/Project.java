/*
 * Declares the contract for a project entity: its place in a tree of projects through parent, top
 * and subproject links, its lists of jobs, processes, budgets, milestones and states, and its
 * commercial, planning and time-tracking attributes. Most members are paired getters and setters.
 * The other methods search across the project, flatten it into a list, link jobs and processes,
 * and run plan calculation or state derivation. Several property names match the field names that
 * ProjectCriteria.getProjectField returns, such as Active, Priority, Category, Probability and
 * ProjectTimePlanning, so a criterion can address these properties by name.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.List;

/**
 * A project
 * 
 */
public interface Project extends Entity {
	
	/**
	 * Commission types are plain strings, not constants of a dedicated type, so they must be
	 * compared with equals against getTypeCommission, and the last one contains spaces and an
	 * ampersand exactly as written.
	 */
	String TYPE_COMMISSION_HOSTING   = "Hosting";
	String TYPE_COMMISSION_EFFORT    = "Aufwand";
	String TYPE_COMMISSION_FIXED     = "Festpreis";
	String TYPE_COMMISSION_MIXED     = "Aufwand & Festpreis";

	public Project getParentProject() ;
	public void setParentProject( Project aValue ) ;
	public EntityList<Job> getJobs() ;
	public EntityList<Process> getProcesses() ;
	public EntityList<Job> getJobs(EntityCache cache) ;
	public void setJobs( EntityList<Job> aValue ) ;
	public EntityList<Budget> getBudgets() ;
	public void setBudgets( EntityList<Budget> aValue ) ;
	public Currency getCurrency() ;
	public void setCurrency( Currency aValue ) ;
	public boolean getExternal() ;
	public void setExternal( boolean aValue ) ;
	/**
	 * Activity is held as a String, the field that ProjectCriteria.ACTIVITY names as Active;
	 * ProjectActivity.forName turns such a string into its constant and yields UNKNOWN for
	 * anything unmatched.
	 */
	public String getActive() ;
	public void setActive( String aValue ) ;
	public EntityList<Milestone> getMilestones() ;
	public void setMilestones( EntityList<Milestone> aValue ) ;
	/**
	 * Raw EntityList, unlike the typed lists around it, so elements come back untyped and need
	 * casts.
	 */
	public EntityList getStates() ;
	public void setStates( EntityList aValue ) ;
	
	public EntityList<Process> findProcesses();
	public EntityList<Process> findAllProcesses();
	public EntityList<Milestone> findAllMilestones();
	public EntityList<Job> findAllJobs();
    public EntityList<Project> getSubprojects() ;
    public EntityList<Budget> findAllBudgets() ;
    public void setSubprojects( EntityList<Project> aValue ) ;
    public Date getProjectBeginDatePlanning() ;
    public void setProjectBeginDatePlanning( Date aValue ) ;
    public Date getProjectEndDatePlanning() ;
    public void setProjectEndDatePlanning( Date aValue ) ;
    public boolean getPreventProjectPlanning() ;
    public void setPreventProjectPlanning( boolean aValue ) ;
	public Project getTopProject() ;
	public void setTopProject( Project aValue ) ;
	
	/**
	 * Returns a java.util.List of the base Entity type, so callers must test and cast elements to
	 * use anything beyond Entity.
	 */
	public List<Entity> flatten(
	    FlatListConfiguration configuration);
	
	/**
	 * Four booleans and a double are passed by position, so swapping two flags still compiles;
	 * callers must keep the order writeState, real, includeChildren,
	 * calculateProjectStateOfProjects, then hourlyCosts.
	 */
	public void calculate(
	    Projectile projectile, Date now,
	    ProjectPlanningStrategy planningStrategy,
	    boolean writeState,
	    CalculationProtocol protocol,
	    boolean real,
	    boolean includeChildren,
	    boolean calculateProjectStateOfProjects,
	    double hourlyCosts );
	
    public Date findFirstTracking() ;
    public Date findLastTracking() ;
    public Customer getCustomer() ;
    public void setCustomer( Customer aValue ) ;
    public String getTypeCommission() ;
    public void setTypeCommission( String aValue ) ;
    public String getPriority() ;
    public void setPriority( String aValue ) ;
    public boolean getFixed() ;
    public void setFixed( boolean aValue ) ;
    public String getNumber() ;
    public void setNumber( String aValue ) ;
    public String getCostCenter() ;
    public void setCostCenter( String aValue ) ;
    public String getDescription() ;
    public void setDescription( String aValue ) ;
    /**
     * Backs ProjectCriteria.PLANNED_TIME, whose getProjectField value is ProjectTimePlanning.
     */
    public double getProjectTimePlanning() ;
    public void setProjectTimePlanning( double aValue ) ;
    public boolean getIsTopProject() ;
    public double getProbability() ;
    public double getProfitability() ;
    public void setProbability( double aValue ) ;
    public Date getLastActivityChange() ;
    public void setLastActivityChange( Date aValue ) ;
	/**
	 * Declares the checked ApplicationException and DatastoreException, so every caller must catch
	 * them or declare them in turn.
	 */
	public void calculateAndAddProjectStates(
	    EntityFactory factory, TimeTrackingCache cache)
	        throws ApplicationException, DatastoreException;
    public EntityList<Employee> getProjectManagers() ;
    public void setProjectManagers( EntityList<Employee> aValue ) ;
    public EntityList<Employee> getProjectTeam() ;
    public void setProjectTeam( EntityList<Employee> aValue ) ;
	public Employee getResponsible() ;
	public void setResponsible( Employee aValue ) ;
	public String getCategory() ;
	public void setCategory( String aValue ) ;
	public String getCategory3() ;
	public void setCategory3( String aValue ) ;
	public String getCategory4() ;
	public void setCategory4( String aValue ) ;
	public Unit getUnit() ;
	public void setUnit( Unit aValue ) ;
	public PersonDayTime getStartTimepoint() ;
	public void setStartTimepoint( PersonDayTime aValue ) ;
	public PersonDayTime getEndTimepoint() ;
	public void setEndTimepoint( PersonDayTime aValue ) ;
	public double getBeginTime() ;
	public void setBeginTime( double aValue ) ;
    public double getEndTime() ;
    public void setEndTime( double aValue ) ;
    /**
     * getEndTime returns a primitive double, which cannot be null; this separate boolean is the
     * only member here that can report a null end time.
     */
    public boolean getIsNull_EndTime() ;
	public void resetApplication(Application application);

	public void linkJobsAndProcesses();
	
}
