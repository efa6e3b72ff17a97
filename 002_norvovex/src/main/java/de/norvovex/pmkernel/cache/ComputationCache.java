/*
 * Memoizes intermediate planning and pricing results for one transaction: calendars, planned
 * working times, workloads, absences, holiday intervals, documents keyed by project or customer
 * pairs, loaded documents, job snapshots, tracking periods, plannings and start timepoints.
 * getInstance stores one instance in the current Transaction, so all code running in that
 * transaction shares its maps. Most maps follow a get/put pattern in which a null get is a miss
 * and the put stores the value the caller passes. getDocument, getSnapshot, getStartTimepoint and
 * the contract and surcharge getters fill their entries themselves on a miss. It also collects
 * pending project recalculations: bufferProjectHasChanged records them per project and
 * unbufferProjectHasChanged runs them all and clears the buffering flag.
 */
package de.norvovex.pmkernel.cache;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.SoftHashMap;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.entity.entities.Jobs;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobPlanning;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Project;
import de.norvovex.project.SurchargeInternalCostCache;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 *
 * Caches certain calculations during one transaction.
 */
public class ComputationCache {

    /**
     * Keyed by filiale id; putCalendar(Calendar) takes the key from calendar.getFiliale(), while
     * the two-argument form lets the caller choose the key.
     */
    private Map<String,Calendar> calendarCache = new HashMap<String,Calendar>();

    /**
     * Key is employee id, day and the after-phase-in flag; unlike most maps here it is a
     * SoftHashMap, and it is shared by the Employee and EmployeeSnapshot overloads.
     */
    private Map<SimpleCompoundKey,Double> plannedWorkingTimeCache = new SoftHashMap<SimpleCompoundKey,Double>();

    /**
     * Raw map whose content is managed by callers; setWaitingMilestonesCache swaps the whole map
     * instance.
     */
    private Map waitingMilestonesCache = new HashMap();
    
    /**
     * Key is employee id plus the from and to dates, so the same employee over a different range
     * is a separate entry.
     */
    private Map<SimpleCompoundKey,WorkLoadInfo> workLoadCache = new HashMap<SimpleCompoundKey,WorkLoadInfo>();
    
    private Map<String,DateList<WorkingTime>> absencesCache = new HashMap<String,DateList<WorkingTime>>();
    
    /**
     * Keys are built by the caller; a stored false is told apart from a miss only through
     * hasOrderCompanayEqual.
     */
    private Map<SimpleCompoundKey,Boolean> orderCompanyCache = new HashMap<SimpleCompoundKey,Boolean>();

    /**
     * Get the cache of the current transaction.
     */
    public static ComputationCache getInstance( Application app ) {
        // Without an application there is no transaction to hold the cache, so each such call gets
        // a fresh, unshared instance; the logged RuntimeException carries the caller's stack.
        if( app == null ) {
            BsmLogger.logger.info( "Please get ComputationCache from application", new RuntimeException( "Please get ComputationCache from application" ) );
            return new ComputationCache();
        }
        Transaction trx = app.currentTransaction();
        // Stored in the current transaction under the key "ComputationCache", so every call within
        // one transaction returns the same object, and a transaction with nothing stored yet gets
        // a new instance here.
        ComputationCache result = (ComputationCache) trx.get( app, "ComputationCache" );
        if( result == null ) {
            result = new ComputationCache();
            trx.put( app, "ComputationCache", result );
        }
        return result;
    }
    
    /**
     * Private so instances come only from getInstance.
     */
    private ComputationCache() {
    }
    
    public Calendar getCalendar( String filialeId ) {
        return calendarCache.get( filialeId );
    }
    
    public void putCalendar( Calendar calendar ) {
        calendarCache.put( calendar.getFiliale(), calendar );
    }
    
    public void putCalendar( String filialeId, Calendar calendar ) {
        calendarCache.put( filialeId, calendar );
    }
    
    /**
     * Returns null when nothing is stored; the flag is part of the key, so the values for true and
     * false on one day are cached separately.
     */
    public Double getPlannedWorkingTime( Employee employee, Date day, boolean isAfterPhaseIn ) {
        return plannedWorkingTimeCache.get( new SimpleCompoundKey( employee.getId(), day, Boolean.valueOf( isAfterPhaseIn ) ) );
    }

