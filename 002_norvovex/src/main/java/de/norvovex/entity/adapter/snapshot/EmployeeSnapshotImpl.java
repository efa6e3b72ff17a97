/*
 * Snapshot of an employee document, together with the workload calculation for that employee. The
 * constructor reads the id, client, caption, status, represented unit, unit and contract links,
 * branch office, email and display name once, and the getters return these copies. The contract
 * map sorted by begin date is built lazily on first request. calculateWorkLoad either sums the
 * legacy workload of each member of the represented unit or computes the employee's own. That
 * computation gets a kernel Employee through Legacy, sums job planned times and absences, divides
 * them by planned working time, and reads cached results from and writes them to the optional
 * ComputationCache.
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.math.MutableDouble;
import com.cyteto.v20.util.math.Quotient;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.adapter.legacy.Legacy;
import de.norvovex.entity.entities.EmployeeContractLink;
import de.norvovex.entity.entities.EmployeeContractSnapshot;
import de.norvovex.entity.entities.EmployeeContracts;
import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.Employees;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.entity.entities.Jobs;
import de.norvovex.entity.entities.UnitLink;
import de.norvovex.entity.entities.UnitSnapshot;
import de.norvovex.entity.entities.Units;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class EmployeeSnapshotImpl implements EmployeeSnapshot
{

	/**
	 * Only "Status" is listed, and getEarlyLoadFields returns this same HashSet instance to every
	 * caller.
	 */
	private static final Set<String> EARLY_LOAD_FIELDS;

	static
	{

		EARLY_LOAD_FIELDS = new HashSet<String>();
		EARLY_LOAD_FIELDS.add( "Status" );

	}

	private boolean isAbstract;

	private String statusName;

	private Employees.Status status;

	/**
	 * True only when the status is abstract and a represented unit link could be built; it keeps
	 * its default false when the document has no "RepresentedUnit" value.
	 */
	private boolean representsUnit;

	private UnitLink representedUnit;

	private String caption;

	private String id;

	private String clientId;

    private List<UnitLink> units = new ArrayList<UnitLink>();

	private List<EmployeeContractLink> contracts = new ArrayList<EmployeeContractLink>();

	/**
	 * Null until getContractsSorted first builds it; keyed by each contract's begin date.
	 */
	private SortedMap<PureDate, EmployeeContractLink> contractsSorted;

	private String branchOffice;

	private String email;

	private String descriptiveName;

	private boolean active;


	public EmployeeSnapshotImpl( EmployeeDocument source )
	{

		this( source.getDocument() );

	}

	
	
	public EmployeeSnapshotImpl( Document employeeDocument )
	{
	    
	    Application application = employeeDocument.getApplication();
	    

		id = employeeDocument.stringValue( "Employee" );
		clientId = employeeDocument.getClientId();
		caption = employeeDocument.getCaption( false );
		active = employeeDocument.booleanValue( "Active" );

		statusName = employeeDocument.stringValue( "Status" );
		status = Employees.parseStatus( statusName );
		isAbstract = Employees.isAbstract( status );

		// representsUnit is only assigned inside this branch, so a document without the field
		// leaves it false and representedUnit null.
		if ( employeeDocument.hasValue( "RepresentedUnit" ) ) 
		{

			DocumentLink unitLink = employeeDocument.documentLinkValue( "RepresentedUnit" );
			if ( unitLink != null )
			{

				representedUnit = Units.createLink( application, clientId, unitLink );
			}

			// For example, an abstract status with a resolved unit link gives true, while a
			// non-abstract status gives false even when a unit is linked.
			representsUnit = isAbstract && (representedUnit != null);

		}

		// Each entry of the "Unit" and "Contracts" collections becomes a link under this
		// employee's client id, added in iteration order.
		for ( Value value : employeeDocument.collectionValue( "Unit" ) )
		{

			units.add( Units.createLink( application, clientId, value.documentLinkValue() ) );
		}

		for ( Value value : employeeDocument.collectionValue( "Contracts" ) )
		{

			contracts.add( EmployeeContracts.createLink( application, clientId, value.documentLinkValue() ) );
		}

		branchOffice = employeeDocument.stringValue( "Filiale" );
		email = employeeDocument.stringValue( "Email" );
		descriptiveName = employeeDocument.getDisplayName( false );

	}


	@Override
    public UnitLink getRepresentedUnit()
	{
		return representedUnit;
	}

	
	@Override
    public boolean representsUnit()
	{
		return representsUnit;
	}
	

    public boolean isAbstract()
	{
		return isAbstract;
	}

	
    public Employees.Status getStatus()
	{
		return status;
	}

    public String getStatusName()
	{
		return statusName;
	}

	
	@Override
    public String toString()
	{
		return "Employee " + caption;
	}

	
	/**
	 * For a unit-representing employee, each member's own workload is added into one WorkLoadInfo,
	 * and a member whose data is missing is skipped. Otherwise the employee's own workload is
	 * returned, or an empty WorkLoadInfo when its data is missing.
	 */
	@Override
    public WorkLoadInfo calculateWorkLoad( Projectile projectile, Date start, Date end, ComputationCache computationCache )
	{
		
		WorkLoadInfo load = new WorkLoadInfo();

		Application application = projectile.getApplication();

		if ( representsUnit() )
		{

			UnitSnapshot unit = getRepresentedUnit().snapshot( application );
			for ( EmployeeLink link : unit.getMembers() )
			{

				// Members go straight to calculateWorkLoadLegacy, so a member that itself
				// represents a unit is not expanded further.
				EmployeeSnapshot member = link.snapshot( application );
				try
				{
					WorkLoadInfo currentLoad = calculateWorkLoadLegacy( member, projectile, start, end, computationCache );
					load.add( currentLoad );
				}
				catch ( DataNotFoundException ex )
				{

					// TODO logging?
				}

			}

		}
		else
		{


			try
			{
				// On failure, load keeps the empty WorkLoadInfo created above.
				load = calculateWorkLoadLegacy( this, projectile, start, end, computationCache );
			}
			catch ( DataNotFoundException ex )
			{

				// TODO LOG

			}

		}

		return load;

	}

	/**
	 * Computes load and estimated load as booked time divided by planned working time for the
	 * period, plus a maximum load from contract or employee capacity. A cached result for the same
	 * employee and period is returned as it is; a freshly computed one is stored in the cache when
	 * a cache is given.
	 */
	private WorkLoadInfo calculateWorkLoadLegacy( EmployeeSnapshot employeeSnapshot, Projectile projectile, Date start, Date end, ComputationCache computationCache ) throws DataNotFoundException
	{

		Application application = projectile.getApplication();
		
		// Throws DataNotFoundException when the employee document cannot be loaded;
		// calculateWorkLoad catches it.
		Employee employee = Legacy.create( employeeSnapshot, application );
		
		WorkLoadInfo result = null;

        if ( computationCache != null )
        {
            result = computationCache.getWorkLoad( employee, start, end );
		}

        if ( result == null )
        {

            MutableDouble load = new MutableDouble();
            MutableDouble estimatedLoad = new MutableDouble();

            // Each job of the employee within the period contributes its full planned time, with
            // factor 1.0.
            Set<Job> jobs = employee.getJobs( new PureDate( start ), new PureDate( end ) );

			for ( final Job job : jobs )
			{

                accumulateLoads( job, load, estimatedLoad, projectile, start, end, computationCache, 1.0 );

			}

			// Jobs of each unit's representing employee are shared among the unit's members: a
			// unit with 4 members adds 0.25 of each such job's planned time.
			for ( UnitLink unitLink : employeeSnapshot.getUnits() )
			{

				UnitSnapshot unit = unitLink.snapshot( application );

				if ( unit.getRepresentingEmployee() != null ) // not every unit has a representing employee
				{

					double share = 1.0 / unit.getMembers().size();

					EmployeeSnapshot representingEmployee = unit.getRepresentingEmployee().snapshot( application );

					if ( representingEmployee != null )
					{

						// loadJobs queries the jobs whose "Employee" field points to the
						// representing employee, and each one is loaded again through
						// Legacy.create; a missing job document aborts the whole calculation with
						// DataNotFoundException.
						for ( JobSnapshot job : representingEmployee.loadJobs( application ) )
						{

                            accumulateLoads( Legacy.create( job, application ), load, estimatedLoad, projectile, start, end, computationCache, share );

						}

					}

				}

			}

            // Absence durations are added unweighted to both load and estimated load.
            double absenceTime = 0;

            DateList<WorkingTime> absences = employee.findAbsences( start, end );
            for ( Iterator iter = absences.values().iterator(); iter.hasNext(); )
            {
                WorkingTime absence = (WorkingTime) iter.next();
                absenceTime += absence.getDuration();
            }

            load.add( absenceTime );

            estimatedLoad.add( absenceTime );

            // The summed planned working time is the denominator: booked 30 against planned 40
            // gives a load quotient of 30/40.
            DateList<Double> plannedTimes = employee.findPlannedWorkingTimes( projectile, start, end, computationCache, Employee.FindContract.ONLY_SUITABLE );
            double plannedTime = CollectionUtils.sumDouble( plannedTimes.values() );

            result = new WorkLoadInfo();
            // With no planned time, both quotients are left as a default Quotient instead of
            // dividing by zero.
            if ( plannedTime > 0 )
            {
                result.setLoad( new Quotient( load.doubleValue(), plannedTime ) );
                result.setEstimatedLoad( new Quotient( estimatedLoad.doubleValue(), plannedTime ) );
            }
            else
            {
                result.setLoad( new Quotient() );
                result.setEstimatedLoad( new Quotient() );
            }

            // The contract that suits the period start takes precedence; the employee-level values
            // are used only when there is none.
            EmployeeContract contract = null;
            if ( employee.getHasContracts() )
            {
                contract = employee.getContract( start, Employee.FindContract.ONLY_SUITABLE );
            }


            if ( contract != null )
            {
                double maxWorkTime = contract.getWorkTime();
                double maxCapacity = contract.getMaxCapability();
                // Work time is a percentage: capacity 40 at work time 50 gives 20, stored as the
                // quotient 20/100.
                double effectiveCapacity = maxCapacity * ( maxWorkTime / 100.0 );
                result.setMaxLoad( new Quotient( effectiveCapacity, 100.0 ) );
            }
            else
            {
                double maxWorkTime = employee.getWorkTime();
                double maxCapacity = employee.getMaxCapability();
                double effectiveCapacity = maxCapacity * ( maxWorkTime / 100.0 );
                result.setMaxLoad( new Quotient( effectiveCapacity, 100.0 ) );
            }
                                    
			// Only freshly computed results are stored, because a cache hit leaves result non-null
			// and skips this whole block.
			if ( computationCache != null )
			{
     			computationCache.putWorkLoad( employee, start, end, result );
            }
            
		}

		return result;
		
	}


	/**
	 * Queries the "Default" datastore for all Job documents of this client whose "Employee" field
	 * equals this employee's link, and wraps each one as a snapshot; every call runs a new query.
	 */
	@Override
    public List<JobSnapshot> loadJobs( Application documentResolver )
	{
		List<JobSnapshot> jobs = new ArrayList<JobSnapshot>();
		Query query = Query.create( false, "Job" );
		query.setClientId( clientId );
		query.setDatastore( "Default" );
		query.add( Query.exp( "Employee", "=", new Value( createDocumentLink() ) ) );
		CollectionDocument documents = documentResolver.loadAll( query );
		for ( Document document : documents )
		{
			jobs.add( Jobs.createSnapshot( document ) );
		}
		return jobs;
	}


	@Override
    public DocumentLink createDocumentLink()
	{
		return new DocumentLink( "Default", "Employee", new Value( id ) );
	}

	
    /**
     * Adds factor times the job's planned time to load, and the same amount weighted by the
     * project's probability percentage to estimatedLoad; jobs without a project count at full
     * weight. Example: planned 10, factor 0.5 and probability 80 add 5 to load and 4 to estimated
     * load.
     */
    private static void accumulateLoads( Job job, MutableDouble load, MutableDouble estimatedLoad, Projectile projectile, Date start, Date end, ComputationCache computationCache, double factor )
    {
        
        double plannedTime = job.getPlannedTime( projectile, start, end, computationCache, false, false );
        load.add( factor * plannedTime );
        Project project = job.getProject();
        if ( project == null )
        {
            estimatedLoad.add( factor * plannedTime );            
        }
        else
        {
            estimatedLoad.add( factor * plannedTime * ( project.getProbability() / 100.0 ) );            
        }        
        
    }
    


    @Override
    public String getClientId()
    {
        return clientId;
    }
    
    
    @Override
    public String getId()
    {
        return id;

    }
    
    
    @Override
    public String getCaption()
    {
        return caption;
    }



    @Override
    public List<UnitLink> getUnits()
    {
        return units;
    }



    @Override
    public User getUser()
    {
    	// Looks up the access user whose name equals this employee's id within the employee's
    	// client.
    	return Server.getServer().getAccessManager().getUserByName( clientId, id );
    }



	/**
	 * Returns the link of the contract with the latest begin date, or null when the employee has
	 * no contracts.
	 */
	@Override
	public EmployeeContractLink getLatestEmployeeContract( Application resolver )
	{

		if ( hasEmployeeContracts() )
		{
			return getContractsSorted( resolver ).get( getContractsSorted( resolver ).lastKey() );
		}

		return null;
	}



	/**
	 * Snapshots each contract once to read its begin date. Later calls return the cached map, so
	 * the resolver passed on the first call is the one that counts. Two contracts with the same
	 * begin date collapse into the one put last.
	 */
	@Override
    public SortedMap<PureDate, EmployeeContractLink> getContractsSorted( Application resolver )
	{

		if ( contractsSorted == null )
		{

			contractsSorted = new TreeMap<PureDate, EmployeeContractLink>();
			for ( EmployeeContractLink link : contracts )
			{
				EmployeeContractSnapshot contract = link.snapshot( resolver );
				contractsSorted.put( contract.getContractBegin(), link );

			}

		}

		return contractsSorted;

	}



	@Override
    public boolean hasEmployeeContracts()
	{
		return getContracts().size() > 0;
	}



	@Override
    public List<EmployeeContractLink> getContracts()
	{
		return contracts;
	}



	public static Set<String> getEarlyLoadFields()
	{
		return EARLY_LOAD_FIELDS;
	}


	@Override
    public String getBranchOffice()
	{
		return branchOffice;
	}


	@Override
    public String getEmail()
	{
		return email;
	}


	@Override
    public String getDecriptiveName()
	{
		return descriptiveName;
	}


	@Override
    public boolean getActive()
	{
		return active;
	}
	
	
	
	/**
	 * Builds a new snapshot on each call from the user returned by the application's Projectile
	 * instance.
	 */
	public static EmployeeSnapshot getCurrentUser( Application application )
	{

        return new EmployeeSnapshotImpl( ProjectileImpl.getInstance( application ).getUser() );
	}

}
