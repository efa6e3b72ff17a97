package de.norvovex.pmkernel;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.ProjectTimingDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.model.Container;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.util.JobUtils;

import java.awt.Color;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A process: the jobs of one project that share a process id (job field "ProcessId" or
 * "ProcessNumber"). A process is either backed by its own "Process" document (key "ProcessId",
 * jobs in the collection "Jobs") or virtual, built from the jobs alone. Times are the sums over the
 * jobs, the planning span runs from the earliest job begin to the latest job end unless it was set
 * on the process itself.
 */
public class Process
  implements
    Linkable,
    Container
{

  private static final long serialVersionUID = 1L;

  private Document document;

  private transient Datastore datastore;

  private transient Application application;

  private Project project;

  private String id;

  private EntityList<Job> jobs;

  private Date beginDatePlanning;

  private Date endDatePlanning;


  public Process ( Datastore datastore )
  {
    this.datastore = datastore;
    this.application = datastore.getApplication ();
  }

  public Process ( Datastore datastore, String id )
  {
    this ( datastore );
    this.id = id;
  }

  /**
   * Virtual process of the given project; its id is set afterwards.
   */
  public Process ( Datastore datastore, Project project )
  {
    this ( datastore );
    this.project = project;
  }

  /**
   * Process of an existing "Process" document.
   */
  public Process ( Document document )
  {
    this.document = document;
    this.datastore = document.getDatastore ();
    this.application = document.getApplication ();
  }


  //===========================================================================
  // Entity
  //===========================================================================
  public EntityType getEntityType ()
  {
    return EntityType.PROCESS;
  }

  public String getId ()
  {
    // An id set on this object overrides the document's value.
    if ( id == null && document != null ) {
      return document.stringValue ( "ProcessId" );
    }
    return id;
  }

  public void setId ( String id )
  {
    this.id = id;
    // Written through so the saved document carries the same key that createLink and find use.
    if ( document != null ) {
      document.setValue ( "ProcessId", id );
    }
  }

  public Document getDocument ()
  {
    if ( document != null ) {
      return document;
    }
    // A virtual process carries its fields on its jobs.
    EntityList<Job> jobs = getJobs ();
    // Changes made through this document reach only the first job.
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getDocument ();
  }

  public DocumentLink createLink ()
  {
    return new DocumentLink ( datastore.getName (), "Process", Value.create ( getId () ) );
  }

  public EntityAddress getEntityAddress ()
  {
    return new EntityAddress ( this );
  }

  /**
   * The process document of that id, or else the process of the jobs carrying that process id;
   * null if there is neither.
   */
  public Entity find ( String id )
  {
    DocumentLink link = new DocumentLink ( datastore.getName (), "Process", Value.create ( id ) );
    link.setAccessControl ( false );
    try {
      return new Process ( application.getDocument ( link ) );
    }
    catch ( DataNotFoundException ex ) {
      // no process document: virtual process
    }
    catch ( AccessException ex ) {
      // Access denied ends the search with null instead of falling back to the jobs.
      return null;
    }

    // The query has no project condition, so jobs of any project in the datastore that carry this
    // id form one process.
    Query query = Query.create ( false, "Job" );
    query.add ( Query.exp ( "ProcessId", "=", Value.create ( id ) ) );
    CollectionDocument documents = application.perform ( query, datastore );
    if ( documents.getDocumentCount () == 0 ) {
      return null;
    }
    // The jobs are handed over here so the new process never resolves them itself; left out, its
    // getJobs would call find with the same id again and recurse without end.
    Process process = new Process ( datastore, id );
    EntityList<Job> jobList = new EntityListImpl<Job> ( process );
    for ( int i = 0; i < documents.getDocumentCount (); i++ ) {
      jobList.add ( new Job ( documents.getDocument ( i ) ) );
    }
    process.setJobs ( jobList );
    return process;
  }

  public DocumentValidity checkValid ()
  {
    if ( document == null ) {
      return null;
    }
    document.validate ();
    return document.getValidity ();
  }

  public void save () throws ApplicationException, DatastoreException
  {
    if ( document != null ) {
      document.save ( true, false );
    }
    for ( Job job : getJobs () ) {
      job.save ();
    }
  }

  /**
   * Removes the process document; a virtual process is its jobs, so they are removed.
   */
  public void remove () throws ApplicationException, DatastoreException
  {
    if ( document != null ) {
      try {
        document.delete ( true, true, ArchiveManagerContainer.DEFAULT );
      }
      catch ( AccessException ex ) {
        application.log ( ex );
        // Access problems reach the caller only as ApplicationException, after being logged.
        throw new ApplicationException ( ex );
      }
    }
    else {
      for ( Job job : getJobs () ) {
        job.remove ();
      }
    }
  }

  public String getCaption ( boolean includeType )
  {
    if ( document != null ) {
      return document.getDisplayName ( includeType );
    }
    String number = getNumber ();
    String description = getDescription ();
    String caption = ( number == null ? "" : number ) + " "
        + ( description == null ? "" : description );
    return caption.trim ();
  }

  public void reload () throws DatastoreException
  {
    if ( document != null ) {
      document.reload ();
      // Only a document-backed process rebuilds its job list. A virtual one keeps its cached list,
      // so jobs that gained this process id show up only through setJobs or a new instance.
      jobs = null;
    }
    else {
      for ( Job job : getJobs () ) {
        job.reload ();
      }
    }
    // The planning overrides live only in this object and save writes neither, so reload drops
    // them and the span comes from the jobs again.
    beginDatePlanning = null;
    endDatePlanning = null;
  }

  public LocalizedString getStateValue ()
  {
    EntityList<Job> jobs = getJobs ();
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getStateValue ();
  }

  public Color getStateColor ()
  {
    EntityList<Job> jobs = getJobs ();
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getStateColor ();
  }

  public void notifyAdd ( EntityList list, int index, Entity entity )
  {
  }

  public void notifyRemove ( EntityList list, int index, Entity entity )
  {
  }


  //===========================================================================
  // Jobs and project
  //===========================================================================

  /**
   * The jobs of the process document, or else the jobs of the project with this process id.
   */
  public EntityList<Job> getJobs ()
  {
    // The list is built once and cached. Later changes to the project's jobs or to the Jobs
    // collection are not seen until reload or setJobs.
    if ( jobs == null ) {
      EntityList<Job> result = new EntityListImpl<Job> ( this );
      if ( document != null ) {
        if ( document.hasValue ( "Jobs" ) ) {
          int count = document.collectionValue ( "Jobs" ).size ();
          for ( int i = 0; i < count; i++ ) {
            // Entries that do not load to a job are skipped, so the list can be shorter than the
            // collection.
            Job job = (Job) DocumentEntityFactory.load ( document, "Jobs", i );
            if ( job != null ) {
              result.add ( job );
            }
          }
        }
      }
      else if ( project != null && getId () != null ) {
        for ( Job job : project.getJobs () ) {
          if ( getId ().equals ( job.getProcessId () ) ) {
            result.add ( job );
          }
        }
      }
      else if ( getId () != null ) {
        // known by its id only: the jobs of the process of that id
        Process process = (Process) find ( getId () );
        if ( process != null ) {
          // This list belongs to the found process, so add and remove notifications go to that
          // object, not to this one.
          result = process.getJobs ();
        }
      }
      jobs = result;
    }
    return jobs;
  }

  public void setJobs ( EntityList<Job> jobs )
  {
    this.jobs = jobs;
  }

  public Project getProject ()
  {
    if ( project == null ) {
      if ( document != null && document.hasValue ( "Project" ) ) {
        project = (Project) DocumentEntityFactory.load ( document, "Project" );
      }
      else if ( !getJobs ().isEmpty () ) {
        project = getJobs ().getEntity ( 0 ).getProject ();
      }
    }
    return project;
  }

  public void setProject ( Project project )
  {
    this.project = project;
    // Only the jobs get the project; the document's Project value is left as it is.
    for ( Job job : getJobs () ) {
      job.setProject ( project );
    }
  }

  public Occupation getOccupation ()
  {
    EntityList<Job> jobs = getJobs ();
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getOccupation ();
  }

  public void setOccupation ( Occupation occupation )
  {
    for ( Job job : getJobs () ) {
      job.setOccupation ( occupation );
    }
  }


  //===========================================================================
  // Fields
  //===========================================================================
  public String getNumber ()
  {
    if ( document != null ) {
      return document.stringValue ( "ProcessNumber" );
    }
    EntityList<Job> jobs = getJobs ();
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getProcessNumber ();
  }

  public void setNumber ( String number )
  {
    if ( document != null ) {
      document.setValue ( "ProcessNumber", number );
    }
    // Unlike setDescription, the number is written to the jobs even when a document exists.
    for ( Job job : getJobs () ) {
      job.setProcessNumber ( number );
    }
  }

  public String getDescription ()
  {
    if ( document != null ) {
      return document.stringValue ( "Description" );
    }
    EntityList<Job> jobs = getJobs ();
    return jobs.isEmpty () ? null : jobs.getEntity ( 0 ).getDescription ();
  }

  public void setDescription ( String description )
  {
    if ( document != null ) {
      document.setValue ( "Description", description );
    }
    else {
      for ( Job job : getJobs () ) {
        job.setDescription ( description );
      }
    }
  }

  /**
   * A process is fixed when it has jobs and all of them are fixed.
   */
  public boolean getFixed ()
  {
    EntityList<Job> jobs = getJobs ();
    if ( jobs.isEmpty () ) {
      // The document's Fixed flag counts only while there are no jobs; once there are, only the
      // jobs decide.
      return document != null && document.booleanValue ( "Fixed" );
    }
    for ( Job job : jobs ) {
      if ( !job.getFixed () ) {
        return false;
      }
    }
    return true;
  }

  public void setFixed ( boolean fixed )
  {
    if ( document != null ) {
      document.setValue ( "Fixed", fixed );
    }
    for ( Job job : getJobs () ) {
      job.setFixed ( fixed );
    }
  }

  /**
   * Customer approved when all jobs are.
   */
  public boolean getCustomerApproved ()
  {
    for ( Job job : getJobs () ) {
      if ( !job.getCustomerApproved () ) {
        return false;
      }
    }
    // Without this check a process with no jobs would count as approved.
    return !getJobs ().isEmpty ();
  }

  /**
   * Closed when it has jobs and all of them are closed.
   */
  public boolean getIsClosed ()
  {
    EntityList<Job> jobs = getJobs ();
    if ( jobs.isEmpty () ) {
      return false;
    }
    for ( Job job : jobs ) {
      if ( !job.isClosed () ) {
        return false;
      }
    }
    return true;
  }


  //===========================================================================
  // Times (sums over the jobs)
  //===========================================================================
  public double getEstimatedTime ()
  {
    // An empty process sums to 0.
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      sum += job.getEstimatedTime ();
    }
    return sum;
  }

  public double getTargetTime ()
  {
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      sum += job.getTargetTime ();
    }
    return sum;
  }

  public double getPlannedTime ()
  {
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      sum += job.getPlannedTime ();
    }
    return sum;
  }

  public double getActualTime ()
  {
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      sum += job.getActualTime ();
    }
    return sum;
  }

  public double getTimeToCompletion ()
  {
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      sum += job.getTimeToCompletion ();
    }
    return sum;
  }


  //===========================================================================
  // Planning span
  //===========================================================================

  /**
   * The begin set on the process, else the earliest begin of its jobs.
   */
  public Date getBeginDatePlanning ()
  {
    if ( beginDatePlanning != null ) {
      return beginDatePlanning;
    }
    Date result = null;
    for ( Job job : getJobs () ) {
      Date begin = job.getBeginDatePlanning ();
      // Jobs without a date are skipped; null when none has one.
      if ( begin != null && ( result == null || begin.before ( result ) ) ) {
        result = begin;
      }
    }
    return result;
  }

  /**
   * Null goes back to the begin of the jobs.
   */
  public void setBeginDatePlanning ( Date beginDatePlanning )
  {
    this.beginDatePlanning = beginDatePlanning;
  }

  /**
   * The end set on the process, else the latest end of its jobs.
   */
  public Date getEndDatePlanning ()
  {
    if ( endDatePlanning != null ) {
      return endDatePlanning;
    }
    Date result = null;
    for ( Job job : getJobs () ) {
      Date end = job.getEndDatePlanning ();
      if ( end != null && ( result == null || end.after ( result ) ) ) {
        result = end;
      }
    }
    return result;
  }

  public void setEndDatePlanning ( Date endDatePlanning )
  {
    this.endDatePlanning = endDatePlanning;
  }

  /**
   * Start timepoint of the job that begins first.
   */
  public PersonDayTime getStartTimepoint ()
  {
    Job first = null;
    for ( Job job : getJobs () ) {
      Date begin = job.getBeginDatePlanning ();
      // Strict comparison, so among jobs with the same begin the earliest in list order wins.
      if ( begin != null && ( first == null || begin.before ( first.getBeginDatePlanning () ) ) ) {
        first = job;
      }
    }
    return first == null ? null : first.getStartTimepoint ();
  }

  /**
   * End timepoint of the job that ends last.
   */
  public PersonDayTime getEndTimepoint ()
  {
    Job last = null;
    for ( Job job : getJobs () ) {
      Date end = job.getEndDatePlanning ();
      if ( end != null && ( last == null || end.after ( last.getEndDatePlanning () ) ) ) {
        last = job;
      }
    }
    return last == null ? null : last.getEndTimepoint ();
  }

  /**
   * Sets the begin set on the process to the day of the timepoint.
   */
  public void setStartTimepoint ( PersonDayTime start )
  {
    // Only the day is kept. getStartTimepoint still reads the jobs, not this value.
    setBeginDatePlanning ( start == null ? null : start.getDay () );
  }

  /**
   * Sets the end set on the process to the day of the timepoint.
   */
  public void setEndTimepoint ( PersonDayTime end )
  {
    setEndDatePlanning ( end == null ? null : end.getDay () );
  }

  /**
   * Earliest period of the process: it starts no earlier than the limit and the dates its
   * predecessors (through incoming timings) allow, and keeps the length of its planned span. A
   * fixed process keeps its planned span. Results are memoised in the cache (not null).
   */
  public TimePeriod findEarliest ( Date limit, Map cache,
      boolean ignoreEmployeeRestrictions, boolean ignoreBuffers )
  {
    // Timings must form no cycle: a process is stored in the cache only after all its predecessors
    // are resolved, so a loop would recurse until the stack overflows.
    TimePeriod result = (TimePeriod) cache.get ( this );
    if ( result != null ) {
      return result;
    }

    Date begin = getBeginDatePlanning ();
    Date end = getEndDatePlanning ();
    // Length is zero unless both dates exist. Begin at 0 ms and end at 172,800,000 ms (two days)
    // placed at a start of 86,400,000 ms give the period 86,400,000 to 259,200,000.
    long length = ( begin != null && end != null ) ? end.getTime () - begin.getTime () : 0L;

    // Both dates are needed; a fixed process missing one is placed like any other.
    if ( getFixed () && begin != null && end != null ) {
      result = new TimePeriod ( begin, end );
      cache.put ( this, result );
      return result;
    }

    Date start = limit;
    EntityList<ProjectTiming> incoming = getIncomingTimings ( null );
    for ( int i = 0; i < incoming.size (); ++i ) {
      ProjectTiming timing = incoming.getEntity ( i );
      Entity predecessor = timing.getSource ();

      Date date;
      // Any source that is not a milestone must be a Process; loadTimings replaces job partners by
      // their process, so job sources do not reach this cast.
      if ( predecessor.getEntityType () == EntityType.MILESTONE ) {
        date = ( (Milestone) predecessor ).findEarliest ( limit, cache,
            ignoreEmployeeRestrictions, ignoreBuffers );
      }
      else {
        TimePeriod period = ( (Process) predecessor ).findEarliest ( limit, cache,
            ignoreEmployeeRestrictions, ignoreBuffers );
        String projectOrder = timing.getProjectOrder ();
        // getProjectOrder must not be null here. The two start-based orders take the predecessor's
        // start; every other order takes its end.
        if ( projectOrder.equals ( "StartStart" ) || projectOrder.equals ( "StartEnd" ) ) {
          date = period.getStart ().getTime ();
        }
        else {
          date = period.getEnd ().getTime ();
        }
      }

      if ( !ignoreBuffers ) {
        date = timing.applyMinBufferTime ( date, true );
      }
      // The latest of the limit and all predecessor dates wins. A limit at 100 and predecessor
      // dates at 80 and 120 give a start at 120.
      if ( start == null || date.after ( start ) ) {
        start = date;
      }
    }

    if ( start == null ) {
      // Reached only with no limit and no incoming timing: the own planned begin, else the current
      // time.
      start = begin != null ? begin : new Date ();
    }
    result = new TimePeriod ( start, new Date ( start.getTime () + length ) );
    cache.put ( this, result );
    return result;
  }


  //===========================================================================
  // Timings
  //===========================================================================
  public EntityList<ProjectTiming> getIncomingTimings ( EntityCache entityCache )
  {
    return loadTimings ( true, entityCache );
  }

  public EntityList<ProjectTiming> getOutgoingTimings ( EntityCache entityCache )
  {
    return loadTimings ( false, entityCache );
  }

  /**
   * Timings are ProjectTiming documents between jobs (fields JobA, JobB): incoming ones have a
   * job of this process in JobB. A partner job stands for its process; timings between jobs of
   * this process itself are left out, and each partner counts once.
   */
  private EntityList<ProjectTiming> loadTimings ( boolean incoming, EntityCache entityCache )
  {
    // Keyed by the formatted address, so several timings to the same partner collapse into one.
    // Insertion order keeps the partners in the order first found.
    Map<String, Linkable> partners = new LinkedHashMap<String, Linkable> ();
    EntityAddress own = getEntityAddress ();

    for ( Job job : getJobs () ) {
      Query query = Query.create ( false, "ProjectTiming" );
      query.add ( Query.exp ( incoming ? "JobB" : "JobA", "=",
          Value.create ( job.getDocument ().createDocumentLink () ) ) );
      CollectionDocument documents = application.perform ( query, datastore );
      for ( int t = 0; t < documents.getDocumentCount (); t++ ) {
        try {
          Entity entity = DocumentEntityFactory.load ( documents.getDocument ( t ),
              incoming ? "JobA" : "JobB" );
          if ( entity == null ) {
            continue;
          }
          if ( entity.getEntityType () == EntityType.JOB ) {
            entity = ( (Job) entity ).getProcess ( entityCache );
          }
          EntityAddress address = new EntityAddress ( entity );
          // Timings between two jobs of this process end up pointing at this process and are
          // dropped here.
          if ( !address.equals ( own ) ) {
            partners.put ( address.format (), (Linkable) entity );
          }
        }
        catch ( BrokenLinkException ex ) {
          // A broken link is logged and that document is skipped; the remaining timings are still
          // read.
          application.log ( ex );
        }
      }
    }

    // The results are built from the two ends alone; no field of the matched ProjectTiming
    // documents is passed on.
    EntityList<ProjectTiming> result = new EntityListImpl<ProjectTiming> ();
    for ( Linkable partner : partners.values () ) {
      if ( incoming ) {
        result.add ( new ProjectTimingDocument ( partner, this, datastore ) );
      }
      else {
        result.add ( new ProjectTimingDocument ( this, partner, datastore ) );
      }
    }
    return result;
  }

  /**
   * The most milestones waiting on any chain of successors.
   */
  public int findNumberOfWaitingMilestones ( Map cache )
  {
    Integer result = (Integer) cache.get ( this );
    if ( result == null ) {
      int max = 0;
      EntityList<ProjectTiming> outgoing = getOutgoingTimings ( null );
      for ( int i = 0; i < outgoing.size (); ++i ) {
        // A process adds nothing itself; the count is the largest among its successors, 0 with
        // none. The cache is shared with the successors, so timings must be free of cycles.
        max = Math.max ( max, outgoing.getEntity ( i ).getTarget ()
            .findNumberOfWaitingMilestones ( cache ) );
      }
      result = Integer.valueOf ( max );
      cache.put ( this, result );
    }
    return result.intValue ();
  }


  //===========================================================================
  // Tracking and progress
  //===========================================================================

  /**
   * Date of the first completed tracking on any job, null if there is none.
   */
  public Date findFirstTracking ()
  {
    Date result = null;
    for ( Job job : getJobs () ) {
      Date first = job.findFirstTracking ();
      if ( first != null && ( result == null || first.before ( result ) ) ) {
        result = first;
      }
    }
    return result;
  }

  /**
   * The newest estimation of any job on or before the date.
   */
  public LastEstimation findLastEstimation ( Date date, TimeTrackingCache cache )
  {
    LastEstimation result = null;
    for ( Job job : getJobs () ) {
      LastEstimation estimation = job.findLastEstimation ( date, cache );
      if ( estimation != null && ( result == null
          || estimation.getDate ().after ( result.getDate () ) ) ) {
        result = estimation;
      }
    }
    return result;
  }

  /**
   * Progress at the date: the time to completion is the sum over the jobs still open then, the
   * state the tracked share of all open jobs.
   */
  public Progress findProgress ( Date date, TimeTrackingCache timeTrackingCache )
  {
    double timeToCompletion = 0.0;
    for ( Job job : getJobs () ) {
      Date closed = job.getClosed ();
      // Same rule as saveProgress: a job is open unless it was closed at or before the date. A
      // null job time adds nothing.
      if ( closed == null || date.before ( closed ) ) {
        Double jobTime = job.findProgress ( date, timeTrackingCache ).getTimeToCompletion ();
        if ( jobTime != null ) {
          timeToCompletion += jobTime.doubleValue ();
        }
      }
    }
    double state = JobUtils.calculateStateFromTimeToCompletion ( this, date, timeToCompletion,
        timeTrackingCache );
    return new ProgressImpl ( new Double ( state ), new Double ( timeToCompletion ) );
  }

  /**
   * Saves the progress of the process on its jobs still open at the date: the time to completion
   * is shared among them in proportion to their own time to completion then (equally where none
   * has any left); with independentState each job also takes the process's state, else the jobs
   * get no state and derive it from their time to completion.
   */
  public void saveProgress ( Progress progress, Date date, boolean independentState )
    throws
      DatastoreException,
      ApplicationException
  {
    java.util.List<Job> open = new java.util.ArrayList<Job> ();
    java.util.List<Double> times = new java.util.ArrayList<Double> ();
    double sum = 0.0;
    for ( Job job : getJobs () ) {
      Date closed = job.getClosed ();
      // A job closed exactly at the date counts as closed. With no open job nothing is saved.
      if ( closed == null || date.before ( closed ) ) {
        // NO_CACHE so the shares rest on the current stored progress of each job.
        Double time = job.findProgress ( date, TimeTrackingCache.NO_CACHE ).getTimeToCompletion ();
        double t = time == null ? 0.0 : time.doubleValue ();
        open.add ( job );
        times.add ( new Double ( t ) );
        sum += t;
      }
    }
    Double total = progress.getTimeToCompletion ();
    for ( int i = 0; i < open.size (); i++ ) {
      Double share = null;
      if ( total != null ) {
        // With a total of 10 and open jobs at 2 and 6 (sum 8), the shares are 2.5 and 7.5. With a
        // sum of 0 and three open jobs, each gets 10 / 3. A null total gives every job a null
        // share.
        share = new Double ( sum > 0.0 ? total.doubleValue () * times.get ( i ).doubleValue () / sum
            : total.doubleValue () / open.size () );
      }
      open.get ( i ).saveProgress ( new ProgressImpl ( independentState ? progress.getState () : null, share ),
          date );
    }
  }

  public void removeProgress ( Date date )
    throws
      DatastoreException,
      ApplicationException
  {
    for ( Job job : getJobs () ) {
      job.removeProgress ( date );
    }
  }

  public String toString ()
  {
    return "Process " + getId ();
  }
}