    /**
     * Builds the key exactly like the Employee overload, from getId(), the day and the flag.
     */
    public Double getPlannedWorkingTime( EmployeeSnapshot employee, Date day, boolean isAfterPhaseIn ) {
        return plannedWorkingTimeCache.get( new SimpleCompoundKey( employee.getId(), day, Boolean.valueOf( isAfterPhaseIn ) ) );
    }

    /**
     * Boxes the primitive; the stored value replaces any earlier one for the same employee id, day
     * and flag.
     */
    public void putPlannedWorkingTime( Employee employee, Date day, double workingTime, boolean isAfterPhaseIn ) {
        plannedWorkingTimeCache.put(
                new SimpleCompoundKey( employee.getId(), day, Boolean.valueOf( isAfterPhaseIn ) ),
                new Double( workingTime ) );
    }

    public void putPlannedWorkingTime( EmployeeSnapshot employee, Date day, double workingTime, boolean isAfterPhaseIn ) {
        plannedWorkingTimeCache.put(
                new SimpleCompoundKey( employee.getId(), day, Boolean.valueOf( isAfterPhaseIn ) ),
                new Double( workingTime ) );
    }

    /**
     * Returns null on a miss; entries are only ever set through putWorkLoad with the same employee
     * id and date pair.
     */
    public WorkLoadInfo getWorkLoad( Employee employee, Date from, Date to ) {
    	return workLoadCache.get( new SimpleCompoundKey( employee.getId(), from, to ) );
    }

    public void putWorkLoad( Employee employee, Date from, Date to, WorkLoadInfo workLoadInfo ) {
    	workLoadCache.put( new SimpleCompoundKey( employee.getId(), from, to ), workLoadInfo );
    }

    /**
     * Get the cache for milestones, waiting for other milestones.
     */
    public Map getWaitingMilestonesCache() {
        return waitingMilestonesCache;
    }

    /**
     * Swaps the map object, so a map obtained earlier from getWaitingMilestonesCache is no longer
     * the one this cache holds.
     */
    public void setWaitingMilestonesCache(Map waitingMilestonesCache) {
        this.waitingMilestonesCache = waitingMilestonesCache;
    }


    /**
     * Returns null when no absences are stored for the employee's id.
     */
    public DateList<WorkingTime> getAbsences(Employee e ) {
        return absencesCache.get(e.getId());
    }
    
    
    public void putAbsences(Employee e, DateList<WorkingTime> absences ) {
        absencesCache.put( e.getId(), absences );
    }
    
    /**
     * Maps a holiday interval to its daily value; getHolidayInterval finds the key for a date and
     * getDailyHoliday then reads its value.
     */
    private Map<TimePeriod,Double> holidayIntervals = new HashMap<TimePeriod,Double>();

    /**
     * Linear scan over all intervals, returning the first one whose isInside accepts the date, or
     * null if none does; HashMap iteration order is unspecified, so with overlapping intervals the
     * one returned is not fixed.
     */
    public TimePeriod getHolidayInterval( Date date ) {
        DateTime dt = new DateTime( date );
        Iterator<TimePeriod> it = holidayIntervals.keySet().iterator();
        while( it.hasNext() ) {
            TimePeriod tp = it.next();
            if( tp.isInside( dt ) ) {
                return tp;
            }
        }
        return null;
    }
    
    public void putDailyHoliday( TimePeriod interval, Double dailyHoliday ) {
        holidayIntervals.put( interval, dailyHoliday );
    }
    
    /**
     * The lookup uses the interval as key, so it needs an interval equal to one passed to
     * putDailyHoliday, such as the one returned by getHolidayInterval.
     */
    public Double getDailyHoliday( TimePeriod interval ) {
        return holidayIntervals.get( interval );
    }
    
    /** Key is project id and occupation id */
    private Map<SimpleCompoundKey,Document> projectwiseOccupationDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    /**
     * The has-methods let callers tell a stored null document apart from a pair never stored; the
     * same has/get/put pattern repeats for the five other document maps below.
     */
    public boolean hasProjectwiseOccupationDocument(
        String projectid, String occupationid )
    {
        return projectwiseOccupationDocuments.containsKey(new SimpleCompoundKey(projectid, occupationid));
    }
    
    public Document getProjectwiseOccupationDocument(
        String projectid, String occupationid )
    {
        // Returns null both for a pair never stored and for a pair stored with a null document.
        return projectwiseOccupationDocuments.get(new SimpleCompoundKey(projectid, occupationid));
    }
    
    public void putProjectwiseOccupationDocument(
        String projectid, String occupationid, Document doc )
    {
        projectwiseOccupationDocuments.put(new SimpleCompoundKey(projectid, occupationid), doc);
    }

    /** Key is project id and employee id */
    private Map<SimpleCompoundKey,Document> projectwiseExternalPriceDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    public boolean hasProjectwiseExternalPriceDocument(
        String projectid, String employeeid )
    {
        return projectwiseExternalPriceDocuments.containsKey(new SimpleCompoundKey(projectid, employeeid));
    }
    
    public Document getProjectwiseExternalPriceDocument(
        String projectid, String employeeid )
    {
        return projectwiseExternalPriceDocuments.get(new SimpleCompoundKey(projectid, employeeid));
    }
    
    public void putProjectwiseExternalPriceDocument(
        String projectid, String employeeid, Document doc )
    {
        projectwiseExternalPriceDocuments.put(new SimpleCompoundKey(projectid, employeeid), doc);
    }

    /** Key is project id and resource item id */
    private Map<SimpleCompoundKey,Document> projectwiseResourceItemDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    public boolean hasProjectwiseResourceItemDocument(
        String projectid, String resourceitemid )
    {
        return projectwiseResourceItemDocuments.containsKey(new SimpleCompoundKey(projectid, resourceitemid));
    }
    
    public Document getProjectwiseResourceItemDocument(
        String projectid, String resourceitemid )
    {
        return projectwiseResourceItemDocuments.get(new SimpleCompoundKey(projectid, resourceitemid));
    }
    
    public void putProjectwiseResourceItemDocument(
        String projectid, String resourceitemid, Document doc )
    {
        projectwiseResourceItemDocuments.put(new SimpleCompoundKey(projectid, resourceitemid), doc);
    }

    /** Key is customer id and occupation id */
    private Map<SimpleCompoundKey,Document> customerwiseOccupationDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    /**
     * Same pattern as the projectwise maps, but the first key part is a customer id.
     */
    public boolean hasCustomerwiseOccupationDocument(
        String customerid, String occupationid )
    {
        return customerwiseOccupationDocuments.containsKey(new SimpleCompoundKey(customerid, occupationid));
    }
    
    public Document getCustomerwiseOccupationDocument(
        String customerid, String occupationid )
    {
        return customerwiseOccupationDocuments.get(new SimpleCompoundKey(customerid, occupationid));
    }
    
    public void putCustomerwiseOccupationDocument(
        String customerid, String occupationid, Document doc )
    {
        customerwiseOccupationDocuments.put(new SimpleCompoundKey(customerid, occupationid), doc);
    }

    /** Key is customer id and employee id */
    private Map<SimpleCompoundKey,Document> customerwiseExternalPriceDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    public boolean hasCustomerwiseExternalPriceDocument(
        String customerid, String employeeid )
    {
        return customerwiseExternalPriceDocuments.containsKey(new SimpleCompoundKey(customerid, employeeid));
    }
    
    public Document getCustomerwiseExternalPriceDocument(
        String customerid, String employeeid )
    {
        return customerwiseExternalPriceDocuments.get(new SimpleCompoundKey(customerid, employeeid));
    }
    
    public void putCustomerwiseExternalPriceDocument(
        String customerid, String employeeid, Document doc )
    {
        customerwiseExternalPriceDocuments.put(new SimpleCompoundKey(customerid, employeeid), doc);
    }

    /** Key is customer id and resource item id */
    private Map<SimpleCompoundKey,Document> customerwiseResourceItemDocuments = 
        new HashMap<SimpleCompoundKey,Document>();

    public boolean hasCustomerwiseResourceItemDocument(
        String customerid, String resourceitemid )
    {
        return customerwiseResourceItemDocuments.containsKey(new SimpleCompoundKey(customerid, resourceitemid));
    }
    
    public Document getCustomerwiseResourceItemDocument(
        String customerid, String resourceitemid )
    {
        return customerwiseResourceItemDocuments.get(new SimpleCompoundKey(customerid, resourceitemid));
    }
    
    public void putCustomerwiseResourceItemDocument(
        String customerid, String resourceitemid, Document doc )
    {
        customerwiseResourceItemDocuments.put(new SimpleCompoundKey(customerid, resourceitemid), doc);
    }

    /**
     * Cache for documents. Cannot be used for updated documents.
     */
    private Map<DocumentLink,Document> documentCache = new HashMap<DocumentLink,Document>();

    /**
     * Cache for document.
     */
    private Map<DocumentLink,Document> softDocumentCache = new SoftHashMap<DocumentLink,Document>();

    /**
     * Returns null for a null link without touching either map. useSoft selects softDocumentCache
     * or documentCache; the two maps are independent, so a document cached through one is loaded
     * again when asked for through the other.
     */
    public Document getDocument( 
        Application application, DocumentLink documentLink, boolean useSoft )
        throws DatastoreException
    {
        if( documentLink == null ) {
            return null;
        } 
        
        Map<DocumentLink,Document> theCache; 
        
        if( useSoft ) {
            theCache = softDocumentCache;
        } else {
            theCache = documentCache;
        }
        
        // A stored null counts as a miss, so a link whose load returns null is loaded again on
        // every call.
        Document result = theCache.get( documentLink );

        if( result == null ) {
            // On a miss the document is loaded through the application and remembered; a
            // DatastoreException from the load propagates and nothing is stored.
            result = application.load( documentLink );
            theCache.put( documentLink, result );
        }
        
        return result;
    }
    
    
    /**
     * Whether hasChanged() calls on projects are currently buffered.
     */
    private boolean projectHasChangedIsBuffered = false;
    
    /**
     * The flag is set only through the setter; bufferProjectHasChanged neither checks nor changes
     * it, and unbufferProjectHasChanged clears it.
     */
    public boolean getProjectHasChangedIsBuffered() {
        return projectHasChangedIsBuffered;
    }
    
    public void setProjectHasChangedIsBuffered( boolean projectHasChangedIsBuffered ) {
        this.projectHasChangedIsBuffered = projectHasChangedIsBuffered;
    }

    /**
     * One pending recalculation: the project document plus the four flags that
     * unbufferProjectHasChanged later passes to Project.hasChangedImpl.
     */
    private class ProjectHasChanged {
        
        private Document projectDocument;
        
        private boolean recalculateSubProjectsAlso;
        
        private boolean notifyParent;
        
        private boolean setCosts;
        
        private boolean setTimes;
        
        public ProjectHasChanged(
            Document projectDocument, 
            boolean recalculateSubProjectsAlso,
            boolean notifyParent, 
            boolean setCosts, 
            boolean setTimes ) 
        {
            setProjectDocument( projectDocument );
            setRecalculateSubProjectsAlso( recalculateSubProjectsAlso );
            setNotifyParent( notifyParent );
            setSetCosts( setCosts );
            setSetTimes( setTimes );
        }

        public Document getProjectDocument() {
            return projectDocument;
        }

        public void setProjectDocument(Document projectDocument) {
            this.projectDocument = projectDocument;
        }

        public boolean getRecalculateSubProjectsAlso() {
            return recalculateSubProjectsAlso;
        }

        public void setRecalculateSubProjectsAlso(boolean b) {
            this.recalculateSubProjectsAlso = b;
        }

        public boolean getNotifyParent() {
            return notifyParent;
        }

        public void setNotifyParent(boolean b) {
            this.notifyParent = b;
        }

        public boolean getSetCosts() {
            return setCosts;
        }

        public void setSetCosts(boolean b) {
            this.setCosts = b;
        }

        public boolean getSetTimes() {
            return setTimes;
        }

        public void setSetTimes(boolean b) {
            this.setTimes = b;
        }
    }
    
    /**
     * Map of project Id to structure identifying a project waiting for having
     * projectHasChanged() called on it.
     */
    private Map<String, ProjectHasChanged> projectHasChangedBuffer = new HashMap<String, ProjectHasChanged>();
    
    /**
     * Buffers the call projectHasChanged() on the specified project.
     */
    public void bufferProjectHasChanged( 
        Document projectDocument, 
        boolean recalculateSubProjectsAlso,
        boolean notifyParent, 
        boolean setCosts, 
        boolean setTimes ) 
    {
        // Keyed by the document's "Project" string value, so buffering the same project twice
        // keeps only the latest document and flags.
        projectHasChangedBuffer.put(
            projectDocument.stringValue( "Project" ),
            new ProjectHasChanged( 
                projectDocument, 
                recalculateSubProjectsAlso, 
                notifyParent, 
                setCosts, 
                setTimes ) );
    }
    
    /**
     * Fire hasChanged on all buffered projects.
     */
    public void unbufferProjectHasChanged() {
        // Each entry is handled on its own: reload the document, wrap it in a Project and call
        // hasChangedImpl with the stored flags and this cache. A failure is logged and the loop
        // goes on with the next project.
        Iterator i = projectHasChangedBuffer.values().iterator();
        while( i.hasNext() ) {
            ProjectHasChanged pc = (ProjectHasChanged) i.next();
            Document doc = pc.getProjectDocument();
            try {
                // The document is reloaded first, so the recalculation reads its current stored
                // state rather than the state held when it was buffered.
                doc.reload();
                Project p = new Project( doc );
                Application app = pc.getProjectDocument().getApplication();
                try {
                    p.hasChangedImpl( 
                        pc.getRecalculateSubProjectsAlso(), 
                        pc.getNotifyParent(), 
                        this, 
                        pc.getSetCosts(), 
                        pc.getSetTimes() );
                } catch( BaseException e ) {
                    // A BaseException from the recalculation is logged through the project
                    // document's application.
                    app.log( e );
                }
            } catch (DatastoreException e) {
                // A DatastoreException from reloading or building the Project ends up here, and
                // hasChangedImpl is not called for that project.
                doc.getApplication().log( e );
            }
        }
        // Cleared after every entry has been processed, even if some of them failed.
        projectHasChangedIsBuffered = false;
    }

    /**
     * Key is jobId, value is tracking period.
     */
    public Map<String, TimePeriod> jobTrackingPeriods = new HashMap();
    
    /**
     * Once set by setAllJobTrackingPeriodsCached it stays true for the rest of this instance's
     * life.
     */
    private boolean allJobTrackingPeriodsCached = false; 
    
    /**
     * Filled lazily by getSnapshot, keyed by the JobDocument.
     */
    private Map<JobDocument, JobSnapshot> jobSnapshots = new HashMap<JobDocument, JobSnapshot>();
    
    private EmployeeContractCache employeeContractCache;
    
    private SurchargeInternalCostCache surchargeInternalCostCache;
    
    /**
     * Created together with this instance, unlike the contract and surcharge caches, which are
     * created on first request.
     */
    private EntityCache entityCache = new EntityCache();
    
    private TimingCache timingCache = new TimingCache();
    
    /**
     * Keys are built by the caller; setProjectPlannings replaces any set already stored for a key.
     */
    private Map<SimpleCompoundKey,SortedSet<ProjectPlanning>> projectPlanningsForJobs = new HashMap<SimpleCompoundKey, SortedSet<ProjectPlanning>>();

    private Map<String,SortedSet<JobPlanning>> jobPlannings = new HashMap<String, SortedSet<JobPlanning>>();
    
    /**
     * Sorted by its DateTime keys; setProjectsCache swaps the map instance instead of copying
     * entries into it.
     */
    private SortedMap<DateTime,Document> projectsCache = new TreeMap<DateTime,Document>();

    private Map<Job,PersonDayTime> startTimepoint = new HashMap<Job, PersonDayTime>();
    
    public void putTrackingPeriod( String jobId, TimePeriod tp ) {
        jobTrackingPeriods.put( jobId, tp );
    }
    
    /**
     * True when the job has an entry, even one with a null period, or when all periods are marked
     * as cached; in that case getTrackingPeriod returns null for any job with no stored period.
     */
    public boolean hasTrackingPeriod( String jobId ) {
        return allJobTrackingPeriodsCached || jobTrackingPeriods.containsKey( jobId );
    }
    
    public TimePeriod getTrackingPeriod( String jobId ) {
        return jobTrackingPeriods.get( jobId );
    }
    
    public boolean getAllJobTrackingPeriodsCached() {
        return allJobTrackingPeriodsCached;
    }
    
    public void setAllJobTrackingPeriodsCached() {
        allJobTrackingPeriodsCached = true;
    }

    /**
     * Uses containsKey only, so a stored false still counts as present.
     */
    public boolean hasOrderCompanayEqual( SimpleCompoundKey key ) {
        return orderCompanyCache.containsKey( key );
    }
    
    /** 
     * Retrieve the cache, call only if hasOrderCompanayEqual() has returned true!
     */
    public boolean getOrderCompanyEqual( SimpleCompoundKey key ) {
        // On a missing key get yields null and the unboxing throws a NullPointerException.
        return orderCompanyCache.get( key ).booleanValue();
    }
    
    /**
     * Store the order company relation in the cache.
     */
    public void putOrderCompanyEqual( SimpleCompoundKey key, boolean orderCompanyEqual ) {
        orderCompanyCache.put( key, new Boolean( orderCompanyEqual ) );
    }

    /**
     * Builds the snapshot with Jobs.createSnapshot on the first request for a JobDocument and
     * returns the stored one afterward; a null result is not remembered and is built again next
     * time.
     */
    public JobSnapshot getSnapshot( JobDocument jd ) {
        JobSnapshot result = jobSnapshots.get( jd );
        if( result == null ) {
            result = Jobs.createSnapshot( jd );
            jobSnapshots.put( jd, result );
        }
        return result;
    }

    /**
     * Lists the entry counts of the caches, one per line, joined with a newline.
     */
    public String toString() {
        StringList list = new StringList( "\n" );
        list.add( "absenceCache: " + absencesCache.size() );
        list.add( "calendarCache: " + calendarCache.size() );
        list.add( "customerwiseExternalPriceDocuments: " + customerwiseExternalPriceDocuments.size() );
        list.add( "customerwiseOccupationDocuments: " + customerwiseOccupationDocuments.size() );
        list.add( "customerwiseResourceItemDocuments: " + customerwiseResourceItemDocuments.size() );
        list.add( "documentCache: "+documentCache.size());
        list.add( "holidayIntervals: "+holidayIntervals.size());
        list.add( "jobSnapshots: "+jobSnapshots.size());
        list.add( "jobTrackingPeriods: "+jobTrackingPeriods.size());
        list.add( "orderCompanyCache: "+orderCompanyCache.size());
        list.add( "plannedWorkingTimeCache: "+plannedWorkingTimeCache.size());
        list.add( "projectHasChangedBuffer: "+projectHasChangedBuffer.size());
        list.add( "projectwiseExternalPriceDocuments: "+projectwiseExternalPriceDocuments.size());
        list.add( "projectwiseOccupationDocuments: "+projectwiseOccupationDocuments.size());
        list.add( "projectwiseResourceItemDocuments: "+projectwiseResourceItemDocuments.size());
        list.add( "softDocumentCache: "+softDocumentCache.size());
        list.add( "waitingMilestonesCache: "+waitingMilestonesCache.size());
        list.add( "workLoadCache: "+workLoadCache.size());
        list.add( "entityCache: "+entityCache.size());
        return list.toString();
    }

    /**
     * Created on first request and then reused for the rest of this instance's life.
     */
    public EmployeeContractCache getEmployeeContractsCache() {
    	if( employeeContractCache == null ) {
    		employeeContractCache = EmployeeContractCache.createInstance();
    	}
    	
    	return employeeContractCache;
    }

    /**
     * Created on first request and then reused, like the contract cache.
     */
    public SurchargeInternalCostCache getSurchargeInternalCostCache() {
    	if( surchargeInternalCostCache == null ) {
    		surchargeInternalCostCache = SurchargeInternalCostCache.createInstance();
    	}
    	
    	return surchargeInternalCostCache;
    }

    public EntityCache getEntityCache() {
        return entityCache;
    }
    
    public TimingCache getTimingCache() {
        return timingCache;
    }

    public SortedSet<ProjectPlanning> getProjectPlannings( SimpleCompoundKey key ) {
        return projectPlanningsForJobs.get( key );
    }
    
    public SortedSet<JobPlanning> getJobPlannings( String jobId ) {
        return jobPlannings.get( jobId );
    }
    
    public SortedMap<DateTime,Document> getProjectsCache() {
        return projectsCache;
    }

    /**
     * Stores the given set itself, replacing any set already held for the key.
     */
    public void setProjectPlannings( SimpleCompoundKey key, SortedSet<ProjectPlanning> ordersForProject ) {
        projectPlanningsForJobs.put( key, ordersForProject );
    }

    public void setJobPlannings( String jobId, SortedSet<JobPlanning> orderPlanningsForSubProject ) {
        jobPlannings.put( jobId, orderPlanningsForSubProject );
    }

    public void setProjectsCache( SortedMap<DateTime,Document> projects ) {
        projectsCache = projects;
    }

    /**
     * The key is the job alone, so the value computed with the first call's considerUserHints is
     * returned on later calls whatever flag they pass; a null start time is not remembered and is
     * computed again.
     */
    @SuppressWarnings("deprecation")
	public PersonDayTime getStartTimepoint( Job job, boolean considerUserHints ) {
        PersonDayTime startTime = startTimepoint.get( job );
        if( startTime == null ) {
        	startTime = job.getStartTimepoint( considerUserHints );
            this.startTimepoint.put( job, startTime );
        }
        
        return startTime;
    }
}
