/*
 * Wraps one datastore document of type PlanJob or Job and maps its fields onto typed getters and
 * setters that read and write that document in place. Linked entities are loaded from document
 * links on first access and kept in fields; this covers the project, employee, process,
 * occupation, responsible and resource items. Their setters cache the object and write the link
 * back, and reload clears several of these caches. Tracked time, first and last tracking and the
 * latest estimation come from datastore queries, optionally memoized in a TimeTrackingCache, or
 * from the TimeTrackingConsolidator when it is active for the current transaction. Progress,
 * forecast factor, status and prognosed end are computed on top of these, and a static flag from
 * the ProjectileDefault component decides whether planning calls go to JobPlannings or
 * ProjectPlannings.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.datastore.caching.Precaching;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.ReportPeriods;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRangeEnd;
import com.cyteto.v20.util.range.SimpleRanges;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.consolidator.LastEstimation;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.consolidator.TrackedTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.OccupationDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ResourceItemDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.info.PrognosedJobEndImpl;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.model.Container;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * "PlanJob" or "Job" document wrapper
 *
 * Wrapper for documents of types
 * <ul>
 * <li>PlanJob
 * <li>Job
 * </ul>
 */
public class Job
  implements
    Entity,
    Container,
    DocumentBasedEntity
{


  //===========================================================================
  // Constants
  //===========================================================================
  private static final long serialVersionUID = 1L;



  //===========================================================================
  // Instance variables
  //===========================================================================
  private Document document;

  /**
   * Transient, so it can be empty after deserialization; getApplication refills it from the
   * wrapped document on demand.
   */
  private transient Application application;

  /**
   * Transient; getDatastore falls back to the application's default datastore when it is null.
   */
  private transient Datastore datastore;

  /**
   * Cached project; null means not loaded yet or not resolvable, and in both cases getProject runs
   * loadProject again on every call.
   */
  private Project project;

  /**
   * Transient cache of the linked employee, filled by getEmployee through loadEmployee.
   */
  private transient Employee employee;

  /**
   * Cached process, filled by loadProcess from the entity cache, from a fetched process document
   * or from a newly built Process.
   */
  private Process process;

  /**
   * Cached occupation, filled by getOccupation through loadOccupation.
   */
  private Occupation occupation;

  /**
   * Lazily built list of the Job entities linked in the ResourceItems collection; null makes
   * getResourceItems call loadResourceItems.
   */
  private EntityList resourceItems;

  /**
   * Held only in memory through setHasResourceItem; it is never read from the document, unlike
   * getHasResourceItems.
   */
  private boolean hasResourceItem;

  /**
   * Cached linked resource item, loaded from the ResourceItem link on the first getResourceItem
   * call.
   */
  private Entity resourceItem;

  /**
   * Cached JobResponsible employee, filled by getResponsible through loadResponsible.
   */
  private Employee responsible;

  private boolean hasPhase;

  private String phase;

  private boolean hasProgressCalculation;

  /**
   * Built once from this entity by getEntityAddress and reused by hashCode and equals.
   */
  private EntityAddress entityAddress;

  /**
   * Planning store used while getUseJobPlannings is false; created by loadProjectPlannings on
   * first access.
   */
  private ProjectPlannings projectPlannings;
  
  /**
   * Planning store used while getUseJobPlannings is true; created on the first getJobPlannings
   * call.
   */
  private JobPlannings jobPlannings;




  //===========================================================================
  // Constructor
  //===========================================================================
  public Job ( Datastore datastore )
  {
    // No document is wrapped here, only the datastore and its application are set, which is all
    // that find needs to build a link and load a job.
    this.datastore = datastore;
    this.application = datastore.getApplication ();
  }

  /**
   * New job based on existing job/plan document
   */
  public Job ( Document document )
  {
    // The application and datastore come from the document itself, so both transient fields start
    // filled and the lazy getters only matter after deserialization.
    this.document = document;
    this.application = document.getApplication ();
    this.datastore = document.getDatastore ();
  }




  //===========================================================================
  // Business methods
  //===========================================================================
  public String getId ()
  {

    /* Consider PlanJob/Job documents */
    if ( document.getType ().equals ( "PlanJob" ) ) {
      // A PlanJob carries its identifier in the Id field; any other document type keeps it in the
      // Job field, which is also the field setId writes.
      return document.stringValue ( "Id" );
    }
    else {
      return document.stringValue ( "Job" );
    }

  }


  //---------------------------------------------------------------------------
  public String getCaption ( boolean includeType )
  {
    return document.getDisplayName ( includeType );
  }


  //---------------------------------------------------------------------------
  public Entity find ( String id )
  {
    // The link always targets the Job type in this wrapper's datastore, even when the current
    // wrapper holds a PlanJob. Access control is switched off on the link before loading. A denied
    // document and a missing document both end as null instead of an exception.
    DocumentLink link = new DocumentLink ( getDatastore ().getName (), "Job",
        Value.create ( id ) );
    link.setAccessControl ( false );
    try {
      Document document = getApplication ().getDocument ( link );
      return new Job ( document );
    }
    catch ( AccessException ex ) {
      return null;
    }
    catch ( DataNotFoundException ex ) {
      return null;
    }

  }


  private Datastore getDatastore ()
  {

    // Falls back to the application's default datastore, for example when the transient field was
    // lost through serialization.
    if ( datastore == null ) {
      datastore = getApplication ().getDefaultDatastore ();
    }

    return datastore;

  }


  public void setProject ( Project project )
  {
    // A null project writes an empty document-link value, clearing the Project field; a non-null
    // project is cast to ProjectDocument so its underlying document can supply the link.
    this.project = project;
    if ( project == null ) {
      document.setValue ( "Project", new Value ( Value.TYPE_DOCUMENT_LINK ) );
    }
    else {
      document.setValue ( "Project",
          ( (ProjectDocument) project ).getDocument ()
              .createDocumentLink () );
    }
  }


  protected void loadProject ( EntityCache cache )
  {

    Application application = document.getApplication ();

    // Change notification is switched off while setProject writes back the link that was just
    // read, so restoring it is not signalled as an edit; the previous notify state is put back
    // afterwards.
    boolean notify = document.isNotifyOn ();
    document.setNotifyOn ( false );

    try {
      setProject ( (Project) DocumentEntityFactory.load ( document, "Project",
          cache ) );
    }
    catch ( BrokenLinkException ex ) {
      // A broken link is only logged; project stays null and getProject will try to load it again
      // on its next call.
      application.log ( ex );
    }

    document.setNotifyOn ( notify );

  }


  //---------------------------------------------------------------------------
  public void setEmployee ( Employee employee )
  {
    // Same pattern as setProject: null clears the Employee link, otherwise the link of the
    // EmployeeDocument's own document is stored.
    this.employee = employee;
    if ( employee == null ) {
      document.setValue ( "Employee", new Value ( Value.TYPE_DOCUMENT_LINK ) );
    }
    else {
      document.setValue ( "Employee",
          ( (EmployeeDocument) employee ).getDocument ()
              .createDocumentLink () );
    }
  }


  public void setOccupation ( Occupation occupation )
  {
    this.occupation = occupation;
    if ( occupation == null ) {
      document.setValue ( "Occupation", new Value ( Value.TYPE_DOCUMENT_LINK ) );
    }
    else {
      document.setValue ( "Occupation",
          ( (OccupationDocument) occupation ).getDocument ()
              .createDocumentLink () );
    }
  }


  protected void loadEmployee ()
  {

    Application application = document.getApplication ();

    try {
      // Unlike loadProject, notifications stay on while setEmployee writes the link back; a broken
      // link is logged and leaves the employee null, so getEmployee retries next time.
      setEmployee ( (Employee) DocumentEntityFactory.load ( document,
          "Employee" ) );
    }
    catch ( BrokenLinkException ex ) {
      application.log ( ex );
    }

  }


  //---------------------------------------------------------------------------
  public void setProcess ( Process process )
  {
    this.process = process;

    // The id goes into whichever of ProcessId or ProcessNumber already holds a value, ProcessId
    // first; when neither has one only the in-memory reference changes.
    if ( document.hasValue ( "ProcessId" ) ) {
      document.setValue ( "ProcessId", process.getId () );
    }
    else if ( document.hasValue ( "ProcessNumber" ) ) {
      document.setValue ( "ProcessNumber", process.getId () );
    }

  }


  protected void loadProcess ( EntityCache cache )
  {

    Process process = null;

    /*
     * Try cache first
     */
    if ( cache != null ) {
      // The cache key is built from ProcessId alone; ProcessNumber is only consulted in the
      // data-view fallback below.
      EntityAddress address = new EntityAddress ( EntityType.PROCESS,
          document.stringValue ( "ProcessId" ) );
      process = (Process) cache.get ( address );
    }

    if ( process != null ) {
      setProcess ( process );
    }
    else {

      // Without the global data view service the process document is fetched through
      // de.norvovex.project.Job; if that yields null, process stays null and getProcess repeats
      // the whole lookup on its next call.
      if ( !DataViewServiceImpl.isGloballyActive () ) {
        Document processDoc = de.norvovex.project.Job
            .fetchProcessForJob ( document );
        if ( processDoc != null ) {
          process = new Process ( processDoc );
        }
      }
      else {
        /*
         * Create new process object based on the currently wrapped job
         */
        process = new Process ( getDatastore (), getProject ( cache ) );
        if ( document.hasValue ( "ProcessId" ) ) {
          process.setId ( document.stringValue ( "ProcessId" ) );
        }
        else if ( document.hasValue ( "ProcessNumber" ) ) {
          process.setId ( document.stringValue ( "ProcessNumber" ) );
        }
      }

      if ( process != null ) {
        // In the data-view branch this writes back the same id that was just read; in the fetched
        // branch it stores the fetched process's id in the matching field.
        setProcess ( process );
      }

    }

  }


  //---------------------------------------------------------------------------
  public boolean getHasSapCommissionNumber ()
  {
    return document.hasValue ( "SAP_CommissionNumber" );
  }


  public String getSapCommissionNumber ()
  {
    return document.stringValue ( "SAP_CommissionNumber" );
  }


  public void setSapCommissionNumber ( String sapCommissionNumber )
  {
    document.setValue ( "SAP_CommissionNumber", sapCommissionNumber );
  }


  //---------------------------------------------------------------------------
  public String getDescription ()
  {
    return document.stringValue ( "Description" );
  }


  public void setDescription ( String description )
  {
    document.setValue ( "Description", description );
  }


  //---------------------------------------------------------------------------
  public void save () throws ApplicationException, DatastoreException
  {

    // The document is saved first and then the plannings of the active planning mode, so a failing
    // document save leaves the plannings unsaved; a store of the other kind built earlier is not
    // saved.
    document.save ( true, false );
    if ( getUseJobPlannings ()  ) {
      getJobPlannings ().save ();
    }
    else {
      getProjectPlannings ().save ( getApplication () );
    }

  }


  //---------------------------------------------------------------------------
  public void remove () throws ApplicationException, DatastoreException
  {

    try {
      // An AccessException is logged and rethrown wrapped in ApplicationException, so callers only
      // have to handle the declared exceptions.
      document.delete ( true, true, ArchiveManagerContainer.DEFAULT );
    }
    catch ( AccessException ex ) {
      document.getApplication ().log ( ex );
      throw new ApplicationException ( ex );
    }

  }


  //---------------------------------------------------------------------------
  public Document getDocument ()
  {
    return document;
  }


  /* ===========================================================================
   * Solldaten
   * ===========================================================================
   */

  public double getClearedEstimatedTime ()
  {
    return document.doubleValue ( "ClearedEstimatedTime" );
  }


  public void setClearedEstimatedTime ( double clearedEstimatedTime )
  {
    document.setValue ( "ClearedEstimatedTime", clearedEstimatedTime );
  }


  //---------------------------------------------------------------------------
  public double getEstimatedTime ()
  {
    // Read through Precaching rather than document.doubleValue, like the other precached getters
    // here; the conditional's fallback of 0.0 is what saveProgress, removeProgress and
    // findProgress then use as the estimated hours.
    Value value = Precaching.getValue ( document, "EstimatedTime", true );
    return J.isNull ( value ) ? 0.0 : value.doubleValue ();
  }


  //---------------------------------------------------------------------------
  public double getTargetTime ()
  {
    return document.doubleValue ( "TargetTime" );
  }


  //---------------------------------------------------------------------------
  public void setEstimatedTime ( double estimatedTime )
  {
    document.setValue ( "EstimatedTime", estimatedTime );
  }


  /* ===========================================================================
   * Restzeit aus Sicht des Mitarbeiters
   * ===========================================================================
   */
  public double getTimeToCompletion ()
  {
    return document.doubleValue ( "TimeToCompletion" );
  }


  protected void loadOccupation () throws BrokenLinkException
  {
    setOccupation ( (Occupation) DocumentEntityFactory.load ( document,
        "Occupation" ) );
  }


  /* ===========================================================================
   * Istzeit
   * ===========================================================================
   */

  public double getActualTime ()
  {
    return document.doubleValue ( "ActualTime" );
  }


  public void setActualTime ( double actualTime )
  {
    document.setValue ( "ActualTime", actualTime );
  }


  /* ===========================================================================
   * Abgeschlossen
   * ===========================================================================
   */

  public Date getClosed ()
  {
    Value value = Precaching.getValue ( document, "Closed", true );
    // A null result is what isClosed, getStatus and findPrognosedJobEnd read as a job that is
    // still open.
    return J.isNull ( value ) ? null : value.dateTimeValue ().getTime ();
  }


  public void setClosed ( Date closed )
  {
    if ( closed == null ) {
      // Null clears the field by writing an empty value of date type instead of passing null to
      // setValue.
      document.setValue ( "Closed", new Value ( Value.TYPE_DATE ) );
    }
    else {
      document.setValue ( "Closed", new Value ( new DateTime ( closed ) ) );
    }
  }


  /* ===========================================================================
   * Ressourcen fuer das Arbeitspaket
   * ===========================================================================
   */

  public boolean getHasResourceItems ()
  {
    // Reads the document field, whereas getHasResourceItem only returns the in-memory flag.
    return document.hasValue ( "ResourceItems" );
  }


  protected void loadResourceItems ()
  {

    EntityListImpl<Job> jobs = new EntityListImpl<Job> ();

    Application application = document.getApplication ();

    ValueList collection = document.collectionValue ( "ResourceItems" );

    // Each collection entry is loaded by its index; entries with a broken link are logged and
    // skipped, so the list can be shorter than the collection, and an empty collection yields an
    // empty list.
    for ( int i = 0; i < collection.size (); i++ ) {
      try {
        jobs.add ( (Job) DocumentEntityFactory.load ( document, "ResourceItems",
            i ) );
      }
      catch ( BrokenLinkException ex ) {
        application.log ( ex );
      }
    }

    // Stored through setResourceItems; getResourceItems checks this field for null to decide
    // whether to load again.
    setResourceItems ( jobs );

  }


  protected void loadResourceItem ()
  {
    try {
      setResourceItem ( (ResourceItemDocument) DocumentEntityFactory.load (
          document, "ResourceItem" ) );
    }
    catch ( BrokenLinkException ex ) {
      // A broken link is logged and resourceItem stays null, so getResourceItem will try again on
      // its next call.
      getApplication ().log ( ex );
    }
  }


  public void setResourceItem ( ResourceItem resourceItem )
  {
    this.resourceItem = resourceItem;
    if ( resourceItem == null ) {
      // Null writes an empty document-link value; otherwise the item is cast to
      // ResourceItemDocument, whose document provides the link.
      document.setValue ( "ResourceItem",
          new Value ( Value.TYPE_DOCUMENT_LINK ) );
    }
    else {
      document.setValue ( "ResourceItem",
          ( (ResourceItemDocument) resourceItem ).getDocument ()
              .createDocumentLink () );
    }
  }


  /* ===========================================================================
   * Geplanter Beginn/Ende
   * ===========================================================================
   */
  public Date getBeginDatePlanning ()
  {

    Value value = Precaching.getValue ( document, "BeginDatePlanning", true );

    return J.isNull ( value ) ? null : value.dateTimeValue ().getTime ();
  }


  public void setBeginDatePlanning ( Date beginDatePlanning )
  {
    document.setValue ( "BeginDatePlanning", new DateTime ( beginDatePlanning ) );
    // Setting the date also resets BeginTime to 0, so after a date-only change getStartTimepoint
    // reports day part 0 of that day.
    document.setValue ( "BeginTime", 0 );
  }


  public Date getEndDatePlanning ()
  {

    Value value = Precaching.getValue ( document, "EndDatePlanning", true );

    return J.isNull ( value ) ? null : value.dateTimeValue ().getTime ();
  }


  public void setEndDatePlanning ( Date endDatePlanning )
  {
    document.setValue ( "EndDatePlanning", new DateTime ( endDatePlanning ) );
    // EndTime is set to 1, the same value getEndTimepoint assumes when EndTime is empty, so a
    // date-only change yields day part 1 on the end day.
    document.setValue ( "EndTime", 1 );
  }


  public Date getClearedBeginDatePlanning ()
  {
    // Read directly from the document rather than through Precaching; a missing date gives null
    // instead of a Date.
    DateTime date = document.dateTimeValue ( "ClearedBeginDatePlanning" );
    if ( date == null ) {
      return null;
    }
    return date.getTime ();
  }


  public void setClearedBeginDatePlanning ( Date clearedBeginDatePlanning )
  {
    document.setValue ( "ClearedBeginDatePlanning", new DateTime (
            clearedBeginDatePlanning ) );
  }


  public Date getClearedEndDatePlanning ()
  {
    DateTime date = document.dateTimeValue ( "ClearedEndDatePlanning" );
    if ( date == null ) {
      return null;
    }
    return date.getTime ();
  }


  public void setClearedEndDatePlanning ( Date clearedEndDatePlanning )
  {
    document.setValue ( "ClearedEndDatePlanning", new DateTime (
            clearedEndDatePlanning ) );
  }


  /* ===========================================================================
   * Projektphase
   * ===========================================================================
   */

  public boolean getHasPhase ()
  {
    return document.hasValue ( "Phase" );
  }


  public String getPhase ()
  {
    return document.stringValue ( "Phase" );
  }


  public void setPhase ( String phase )
  {
    document.setValue ( "Phase", phase );
  }


  public boolean getHasProfitability ()
  {
    return document.hasValue ( "Profitability" );
  }


  public double getProfitability ()
  {
    return document.doubleValue ( "Profitability" );
  }


  public void setProfitability ( double profitability )
  {
    document.setValue ( "Profitability", profitability );
  }


  /* ===========================================================================
   * Soll-Berechnung
   * ===========================================================================
   */
  public boolean getHasProgressCalculation ()
  {
    return document.hasValue ( "ProgressCalculation" );
  }


  public String getProgressCalculation ()
  {
    return document.stringValue ( "ProgressCalculation" );
  }


  public void setProgressCalculation ( String progressCalculation )
  {
    document.setValue ( "ProgressCalculation", progressCalculation );
  }


  /* ===========================================================================
   * Nummer
   * ===========================================================================
   */
  public String getNumber ()
  {
    return document.stringValue ( "Number" );
  }


  public void setNumber ( String number )
  {
    document.setValue ( "Number", number );
  }


  /* ===========================================================================
   * Gueltigkeit
   * ===========================================================================
   */

  public DocumentValidity checkValid ()
  {
    // validate runs first so that getValidity reports on the current, possibly unsaved, values.
    document.validate ();
    return document.getValidity ();
  }


  /* ===========================================================================
   * Festgesetzt
   * ===========================================================================
   */
  public boolean getFixed ()
  {
    Value value = Precaching.getValue ( document, "Fixed", true );
    return J.isNull ( value ) ? false : value.booleanValue ();
  }


  public void setFixed ( boolean fixed )
  {
    document.setValue ( "Fixed", fixed );
  }


  //===========================================================================
  // Zugehoerige Buchungen
  //===========================================================================

  //---------------------------------------------------------------------------
  private double findTrackedTimeImpl ( final Date start,
      final boolean includeStartDay, final Date end,
      final boolean includeEndDay )
  {

    // Sums the Time field of every TIME_BIT document linked to this job within the optional date
    // bounds; a null bound leaves that side open, and each include flag picks an inclusive or
    // strict comparison, e.g. a start of 1 March with includeStartDay false adds Date > 1 March.
    final Query query = Query.create ( false, DocumentType.TIME_BIT );
    query.ascend ( "Date" );

    // The default link addresses the Job with this wrapper's id in the datastore named Default.
    DocumentLink jobLink = new DocumentLink ( "Default", "Job", new Value (
        getId () ) );
    if ( document.getType ().equals ( "PlanJob" ) ) {
      /* BaselineSource stellt das Job-Verknuepfungs-Attribut 
       * fuer Plan-Jobs dar  */
      jobLink = document.documentLinkValue ( "BaselineSource" );
    }
    query.add ( Query.exp ( "Job", "=", new Value ( jobLink ) ) );

    if ( start != null ) {
      query.add ( Query.exp ( "Date", includeStartDay ? ">=" : ">",
          Value.create ( new DateTime ( start ) ) ) );
    }
    if ( end != null ) {
      query.add ( Query.exp ( "Date", includeEndDay ? "<=" : "<", Value
          .create ( new DateTime ( end ) ) ) );
    }

    SQLDatastore.earlyLoad ( query, "Time" );

    // Local iterator handed to the query; it adds the Time of each document it receives to a
    // running total.
    class SumTimes
      implements
        QueryIterator
    {

      /**
       * Starts at 0.0, so a job without bookings in the range sums to 0.
       */
      private double sum = 0.0;


      @Override
      public boolean iterate ( Document document, boolean useAccessControl )
      {
        sum += document.doubleValue ( "Time" );
        // The same true is returned for each document, whatever its value.
        return true;
      }


      public double getSum ()
      {
        return sum;
      }
    }

    SumTimes sumTimes = new SumTimes ();
    // The query runs on the application's default datastore rather than on getDatastore(), and the
    // result is read from the iterator afterwards.
    getApplication ().getDefaultDatastore ().query ( query, sumTimes );
    return sumTimes.getSum ();

  }


  public Map<TimePeriod, Double> findTrackedTimes (
      Collection<TimePeriod> timePeriods )
  {

    // Every requested period is seeded with 0.0, so periods without bookings still appear in the
    // result; periods that compare equal collapse into one key.
    final SortedMap<TimePeriod, Double> result = new TreeMap<TimePeriod, Double> ();
    for ( TimePeriod timePeriod : timePeriods ) {
      result.put ( timePeriod, 0.0 );
    }
    // The query range runs from the start of the first key to the end of the last key in
    // TimePeriod order, so at least one period is required: firstKey throws NoSuchElementException
    // on an empty map.
    TimePeriod first = result.firstKey ();
    TimePeriod last = result.lastKey ();

    final Query query = Query.create ( false, DocumentType.TIME_BIT );
    query.ascend ( "Date" );

    DocumentLink jobLink = new DocumentLink ( "Default", "Job", new Value (
        getId () ) );
    query.add ( Query.exp ( "Job", "=", new Value ( jobLink ) ) );

    query.add ( Query.exp ( "Date", ">=", new Value ( first.getStart () ) ) );
    query.add ( Query.exp ( "Date", "<=", new Value ( last.getEnd () ) ) );

    SQLDatastore.earlyLoad ( query, "Time" );

    // Holds the seeded result map and adds each booking's Time to the period that contains its
    // Date.
    class MyIterator
      implements
        QueryIterator
    {

      private SortedMap<TimePeriod, Double> result;


      public MyIterator ( SortedMap<TimePeriod, Double> result )
      {
        this.result = result;
      }


      @Override
      public boolean iterate ( Document document, boolean useAccessControl )
      {

        DateTime date = document.dateValue ( "Date" );
        double time = document.doubleValue ( "Time" );

        // A booking is credited to the first period in key order whose isInside accepts its date;
        // with overlapping periods only that first one gets it, and a date in a gap between
        // periods is dropped.
        TimePeriod timePeriod = find ( date );
        if ( timePeriod != null ) {
          // The seeded 0.0 guarantees that get finds a value here, so the unboxing never meets
          // null.
          result.put ( timePeriod, result.get ( timePeriod ).doubleValue () + time );
        }

        return true;
      }


      /**
       * Linear scan over the periods in key order for every booking; returns null when no period
       * contains the date.
       */
      private TimePeriod find ( DateTime date )
      {

        for ( TimePeriod period : result.keySet () ) {
          if ( period.isInside ( date ) ) {
            return period;
          }
        }

        return null;
      }
    }

    MyIterator sumTimes = new MyIterator ( result );
    getApplication ().getDefaultDatastore ().query ( query, sumTimes );
    return result;

  }


  private double findTimeTrackings2 ( Date start, boolean includeStartDay,
      Date end, boolean includeEndDay )
  {

    /*
     * Berichtszeitraeume?
     */
    Transaction currentTransaction = application.currentTransaction ();
    // Every report period of the current transaction is shifted into the same day form as the
    // requested period and handed to the consolidator together with it.
    ReportPeriods reportPeriods = ReportPeriods.getInstance (
        currentTransaction, false );
    Set<TimePeriod> additionalPeriods = new HashSet<TimePeriod> ();

    // Without report periods in the transaction only the requested range is passed, with an empty
    // set of extra periods.
    if ( reportPeriods != null ) {
      for ( TimePeriod additionalPeriod : reportPeriods.getTimePeriods () ) {
        additionalPeriod = makePeriod ( prepare (
            additionalPeriod.getStart (),
            includeStartDay,
            additionalPeriod.getEnd (),
            includeEndDay ) );
        additionalPeriods.add ( additionalPeriod );
      }
    }

    TimeTrackingConsolidator timeTrackingConsolidator
        = TimeTrackingConsolidator.getInstance ();
    // The requested bounds are wrapped in new DateTime objects before prepare shifts them, so the
    // caller's Date arguments keep their values; for example, no start and an inclusive end of 31
    // March become an end of 1 April.
    DateTime period[] = prepare (
        start == null ? null : new DateTime ( start ),
        includeStartDay,
        end == null ? null : new DateTime ( end ),
        includeEndDay );
    // The consolidator is asked by the document's client id and the job id, with the shifted
    // bounds and the extra periods.
    TrackedTime trackedTime = timeTrackingConsolidator.getTrackedTime (
        document.getClientId (),
        getId (),
        period[0],
        period[1],
        additionalPeriods );
    // No result from the consolidator counts as no tracked time.
    if ( trackedTime == null ) {
      return 0.0;
    }

    double time = 0.0;

    // Which figure is taken depends on which bounds were given: none gives the total, only an end
    // gives the time before it, only a start gives the time after it, and both give the time
    // inside.
    if ( start == null ) {
      if ( end == null ) {
        time = trackedTime.getTotal ();
      }
      else {
        time = trackedTime.getBefore ();
      }
    }
    else {
      if ( end == null ) {
        time = trackedTime.getAfter ();
      }
      else {
        time = trackedTime.getInside ();
      }
    }

    return time;

  }


  private TimePeriod makePeriod ( DateTime[] prepare )
  {
    return new TimePeriod ( prepare[0], prepare[1] );
  }


  /**
   * Moves the optional bounds in place into the form findTimeTrackings2 hands the consolidator. An
   * excluded start day moves the start one day later and an excluded end day moves the end one day
   * earlier. Then, when only one bound exists, that bound moves one day outward. E.g. an inclusive
   * start of 10 March with no end becomes 9 March, while an exclusive start of 10 March with an
   * inclusive end of 20 March becomes 11 to 20 March.
   */
  private DateTime[] prepare ( DateTime startDate, boolean includeStartDay,
      DateTime endDate, boolean includeEndDay )
  {

    if ( !includeStartDay && startDate != null ) {
      startDate.add ( java.util.Calendar.DATE, 1 );
    }
    if ( !includeEndDay && endDate != null ) {
      endDate.add ( java.util.Calendar.DATE, -1 );
    }
    if ( startDate == null ) {
      if ( endDate != null ) {
        endDate.add ( java.util.Calendar.DATE, 1 );
      }
    }
    else {
      if ( endDate == null ) {
        startDate.add ( java.util.Calendar.DATE, -1 );
      }
    }

    DateTime result[] = new DateTime[] { startDate, endDate };
    return result;
  }


  //---------------------------------------------------------------------------
  public Date findFirstTracking ()
  {

    // Fetches at most one TIME_TRACKING_DONE document of this job in ascending date order, so the
    // earliest booking date comes back, or null when there is none; getStartTimepoint(true) relies
    // on it.
    Query query = Query.create ( false, DocumentType.TIME_TRACKING_DONE );
    query.setSpecialProperty ( "MaxResultSize", Value.create ( 1 ) );

    DocumentLink jobLink = new DocumentLink ( "Default", "Job", new Value (
        getId () ) );
    query.add ( Query.exp ( "Job", "=", Value.create ( jobLink ) ) );
    query.ascend ( "Date" );

    CollectionDocument timeTrackingDocuments
        = getApplication ().perform ( query, getDatastore () );

    if ( timeTrackingDocuments.getDocumentCount () == 0 ) {
      return null;
    }
    else {
      return timeTrackingDocuments.getDocument ( 0 ).dateValue ( "Date" ).getTime ();
    }

  }


  public Date findLastTracking ()
  {

    // Queries TIME_TRACKING documents, a different type than findFirstTracking uses, in descending
    // order limited to one, so the newest date is returned, or null without bookings.
    Query query = Query.create ( false, DocumentType.TIME_TRACKING );
    query.setSpecialProperty ( "MaxResultSize", Value.create ( 1 ) );

    DocumentLink jobLink = new DocumentLink ( "Default", "Job", new Value (
        getId () ) );
    query.add ( Query.exp ( "Job", "=", Value.create ( jobLink ) ) );
    query.descend ( "Date" );

    CollectionDocument timeTrackingDocuments
        = getApplication ().perform ( query, getDatastore () );

    if ( timeTrackingDocuments.getDocumentCount () == 0 ) {
      return null;
    }
    else {
      return timeTrackingDocuments.getDocument ( 0 ).dateValue ( "Date" ).getTime ();
    }

  }


  //===========================================================================
  // Letzte Schaetzung
  // Haelt eine gewisse Map von Schaetzungsobjekten im Cache.
  //===========================================================================

  public LastEstimation findLastEstimation ( Date date,
      TimeTrackingCache cache )
  {
    // Defaults to including estimations dated on the given day itself.
    return findLastEstimation ( date, true, cache );
  }


  public LastEstimation findLastEstimation ( Date date,
      boolean includeThisDay, TimeTrackingCache cache )
  {
    LastEstimation result = null;
    // With the consolidator active the cache is bypassed entirely and findLastEstimationObject
    // answers.
    if ( TimeTrackingConsolidator.getActive ( application.currentTransaction () ) ) {
      result = findLastEstimationObject ( date, includeThisDay );
    }
    else {

      // A cached answer is returned before any query runs; NO_CACHE skips both this lookup and the
      // store below.
      if ( cache != TimeTrackingCache.NO_CACHE
          && cache.isLastEstimationCached ( this, date ) ) {
        return cache.getLastEstimation ( this, date );
      }

      Query query = Query.create ( false, DocumentType.ESTIMATION );
      query.descend ( "Date" );

      DocumentLink jobLink = new DocumentLink ( "Default", "Job", new Value (
          getId () ) );
      query.add ( Query.exp ( "Job", "=", Value.create ( jobLink ) ) );
      // Skips documents whose TimeToCompletion and State both hold byte 2, the placeholder
      // saveProgress writes for a missing figure, so only entries carrying at least one real
      // figure qualify.
      query.add ( Query.or (
          Query.exp ( "TimeToCompletion", "!=", Value.create ( (byte) 2 ) ),
          Query.exp ( "State", "!=", Value.create ( (byte) 2 ) ) ) );

      // A null date leaves the query unbounded, so the newest estimation overall is taken; the
      // descending order makes index 0 the latest.
      if ( date != null ) {
        query.add ( Query.exp ( "Date", includeThisDay ? "<=" : "<", 
          Value.create ( new DateTime ( date ) ) ) );
      }
      SQLDatastore.earlyLoad ( query, "TimeToCompletion" );

      CollectionDocument estimationDocuments
          = getApplication ().perform ( query, getDatastore () );
      if ( estimationDocuments.getDocumentCount () > 0 ) {
        result = new LastEstimation ( estimationDocuments.get ( 0 ) );
      }

      // A null result is passed to the cache as well, under the same job and date.
      if ( cache != TimeTrackingCache.NO_CACHE ) {
        cache.putLastEstimation ( this, date, result );
      }
    }
    return result;
  }


  private LastEstimation findLastEstimationObject ( Date date,
      boolean includeThisDay )
  {

    // Consolidator path: estimations are matched by this document's own link rather than by a
    // Default-datastore link built from the id.
    Query query = Query.create ( false, DocumentType.ESTIMATION );
    query.add ( Query.exp ( "Job", "=", new Value ( document.createDocumentLink () ) ) );

    if ( date != null ) {
      query.add ( Query.exp ( "Date", includeThisDay ? "<=" : "<", 
        new Value ( date ) ) );
    }

    query.sort ( "Date", false );
    // MaxResultSize 1 limits the result to the first document of the Date ordering set above.
    query.setSpecialProperty ( "MaxResultSize", new Value ( 1 ) );

    CollectionDocument result = application.perform ( query );
    if ( result.getDocumentCount () > 0 ) {
      Document estimationDocument = result.getDocument ( 0 );
      return new LastEstimation ( estimationDocument );
    }

    return null;

  }


  //===========================================================================
  // Priority
  //===========================================================================

  public String getPriority ()
  {
    return document.stringValue ( "Priority" );
  }


  public void setPriority ( String priority )
  {
    document.setValue ( "Priority", priority );
  }


  //===========================================================================
  // Plannings
  //===========================================================================
  protected void loadProjectPlannings ()
  {

    // The new store is bound to this job and cached through setProjectPlannings;
    // getProjectPlannings calls this only while that field is null.
    ProjectPlannings projectPlannings = new ProjectPlannings ( getDatastore () );
    projectPlannings.setJob ( this );
    setProjectPlannings ( projectPlannings );

  }


  //===========================================================================
  // Prozess-ID
  //===========================================================================

  public String getProcessId ()
  {

    // ProcessId wins when both fields exist; when neither has a value the result is an empty
    // string.
    String id = "";

    if ( document.hasValue ( "ProcessId" ) ) {
      id = document.stringValue ( "ProcessId" );
    }
    else if ( document.hasValue ( "ProcessNumber" ) ) {
      id = document.stringValue ( "ProcessNumber" );
    }

    return id;

  }


  public void setProcessId ( String processId )
  {
    document.setValue ( "ProcessId", processId );
  }


  public String getProcessNumber ()
  {
    return document.stringValue ( "ProcessNumber" );
  }


  public void setProcessNumber ( String processNumber )
  {
    document.setValue ( "ProcessNumber", processNumber );
  }


  //===========================================================================
  // Reload
  //===========================================================================

  public void reload ()
    throws
      DatastoreException
  {

    // The document is reloaded before the caches are cleared, so the next getter call loads
    // related entities from the refreshed links; only the plannings store of the active mode is
    // cleared.
    document.reload ();

    employee = null;
    occupation = null;
    process = null;
    project = null;
    if ( getUseJobPlannings () ) {
      setJobPlannings ( null );
    }
    else {
      setProjectPlannings ( null );
    }
    setResourceItems ( null );

  }


  //===========================================================================
  // Automatisches Freigeben fuer Zeiterfassung   
  //===========================================================================

  public boolean getAutomatedReleaseForTimeTracker ()
  {
    return document.booleanValue ( "AutomatedReleaseForTimeTracker" );
  }


  public void setAutomatedReleaseForTimeTracker (
      boolean automatedReleaseForTimeTracker )
  {
    document.setValue ( "AutomatedReleaseForTimeTracker",
        automatedReleaseForTimeTracker );
  }


  //===========================================================================
  // Ist ext.
  //===========================================================================

  public boolean getExternal ()
  {

    return document.booleanValue ( "External" );

  }


  public void setExternal ( boolean external )
  {

    document.setValue ( "External", external );

  }


  //===========================================================================
  // Preis ext.
  //===========================================================================

  public double getExternalPrice ()
  {
    return document.doubleValue ( "ExternalPrice" );
  }


  public boolean getIsNull_ExternalPrice ()
  {
    // Distinguishes an empty ExternalPrice from a stored number, which the double returned by
    // getExternalPrice can't express.
    return document.getValue ( "ExternalPrice" ).isNull ();
  }


  public void setExternalPrice ( double externalPrice )
  {
    document.setValue ( "ExternalPrice", externalPrice );
  }


  public void setExternalPrice ( Double externalPrice )
  {
    // Null clears the field with an empty double-typed value, which the primitive overload can't
    // do.
    if ( externalPrice == null ) {
      document.setValue ( "ExternalPrice", new Value ( Value.TYPE_DOUBLE ) );
    }
    else {
      document.setValue ( "ExternalPrice", externalPrice.doubleValue () );
    }
  }


  //===========================================================================
  // ProcessEstimatedTime
  //===========================================================================

  public double getProcessEstimatedTime ()
  {
    return document.doubleValue ( "ProcessEstimatedTime" );
  }


  public void setProcessEstimatedTime ( double processEstimatedTime )
  {
    document.setValue ( "ProcessEstimatedTime", processEstimatedTime );
  }


  //===========================================================================
  // Update progress
  //===========================================================================

  public void saveProgress ( Progress progress, Date date )
    throws
      DatastoreException,
      ApplicationException
  {

    // Obtain state
    Value state = Value.create ( (byte) 2 );

    // The state arrives as a fraction and is stored as a percentage, e.g. 0.45 becomes 45.0;
    // without a state the byte 2 placeholder is sent instead.
    if ( progress.getState () != null ) {
      state = Value.create ( progress.getState ().doubleValue () * 100.0 );
    }

    // Obtain time to completion
    Value timeToCompletion = Value.create ( (byte) 2 );
    if ( progress.getTimeToCompletion () != null ) {
      // Without a time to completion the same byte 2 placeholder stays in place.
      timeToCompletion = Value
          .create ( progress.getTimeToCompletion ().doubleValue () );
    }

    try {

      // Failures while storing the estimation are only logged; the method still goes on and
      // refreshes the job from whatever estimation is then the latest.
      TimeTracking.updateEstimation ( getApplication (), new DateTime ( date ),
          getDocument ().createDocumentLink (), state, timeToCompletion );

    }
    catch ( DatastoreException ex ) {
      getApplication ().log ( ex );
    }
    catch ( ApplicationException ex ) {
      getApplication ().log ( ex );
    }

    /*
     * Calculate new state and time to completion based on last tt and planned
     * time
     */
    LastEstimation lastProgressTT = findLastEstimation ( date,
        TimeTrackingCache.NO_CACHE );

    // NO_CACHE forces a fresh query so the estimation just written is found; the lookup includes
    // the given date itself.
    boolean lastProgressExists = lastProgressTT != null;

    if ( lastProgressExists ) {

      // Only the figures the estimation actually holds are copied, so a missing one leaves the
      // document's previous State or TimeToCompletion in place.
      if ( lastProgressTT.hasState () ) {

        double latestState = lastProgressTT.getState ();
        document.setValue ( "State", latestState );

      }

      if ( lastProgressTT.hasTimeToCompletion () ) {

        double lastTimeToCompletion = lastProgressTT.getTimeToCompletion ();

        document.setValue ( "TimeToCompletion", lastTimeToCompletion );

      }

      // The document is saved here directly, without the plannings that save() would also write.
      document.save ( true );

    }
    else {

      // Without any estimation the job falls back to state 0 and a remaining time of estimated
      // minus actual, floored at 0; e.g. 40 h estimated and 12 h actual give 28 h, while 10 h and
      // 15 h give 0.
      document.setValue ( "State", 0.0 );

      double estimatedTime = getEstimatedTime ();
      double actualTime = getActualTime ();

      double timeToCompletion2 = estimatedTime - actualTime;

      if ( timeToCompletion2 < 0.0 ) {
        timeToCompletion2 = 0.0;
      }

      document.setValue ( "TimeToCompletion", timeToCompletion2 );

      document.save ( true );

    }

  }


  public void removeProgress ( Date date )
    throws
      DatastoreException,
      ApplicationException
  {

    try {

      // Null state and time to completion are passed for the given date; afterwards the document
      // is recomputed much as in saveProgress.
      TimeTracking.updateEstimation ( getApplication (), new DateTime ( date ),
          getDocument ().createDocumentLink (), null, null );

    }
    catch ( DatastoreException ex ) {
      getApplication ().log ( ex );
    }
    catch ( ApplicationException ex ) {
      getApplication ().log ( ex );
    }

    /*
     * Calculate new state and time to completion based on last tt and planned
     * time
     */
    LastEstimation lastProgressTT = findLastEstimation ( date,
        TimeTrackingCache.NO_CACHE );

    boolean lastProgressExists = lastProgressTT != null;

    if ( lastProgressExists ) {

      // Unlike saveProgress, both figures are written unconditionally, and the remaining time
      // comes from getEstimatedRemainingTime without a cache rather than from the stored time to
      // completion.
      double latestState = lastProgressTT.getState ();
      double latestRemainingTime = lastProgressTT
          .getEstimatedRemainingTime ( TimeTrackingCache.NO_CACHE, this.application );

      document.setValue ( "State", latestState );
      document.setValue ( "TimeToCompletion", latestRemainingTime );

      document.save ( true );

    }
    else {

      // Same fallback as saveProgress: state 0 and remaining time of estimated minus actual,
      // floored at 0.
      document.setValue ( "State", 0.0 );

      double estimatedTime = getEstimatedTime ();
      double actualTime = getActualTime ();

      double latestRemainingTime = estimatedTime - actualTime;

      if ( latestRemainingTime < 0.0 ) {
        latestRemainingTime = 0.0;
      }

      document.setValue ( "TimeToCompletion", latestRemainingTime );

      document.save ( true );

    }

  }


  //===========================================================================
  // Standby Mode
  //===========================================================================

  public StandbyMode getStandbyMode ()
  {

    // An unknown StandbyMode name is logged and treated as StandbyMode.NONE instead of failing the
    // call.
    try {
      return StandbyMode
          .forName ( document.stringValue (
                  "StandbyMode" ) );
    }
    catch ( ClassNotFoundException ex ) {
      document.getApplication ().log ( ex, "Continuing with StandbyMode.NONE" );
      return StandbyMode.NONE;
    }

  }


  public void setStanbyMode ( StandbyMode standbyMode )
  {

    // Stores the toString form, which getStandbyMode reads back through StandbyMode.forName, so
    // both must use the same name.
    document.setValue ( "StandbyMode", standbyMode
        .toString () );

  }


  //===========================================================================
  // Job Responsible
  //===========================================================================

  public boolean getHasResponsible ()
  {
    return document.hasValue ( "JobResponsible" );
  }


  protected void loadResponsible ()
  {

    Application application = document.getApplication ();

    try {
      setResponsible ( (Employee) DocumentEntityFactory.load ( document,
          "JobResponsible" ) );
    }
    catch ( BrokenLinkException ex ) {
      // A broken link is logged; responsible stays null, so getResponsible retries the load on its
      // next call.
      application.log ( ex );
    }

  }


  public void setResponsible ( Employee employee )
  {

    this.responsible = employee;
    // Null clears the JobResponsible link; otherwise the link of the EmployeeDocument's own
    // document is stored.
    if ( employee == null ) {
      document.setValue ( "JobResponsible", new Value ( Value.TYPE_DOCUMENT_LINK ) );
    }
    else {
      document.setValue ( "JobResponsible",
          ( (EmployeeDocument) employee ).getDocument ()
              .createDocumentLink () );
    }

  }


  //===========================================================================
  // Approved by Customer
  //===========================================================================

  public boolean getHasCustomerApproved ()
  {
    return document.hasValue ( "CustomerApproved" );
  }


  public boolean getCustomerApproved ()
  {
    return document.booleanValue ( "CustomerApproved" );
  }


  public void setCustomerApproved ( boolean customerApproved )
  {
    document.setValue ( "CustomerApproved", customerApproved );
  }


  //===========================================================================
  // Relevant for utilization
  //===========================================================================

  public boolean getHasRelevantForUtilization ()
  {
    return document.hasValue ( "RelevantForUtilization" );
  }


  public boolean getIsRelevantForUtilization ()
  {

    // A missing RelevantForUtilization value counts as not relevant.
    if ( getHasRelevantForUtilization () ) {
      return document.booleanValue ( "RelevantForUtilization" );
    }
    else {
      return false;
    }

  }


  //===========================================================================
  // BeginTime and EndTime
  //===========================================================================

  public double getBeginTime ()
  {
    // A missing BeginTime yields 0.0, the day part setBeginDatePlanning writes.
    if ( document.hasValue ( "BeginTime" ) ) {
      Value value = Precaching.getValue ( document, "BeginTime", true );
      return J.isNull ( value ) ? 0.0 : value.doubleValue ();
    }
    return 0.0;
  }


  public void setBeginTime ( double beginTime )
  {
    document.setValue ( "BeginTime", beginTime );
  }


  public double getEndTime ()
  {
    // A missing EndTime also yields 0.0 here; getEndTimepoint uses getIsNull_EndTime to replace
    // that case with day part 1.
    if ( document.hasValue ( "EndTime" ) ) {
      Value value = Precaching.getValue ( document, "EndTime", true );
      return J.isNull ( value ) ? 0.0 : value.doubleValue ();
    }
    return 0.0;
  }


  public void setEndTime ( double endTime )
  {
    document.setValue ( "EndTime", endTime );
  }


  public boolean getIsNull_EndTime ()
  {
    // Also true when the field has no value at all, not only when the read value counts as empty.
    if ( document.hasValue ( "EndTime" ) ) {
      Value value = Precaching.getValue ( document, "EndTime", true );
      return J.isNull ( value );
    }
    return true;
  }


  //===========================================================================
  // Implementation of Entity
  //===========================================================================
  public LocalizedString getStateValue ()
  {
    return document.getStateValue ();
  }


  public Color getStateColor ()
  {
    return document.getStateColor ();
  }


  public boolean recalculateFigures ( FigureAgeDefinition age, boolean onlyVisible,
      boolean recalculateOutdated )
  {
    return document.recalculateFigures ( age, onlyVisible, recalculateOutdated );
  }


  public boolean getFree ()
  {
    return document.booleanValue ( "Free" );
  }


  public DocumentLink getProjectLink ()
  {
    return document.documentLinkValue ( "Project" );
  }


  //===========================================================================
  // Resets the application of the wrapped document
  //===========================================================================
  public void resetApplication ( Application application )
  {

    document.resetApplication ( application );

  }


  //===========================================================================
  // Helper: return this entities application
  //===========================================================================
  Application getApplication ()
  {

    // Refills the transient field from the wrapped document, so a wrapper whose field is empty
    // needs a document here.
    if ( application == null ) {
      application = document.getApplication ();
    }

    return application;

  }


  //===========================================================================
  // Type
  //===========================================================================
  public EntityType getEntityType ()
  {
    return EntityType.JOB;
  }


  //===========================================================================
  // Get related project
  //===========================================================================
  public Project getProject ()
  {
    return getProject ( null );
  }
  
  public Project getProject ( EntityCache cache )
  {

    // Loaded only while null; a missing or broken link keeps it null, so each call retries the
    // load.
    if ( project == null ) {
      loadProject ( cache );
    }

    return project;

  }


  //===========================================================================
  // Get related employee
  //===========================================================================
  public Employee getEmployee ()
  {

    // Same lazy pattern; loadEmployee logs a broken link and leaves the field null.
    if ( employee == null ) {
      loadEmployee ();
    }

    return employee;

  }


  //===========================================================================
  // Get related process
  //===========================================================================
  public Process getProcess ()
  {
    return getProcess ( null );
  }


  public Process getProcess ( EntityCache cache )
  {
    // The given cache is only consulted while no process is held; once the field is set it is
    // returned regardless of the cache.
    if ( process == null ) {
      loadProcess ( cache );
    }
    return process;
  }


  //===========================================================================
  // Get related occupation
  //===========================================================================
  public Occupation getOccupation ()
  {

    if ( occupation == null ) {
      loadOccupation ();
    }

    return occupation;

  }


  //===========================================================================
  // Equality
  //===========================================================================
  public int hashCode ()
  {
    // Identity is the entity address, so two wrappers over the same job are equal and hash alike;
    // hashCode and equals must keep using the same source.
    return getEntityAddress ().hashCode ();
  }


  public boolean equals ( Object obj )
  {
    return getEntityAddress ().equals ( ( (Entity) obj ).getEntityAddress () );
  }


  //===========================================================================
  // Get EntityAddress
  //===========================================================================
  public EntityAddress getEntityAddress ()
  {

    if ( entityAddress == null ) {
      // Built from this wrapper on first use and then reused for every later call.
      entityAddress = new EntityAddress ( this );
    }

    return entityAddress;

  }


  //===========================================================================
  // Resource Items
  //===========================================================================
  public EntityList getResourceItems ()
  {

    // Loaded on first access; setResourceItems(null), as done by reload, forces a fresh load on
    // the next call.
    if ( resourceItems == null ) {
      loadResourceItems ();
    }

    return resourceItems;

  }


  public void setResourceItems ( EntityList resourceItems )
  {
    this.resourceItems = resourceItems;
  }


  //===========================================================================
  // Has resource item
  //===========================================================================
  public boolean getHasResourceItem ()
  {
    // Reflects only what setHasResourceItem stored, not the document.
    return hasResourceItem;
  }


  public void setHasResourceItem ( boolean hasResourceItem )
  {
    this.hasResourceItem = hasResourceItem;
  }


  //===========================================================================
  // Get resource item
  //===========================================================================
  public Entity getResourceItem ()
  {

    // Retries the load on each call while the link can't be resolved.
    if ( resourceItem == null ) {
      loadResourceItem ();
    }

    return resourceItem;

  }


  //===========================================================================
  // String representation
  //===========================================================================
  @Override
  public String toString ()
  {
    return getCaption ( true );
  }


  //===========================================================================
  // Accessor: plannings
  //===========================================================================
  public ProjectPlannings getProjectPlannings ()
  {

    // Created on demand; reload or setProjectPlannings(null) discards it so the next call builds a
    // new one.
    if ( projectPlannings == null ) {
      loadProjectPlannings ();
    }

    return projectPlannings;

  }


  //===========================================================================
  // Accessor: job plannings
  //===========================================================================
  public JobPlannings getJobPlannings ()
  {

    if ( jobPlannings == null ) {
      // Created lazily around this job; reload discards it in job-planning mode.
      jobPlannings = new JobPlannings ( this );
    }



    return jobPlannings;

  }


  public void setProjectPlannings ( ProjectPlannings projectPlannings )
  {
    this.projectPlannings = projectPlannings;
  }


  public void setJobPlannings ( JobPlannings jobPlannings )
  {
    this.jobPlannings = jobPlannings;
  }


  //===========================================================================
  // Debugging
  //===========================================================================
  public String debug ()
  {

    return toString () + " "
        + new DateTime ( getBeginDatePlanning () ).getDateString () + " - "
        + new DateTime ( getEndDatePlanning () ).getDateString ()
        + " " + getEstimatedTime () + " h (" + hashCode ()
        + ") [" + ( ( (JobDocument) this ).getDocument () ).hashCode () + "]";

  }


  public void setHasProgressCalculation ( boolean hasProgressCalculation )
  {
    this.hasProgressCalculation = hasProgressCalculation;
  }


  //===========================================================================
  // JobResponsible
  //===========================================================================
  public Employee getResponsible ()
  {
    if ( responsible == null ) {
      loadResponsible ();
    }
    return responsible;
  }


  //===========================================================================
  // Planned start- and timepoint
  //===========================================================================
  public PersonDayTime getStartTimepoint ()
  {

    // Without a planned begin there is no timepoint; otherwise BeginTime supplies the day part.
    if ( getBeginDatePlanning () == null ) {
      return null;
    }

    double dayPart = getBeginTime ();
    return new PersonDayTime ( getBeginDatePlanning (), dayPart );

  }


  public PersonDayTime getEndTimepoint ()
  {

    if ( getEndDatePlanning () == null ) {
      return null;
    }

    double dayPart = getEndTime ();
    // An empty or absent EndTime means day part 1, the same default setEndDatePlanning writes.
    if ( getIsNull_EndTime () ) {
      dayPart = 1;
    }
    return new PersonDayTime ( getEndDatePlanning (), dayPart );

  }


  public void setStartTimepoint ( PersonDayTime start )
  {

    // The date setter runs first because it resets BeginTime to 0; setBeginTime then overwrites
    // that with the timepoint's own day part. A null start leads to a null date and day part 0.0.
    setBeginDatePlanning ( start == null ? null : start.getDay () );
    setBeginTime ( start == null ? 0.0 : start.getPersonTime () );

  }


  public void setEndTimepoint ( PersonDayTime end )
  {

    // Same order for the end: setEndDatePlanning's default of 1 is replaced by the timepoint's day
    // part, or by 0.0 when end is null.
    setEndDatePlanning ( end == null ? null : end.getDay () );
    setEndTime ( end == null ? 0.0 : end.getPersonTime () );

  }


  //===========================================================================
  // Implementation of Container
  //===========================================================================
  @Override
  public void notifyAdd ( EntityList list, int index, Entity entity )
  {
    // Container callbacks are accepted and ignored, so adding to or removing from a list doesn't
    // touch this job's document.
    return;
  }


  @Override
  public void notifyRemove ( EntityList list, int index, Entity entity )
  {
    return;
  }


  public boolean isClosed ()
  {
    // Closed means only that a Closed date is set, independent of the planned dates.
    return getClosed () != null;
  }


  public double findRemainingTime ( Date date, TimeTrackingCache timeTrackingCache )
  {
    // Taken from findProgress, so it follows the same consolidator or cache path and is never
    // negative.
    return findProgress ( date, timeTrackingCache ).getTimeToCompletion ();
  }


  public CompoundComparable getAbsolutePriority ()
  {

    // Orders by project priority first and job priority second; a job without a project uses its
    // own priority in both places, e.g. job priority B gives the pair (B, B).
    Comparable jobPriority = getPriority ();

    Project project = getProject ();
    Comparable projectPriority;
    if ( project != null ) {
      projectPriority = project.getPriority ();
    }
    else {
      projectPriority = jobPriority;
    }

    return new SimpleCompoundComparable ( projectPriority, jobPriority );

  }


  /**
   * Shared by all instances and applications in the class loader; filled once from the
   * ProjectileDefault component and kept until resetUseJobPlannings clears it.
   */
  private static Boolean useJobPlannings = null;


  public boolean getUseJobPlannings ()
  {
    return getUseJobPlannings ( getApplication () );
  }
  
  
  public static boolean getUseJobPlannings ( Application application )
  {

    // Only the first application that asks has its configuration read; later calls reuse the
    // stored flag whatever application they pass.
    if ( useJobPlannings == null ) {

      Object component
          = application.getComponentOfType ( ProjectileDefault.class );
      ProjectileDefault cfg = (ProjectileDefault) component;

      useJobPlannings = cfg.getUseJobPlannings ();

    }

    // gui5 is checked on every call and switches on job plannings even when the configuration is
    // off, e.g. a configuration of false with gui5 true gives true.
    return useJobPlannings || application.gui5 ();

  }


  public static void resetUseJobPlannings ()
  {
    // Clears the shared flag so the next call reads the configuration again.
    useJobPlannings = null;
  }


  public boolean hasPlannings ( ComputationCache cache )
  {

    // Dispatches to the planning store of the active mode; project plannings also need the
    // application.
    return getUseJobPlannings ()
        ? getJobPlannings ().hasPlannings ( cache )
        : getProjectPlannings ().hasPlannings ( cache, application );

  }


  public double getPlannedTime ()
  {

    // Job plannings are asked for their time with a null argument; project plannings return their
    // own planned total.
    return getUseJobPlannings ()
        ? getJobPlannings ().getTime ( null )
        : getProjectPlannings ().getPlannedTime ();

  }


  public void setPlannedTime ( double time )
  {

    if ( getUseJobPlannings () ) {
      getJobPlannings ().clear ();
    }
    else {
      getProjectPlannings ().setPlannedTime ( time, getApplication () );
    }

  }


  public void setPlannedTime ( double plannedTime, boolean clearPlannings )
  {

    if ( getUseJobPlannings () ) {
      getJobPlannings ().set ( plannedTime, clearPlannings, null, null );
    }
    else {
      getProjectPlannings ().setPlannedTime ( plannedTime, clearPlannings, getApplication () );
    }

  }


  public double getPlannedTime ( Projectile projectile, PersonDayTime start,
      PersonDayTime end, ComputationCache computationCache, boolean considerAbsences )
  {
    // The Default's EstimatedRemainingTimeInChart setting decides whether tracked time counts; a
    // fresh TimeTrackingCache serves just this call, and passive plannings are left out.
    boolean considerTrackedTime = projectile.getDefault ().getEstimatedRemainingTimeInChart ();
    return getPlannedTime ( projectile, start, end, computationCache,
       considerAbsences, considerTrackedTime, new TimeTrackingCache (), false );
  }


  public double getPlannedTime ( Projectile projectile, PersonDayTime start,
      PersonDayTime end, ComputationCache computationCache, boolean considerAbsences,
      boolean considerTrackedTime, TimeTrackingCache timeTrackingCache, boolean usePassive )
  {

    if ( getUseJobPlannings () ) {
      // Job plannings work on whole days: only the days of start and end are passed and their day
      // parts are dropped.
      return getJobPlannings ().getTime ( new DateTime ( start.getDay () ),
          new DateTime ( end.getDay () ), usePassive, considerAbsences,
          considerTrackedTime, computationCache, timeTrackingCache, false );
    }
    else {
      return getProjectPlannings ().getPlannedTime ( projectile, start, end,
          computationCache, timeTrackingCache, considerAbsences, considerTrackedTime, false );
    }

  }


  public double getPlannedTime ( Projectile projectile, Date start, Date end,
      ComputationCache computationCache, boolean considerAbsences, boolean useProjectEnd )
  {
    // Convenience form with no tracked time, no cache, no passive plannings and working time not
    // ignored; only useProjectEnd is passed through.
    return getPlannedTime ( projectile, start, end, computationCache, considerAbsences,
        false, TimeTrackingCache.NO_CACHE, useProjectEnd, false, false );
  }


  public double getPlannedTime ( Projectile projectile, Date start, Date end,
      ComputationCache computationCache, boolean considerAbsences,
      boolean considerTrackedTime, TimeTrackingCache timeTrackingCache,
      boolean useProjectEnd, boolean usePassive, boolean ignoreWorkingTime )
  {

    if ( getUseJobPlannings () ) {
      // usePassive and ignoreWorkingTime reach only the job-planning store, useProjectEnd only the
      // project-planning store.
      return getJobPlannings ().getTime ( new DateTime ( start ),
          new DateTime ( end ), usePassive, considerAbsences, considerTrackedTime,
          computationCache, timeTrackingCache, ignoreWorkingTime );
    }
    else {
      return getProjectPlannings ().getPlannedTime ( projectile, start, end,
          computationCache, timeTrackingCache, considerAbsences, considerTrackedTime,
          useProjectEnd );
    }

  }


  public void setPlannedTime ( Projectile projectile, PersonDayTime start,
      PersonDayTime end, double time, ComputationCache computationCache,
      boolean considerAbsences )
  {

    if ( getUseJobPlannings () ) {
      // The job-planning store receives whole days and no absence flag; considerAbsences reaches
      // only the project-planning store.
      getJobPlannings ().set ( new DateTime ( start.getDay () ),
          new DateTime ( end.getDay () ), time, computationCache, null );
    }
    else {
      getProjectPlannings ().setPlannedTime ( projectile, start, end, time,
          computationCache, considerAbsences );
    }

  }


  public Ranges<PersonDayTime> getBreaks ()
  {

    // Starts from the planned ranges of getNonBreaks and turns them into the gaps between them
    // within the job's planned span.
    Ranges<PersonDayTime> breaks = getNonBreaks ();

    // Without any planning the whole planned span stands in as the single range, and a job with no
    // estimated time returns that span unchanged.
    if ( breaks.size () == 0 ) {
      breaks.add ( new SimpleRange ( getStartTimepoint (), true,
          getEndTimepoint (), true ) );
      if ( getEstimatedTime () == 0.0 ) {
        return breaks;
      }
    }

    // The inversion bounds are widened to include the planned begin and end timepoints, so gaps
    // before the first and after the last planned range are covered too.
    SimpleRangeEnd<PersonDayTime> low = new SimpleRangeEnd (
        ComparableUtils.getMin (
        breaks.getLowValue (), new PersonDayTime (
        getBeginDatePlanning (), getBeginTime () ) ), true, true );
    SimpleRangeEnd<PersonDayTime> high = new SimpleRangeEnd (
        ComparableUtils.getMax ( breaks.getHighValue (),
        new PersonDayTime ( getEndDatePlanning (), getEndTime () ) ), true, true );
    breaks = breaks.invert ( low, high );

    SimpleRanges ranges = new SimpleRanges ();
    for ( Iterator i = breaks.iterator (); i.hasNext (); ) {

      Range<PersonDayTime> range = (Range) i.next ();
      PersonDayTime start = range.getLowValue ();
      PersonDayTime end = range.getHighValue ();

      // Zero-length gaps are dropped; the others pass through ProjectPlanningUtils normalization
      // before being stored.
      if ( !start.equals ( end ) ) {

        /* Check if the calculated gaps have to be cut of at begin and end normalization */
        start = ProjectPlanningUtils.normalizeStart ( start );
        end = ProjectPlanningUtils.normalizeEnd ( end );

        ranges.add ( new SimpleRange ( start, true, end, true ) );
      }

    }

    return ranges;

  }


  /**
   * Returns the tracked time to the current day
   * 
   * @return tracked time to the current day
   */
  public double findTrackedTime ()
  {
    // Returns the stored ActualTime field without any query.
    return getActualTime ();
  }


  public Ranges<PersonDayTime> getNonBreaks ()
  {

    SimpleRanges ranges = new SimpleRanges ();

    if ( getUseJobPlannings () ) {
      // Only days with planned time above zero count; the TreeSet compares Dates by instant, so a
      // planning date matches a walked date only when both carry the same time of day.
      SortedSet<Date> dates = new TreeSet<Date> ();
      for ( JobPlanning planning : getJobPlannings ().getCurrentPlannings ( null ) ) {
        if ( planning.getTime () > 0.0 ) {
          dates.add ( planning.getDate ().getTime () );
        }
      }

      // Builds ranges from runs of consecutive days that have planned time. Each range ends on the
      // first day without planning. A run still open on the planned end date ends on the day after it.
      Date start = null;
      // Example: planned 1 to 5 March with planned time on 2, 3 and 5 March gives a range from 2
      // to 4 March and, since 5 March is still open at the end, a range from 5 to 6 March, all
      // ends at day part 0.
      for ( Date current : DateUtils.dates ( getBeginDatePlanning (),
          getEndDatePlanning () ) ) {

        if ( start == null && dates.contains ( current ) ) {
          start = new Date ( current.getTime () );
        }
        else if ( start != null && !dates.contains ( current ) ) {
          Date end = new Date ( current.getTime () );
          ranges.add ( new SimpleRange ( new PersonDayTime ( start, 0.0 ), true,
              new PersonDayTime ( end, 0.0 ), true ) );
          start = null;
        }

      }

      if ( start != null ) {
        DateTime end = new DateTime ( getEndDatePlanning () );
        end.add ( java.util.Calendar.DATE, 1 );
        ranges.add ( new SimpleRange ( new PersonDayTime ( start, 0.0 ), true,
            new PersonDayTime ( end.getTime (), 0.0 ), true ) );
      }

    }
    else {

      // Project plannings carry their own start and end timepoints, so each becomes one inclusive
      // range regardless of its per-day time.
      SortedSet<ProjectPlanning> plannings
          = getProjectPlannings ().getPlannings ( null, getApplication () );

      Iterator<ProjectPlanning> i = plannings.iterator ();
      while ( i.hasNext () ) {
        ProjectPlanning planning = i.next ();
        ranges.add ( new SimpleRange ( planning.getStart (), true,
            planning.getEnd (), true ) );
      }

    }

    return ranges;

  }


  public double findTrackedTime ( Date start, Date end, TimeTrackingCache cache )
  {

    // With neither bound the stored ActualTime is returned and neither query nor cache is used.
    if ( start == null && end == null ) {
      return getActualTime ();
    }

    if ( TimeTrackingConsolidator.getActive ( application.currentTransaction () ) ) {
      // With the consolidator active both bounds are inclusive and the cache is not consulted.
      return findTimeTrackings2 ( start, true, end, true );
    }
    else {
      if ( cache != TimeTrackingCache.NO_CACHE ) {
        // Cached totals are keyed by job, start and end; a miss runs the query with both ends
        // inclusive and stores the result.
        Double cached = cache.getTrackedTime ( this, start, end );
        if ( cached != null ) {
          return cached;
        }
      }

      double trackedTime = findTrackedTimeImpl ( start, true, end, true );

      if ( cache != TimeTrackingCache.NO_CACHE ) {
        cache.putTrackedTime ( this, start, end, trackedTime );
      }
      return trackedTime;
    }

  }


  public double findTrackingForecastFactor ( Projectile projectile, Date date,
      TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache,
      boolean considerAbsences, TimeTrackingCache timeTrackingCache )
  {
    // Defaults to subtracting prognosed daily holidays.
    return findTrackingForecastFactor ( projectile, date, timeAccountingSystem,
        computationCache, considerAbsences, timeTrackingCache, true );
  }


  /**
   * @param usePrognozedHoliday
   * if this is true, the prognosed daily holidays are subtracted from the
   * planned working time, otherwise it won't be done. 
   */
  public double findTrackingForecastFactor ( Projectile projectile, Date date,
      TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache,
      boolean considerAbsences, TimeTrackingCache timeTrackingCache,
      boolean usePrognozedHoliday )
  {

    // Ratio of the remaining time to the working time still available to the employee, e.g. 20 h
    // remaining against 40 h available gives 0.5, and 20 h against 16 h gives 1.25.
    Project project = getProject ();
    double remainingTime = findRemainingTime ( date, timeTrackingCache );

    // Counting starts no earlier than the planned begin, so a job that hasn't started is measured
    // from its begin.
    date = DateUtils.getMax ( date, getBeginDatePlanning () );
    Date jobEndDate = getEndDatePlanning ();
    DateList<Double> plannedWorkingTimes = new DateListImpl ();

    // When the planned end already lies before the date, available time is measured up to the top
    // project's planned end instead: a Job goes through Project.getTopProject, a PlanJob follows
    // its TopProject link; without a project or top project the list stays empty.
    if ( jobEndDate.before ( date ) ) { 
      if ( document.getType ().equals ( "Job" ) ) {
        if ( project != null ) {
          Project topProject = project.getTopProject ();
          if ( topProject != null ) {
            plannedWorkingTimes = getEmployee ().findPlannedWorkingTimes ( 
                projectile, date, topProject.getProjectEndDatePlanning (),
                computationCache, Employee.FindContract.ONLY_SUITABLE );
          }
        }
      }
      else if ( document.getType ().equals ( "PlanJob" ) ) {
        if ( project != null ) {
          try {
            Document topProject = document.followLink ( "TopProject", false );
            if ( topProject != null ) {
              plannedWorkingTimes = getEmployee ().findPlannedWorkingTimes (
                  projectile, date, topProject.dateValue ( "ProjectEndDatePlanning" ).getTime (), 
                  computationCache, Employee.FindContract.ONLY_SUITABLE );
            }
          }
          catch ( Exception ex ) {
            // Any failure while following the link is logged, leaving the empty list and therefore
            // a factor of 0.
            application.log ( ex );
          }
        }
      }
    }
    else {
      plannedWorkingTimes = getEmployee ().findPlannedWorkingTimes ( projectile, date, 
          jobEndDate, computationCache, Employee.FindContract.ONLY_SUITABLE ); 
    }
    
    // Sum of the employee's daily working hours under suitable contracts over the range.
    double plannedTime = CollectionUtils.sumDouble ( plannedWorkingTimes.values () );

    if ( considerAbsences ) {

      Employee employee = getEmployee ();

      // Absences are cached per employee in the computation cache and reused across jobs.
      DateList<WorkingTime> absences = computationCache.getAbsences ( employee );
      if ( absences == null ) {
        absences = employee.findAbsences ( date, getEndDatePlanning () );
        computationCache.putAbsences ( employee, absences );
      }

      // When the cached span doesn't cover date to planned end, the union of both spans is
      // fetched, so the cached range only grows; e.g. cached 1 to 10 March and needed 5 to 20
      // March refetches 1 to 20 March.
      Date start = DateUtils.getMin ( date, absences.getStart () );
      Date end = DateUtils.getMax ( getEndDatePlanning (), absences.getEnd () );
      if ( !absences.includes ( date, getEndDatePlanning () ) ) {
        absences = employee.findAbsences ( start, end );
        computationCache.putAbsences ( employee, absences );
      }
      // A wider cached list is cut to exactly date through planned end before its durations are
      // subtracted.
      if ( !date.equals ( absences.getStart () ) || !getEndDatePlanning ().equals ( absences.getEnd () ) ) {
        absences = absences.getAll ( date, getEndDatePlanning () );
      }

      for ( WorkingTime workingTime : absences.values () ) {
        plannedTime -= workingTime.getDuration ();
      }
      
      if ( usePrognozedHoliday ) {
        // For each day with positive planned time the employee's prognosed daily holiday is
        // subtracted too; this only happens when absences are considered.
        for (Map.Entry<Date, Double> entry : plannedWorkingTimes.entrySet () ) {
          Double time = entry.getValue ();
          Date d = entry.getKey ();
          if ( time != null && time > 0.0 ) {
            if ( usePrognozedHoliday )  {
              double dailyHoliday = employee.findDailyHoliday ( d, timeAccountingSystem, computationCache, projectile );
              plannedTime -= dailyHoliday;
            }
          }
        }
      }
      
    }

    // No available time, or a negative balance after the subtractions, gives 0 rather than a
    // division by zero or a negative factor.
    if ( plannedTime <= 0.0 ) {
      return 0.0;
    }

    return remainingTime / plannedTime;

  }


  public JobStatus getStatus ( Date date )
  {

    JobStatus result = JobStatus.PLANNED;
    // A job without a planned end cannot be late.
    Date end = getEndDatePlanning ();
    // Closed jobs are FINISHED unless closed after the planned end, e.g. planned end 10 March and
    // closed 11 March gives FINISHED_LATE, while closed on 10 March is on time.
    if ( isClosed () ) {
      if ( end == null || !getClosed ().after ( end ) ) {
        result = JobStatus.FINISHED;
      }
      else {
        result = JobStatus.FINISHED_LATE;
      }
    }
    else if ( getActualTime () > 0.0 ) {
      // Booked time makes the job IN_PROCESS, late only when the date is strictly after the
      // planned end.
      if ( end == null || !date.after ( end ) ) {
        result = JobStatus.IN_PROCESS;
      }
      else {
        result = JobStatus.IN_PROCESS_LATE;
      }
    }
    else {
      // Without booked time it stays PLANNED, late under the same strict comparison.
      if ( end == null || !date.after ( end ) ) {
        result = JobStatus.PLANNED;
      }
      else {
        result = JobStatus.PLANNED_LATE;
      }
    }

    return result;

  }


  public Progress findProgress ( Date date, TimeTrackingCache timeTrackingCache )
  {

    // Both paths return a state as a fraction and a remaining time floored at 0; with the
    // consolidator active the newest estimation strictly before the date is used.
    if ( TimeTrackingConsolidator.getActive ( application.currentTransaction () ) ) {

      LastEstimation lastEstimation = findLastEstimationObject ( date, false );

      double timeToCompletion = 0.0;
      double state = 0.0;

      if ( lastEstimation == null ) {

        /* Estimated time to completion: Original estimated time minus 
         * tracked time to the date */
        double trackedTime = findTrackedTime ( null, date, timeTrackingCache );
        // Without an estimation the remaining time is the estimate minus everything tracked up to
        // and including the date, e.g. 40 h minus 12 h gives 28 h.
        timeToCompletion = getEstimatedTime () - trackedTime;
        state = JobUtils.calculateStateFromTimeToCompletion ( timeToCompletion, trackedTime );

      }
      else {

        /* Progress = last progress estimation + tracked time 
         * between last progress estimation and date */

        DateTime nextDay = new DateTime ( lastEstimation.getDate () );
        // Bookings from the day after the estimation through the date inclusive reduce its
        // remaining time, e.g. 10 h remaining on 5 March and 3 h tracked from 6 to 9 March give 7
        // h on 9 March.
        nextDay.add ( java.util.Calendar.DATE, 1 );
        double tracked = findTrackedTime ( nextDay.getTime (), date, timeTrackingCache );

        double estimatedRemainingTime = 0.0;
        if ( lastEstimation.hasTimeToCompletion () ) {
          estimatedRemainingTime = lastEstimation.getTimeToCompletion ();
        }
        else {
          // An estimation holding only a state gets its remaining time derived by JobUtils from
          // that state and the estimated time.
          estimatedRemainingTime = JobUtils.calculateTimeToCompletionFromState (
              lastEstimation, getEstimatedTime (), this, timeTrackingCache );
        }

        timeToCompletion = estimatedRemainingTime - tracked;

        // The estimated state is used directly, converted from percent, only when its date matches
        // the evaluated day; otherwise JobUtils derives it from the remaining time.
        if ( lastEstimation.getLastEstimationDate ().compareTo ( new DateTime ( date ) ) == 0
            && lastEstimation.hasState () ) {
          state = lastEstimation.getState () / 100.0;
        }
        else {
          state = JobUtils.calculateStateFromTimeToCompletion ( this, date, timeToCompletion,
              timeTrackingCache );
        }
      }

      if ( timeToCompletion < 0.0 ) {
        timeToCompletion = 0.0;
      }

      return new ProgressImpl ( new Double ( state ), new Double ( timeToCompletion ) );
    } 
    else {

      // Cache path: the estimation must also lie strictly before the date, and bookings are
      // counted only up to the day before it.
      LastEstimation lastEstimation = findLastEstimation ( date, false, timeTrackingCache );

      double timeToCompletion = 0.0;
      double state = 0.0;

      if ( lastEstimation != null ) {

        double tracked = 0.0;

        Double trackedAfterLastEstimation = null;
        if ( timeTrackingCache != TimeTrackingCache.NO_CACHE ) {
          // The cached time after the last estimation is looked up by job alone, so one
          // TimeTrackingCache must serve a single evaluation date.
          trackedAfterLastEstimation = timeTrackingCache.getTimeAfterLastEstimation ( this );
        }
        if ( trackedAfterLastEstimation == null ) {
          DateTime start = null;
          // A null estimation date or evaluation date leaves that side open; e.g. an estimation on
          // 5 March and a date of 9 March count bookings from 6 to 8 March.
          if ( lastEstimation.getDate () != null ) {
            start = new DateTime ( lastEstimation.getDate () );
            start.add ( java.util.Calendar.DATE, 1 );
          }
          DateTime end = null;
          if ( date != null ) {
            end = new DateTime ( date );
            end.add ( java.util.Calendar.DATE, -1 );
          }
          tracked = findTrackedTime ( start == null ? null : start.getTime (),
              end == null ? null : end.getTime (), timeTrackingCache );
          if ( timeTrackingCache != TimeTrackingCache.NO_CACHE ) {
            timeTrackingCache.putTimeAfterLastEstimation ( this, tracked );
          }
        }
        else {
          tracked = trackedAfterLastEstimation.doubleValue ();
        }

        timeToCompletion
            = lastEstimation.getEstimatedRemainingTime ( timeTrackingCache, application ) - tracked;

        // A null date never takes the stored state and always derives it.
        if ( date != null && lastEstimation.getDate ().compareTo ( date ) == 0
            && lastEstimation.hasState () ) {
          state = lastEstimation.getState () / 100.0;
        }
        else {
          state = JobUtils.calculateStateFromTimeToCompletion ( this, date, timeToCompletion,
              timeTrackingCache );
        }
      }
      else {

        // Without an estimation, bookings up to the day before the date are subtracted from the
        // estimated time, e.g. 40 h estimated with 12 h booked before gives 28 h.
        DateTime end = new DateTime ( date );
        end.add ( java.util.Calendar.DATE, -1 );
        double trackedTime = findTrackedTime ( null, end.getTime (), timeTrackingCache );

        /* Estimated time to completion: Original estimated time minus 
         * tracked time to the date */
        timeToCompletion = getEstimatedTime () - trackedTime;
        state = JobUtils.calculateStateFromTimeToCompletion ( timeToCompletion, trackedTime );

      }

      // The floor applies to both branches, so a job over its estimate reports 0 remaining.
      if ( timeToCompletion < 0.0 ) {
        timeToCompletion = 0.0;
      }

      return new ProgressImpl ( new Double ( state ), new Double ( timeToCompletion ) );

    }

  }


  public PrognosedJobEnd findPrognosedJobEnd ( Projectile projectile, Date date,
      TimeTrackingCache timeTrackingCache )
  {

    // Yields two dates: the earliest end if the remaining time were worked at full calendar
    // capacity, and a planned end extrapolated from the pace so far; a closed job gets its closing
    // date for both.
    PrognosedJobEnd prognosedJobEnd = new PrognosedJobEndImpl ();

    /* Closed? */
    Date closed = getClosed ();
    if ( closed != null ) {
      prognosedJobEnd.setEarliestJobEnd ( closed );
      prognosedJobEnd.setPlannedJobEnd ( closed );
      return prognosedJobEnd;
    }

    /*
     * Earliest job end
     */
    Progress progress = findProgress ( date, timeTrackingCache );
    // The progress is evaluated at the given date, while the day stepping and the now below use
    // new DateTime() instead of the date argument.
    double timeToCompletion = progress.getTimeToCompletion ();

    Employee employee = getEmployee ();
    Calendar calendar = employee.getCalendar ();

    double rest = timeToCompletion;
    DateTime stepDate = new DateTime ();

    /*
     * Rest time minus working time for all days until rest is zero; a calendar without daily
     * hours or working days takes nothing off on any day, so the earliest end stays today
     */
    while ( rest > 0.0 && calendar.getWorkingHoursDay () > 0.0 && calendar.getWorkingDaysWeek () > 0.0 ) {

      // Example: 10 h remaining with 8 h on each day leaves 2 h after the first day and −6 h after
      // the next, so the earliest end is the following day; a day with 0 h only moves the date on.
      double workTimeOnDay = calendar.findPlannedWorkingTime ( projectile, stepDate.getTime () );
      rest -= workTimeOnDay;

      if ( rest > 0.0 ) {
        stepDate.add ( java.util.Calendar.DATE, 1 );
      }

    }

    prognosedJobEnd.setEarliestJobEnd ( stepDate.getTime () );

    /*
     * Planned job end
     */

    /* Planned job begin */
    Date jobBegin = getBeginDatePlanning ();

    /* Hours per day from calendar */
    double workingHoursDay = calendar.getWorkingHoursDay ();
    // A calendar without daily hours falls back to 8 h per day so the conversion to days below
    // never divides by zero.
    if ( workingHoursDay <= 0.0 ) {
      workingHoursDay = 8.0;
    }

    /* Time spent (in days) for the job up to today */
    Date now = ( new DateTime () ).getTime ();
    DateList dateList = calendar.findPlannedWorkingTimes ( projectile, jobBegin, now );
    // Planned working hours from the planned begin up to now, expressed in working days.
    double workTimeSpent
        = dateList.sum ( jobBegin, now ) / workingHoursDay;

    /* Tracked time */
    double trackedTime = findTrackedTime ();

    /* Daily progress */
    double dailyProgress = 0.0;

    if ( trackedTime > 0.0 ) {

      if ( workTimeSpent > 0.0 ) {
        // Tracked hours per working day so far, e.g. 24 h tracked over 6 working days gives 4 h
        // per day.
        dailyProgress = trackedTime / workTimeSpent;
      }

      /* Prognosis */
      if ( workTimeSpent > 0.0 ) {

        // Remaining time divided by the daily pace gives the days still needed; 10 h at 4 h per
        // day is 2.5, which becomes 3, so the end lies three days from now.
        double prognosedFutureTime = timeToCompletion / dailyProgress;
        int addDays = ( new Value ( prognosedFutureTime ) ).intValue ();
        // Any leftover fraction adds a whole day, so partial days always round up.
        if ( prognosedFutureTime - addDays > 0.0 ) {
          addDays++;
        }

        DateTime end = new DateTime ();
        end.add ( java.util.Calendar.DATE, addDays );
        prognosedJobEnd.setPlannedJobEnd ( end.getTime () );

      }
      else {
        // With bookings but no working time passed yet, the planned end equals the earliest end.
        prognosedJobEnd.setPlannedJobEnd ( prognosedJobEnd
            .getEarliestJobEnd () );
      }

    }
    else {

      // Without any bookings the planned end is pushed back by the working days already passed,
      // counting days with positive planned time; e.g. planned end 20 March with 4 such days gives
      // 24 March.
      int workDaysPassed = 0;

      Iterator i = dateList.values ().iterator ();
      while ( i.hasNext () ) {
        Number plannedTime = (Number) i.next ();
        if ( plannedTime != null && plannedTime.doubleValue () > 0.0 ) {
          workDaysPassed++;
        }
      }

      DateTime jobEnd = new DateTime ( getEndDatePlanning () );
      jobEnd.add ( java.util.Calendar.DATE, workDaysPassed );
      prognosedJobEnd.setPlannedJobEnd ( jobEnd.getTime () );

    }

    return prognosedJobEnd;

  }


  public JobEndDeviations findJobEndDeviations ( Projectile projectile, Date date,
      TimeTrackingCache timeTrackingCache )
  {

    // Expresses each prognosed end as a percentage of the planned duration, all measured in
    // milliseconds from the planned begin; e.g. a 10-day plan whose earliest end is 12 days after
    // begin gives 120.
    JobEndDeviations result = new JobEndDeviations ();

    PrognosedJobEnd ends = findPrognosedJobEnd ( projectile, date, timeTrackingCache );
    Date earliestJobEnd = ends.getEarliestJobEnd ();
    Date plannedJobEnd = ends.getPlannedJobEnd ();

    Date jobBegin = getBeginDatePlanning ();
    Date jobEnd = getEndDatePlanning ();

    long jobSpan = jobEnd.getTime () - jobBegin.getTime ();
    long earliestSpan = earliestJobEnd.getTime () - jobBegin.getTime ();
    long plannedSpan = plannedJobEnd.getTime () - jobBegin.getTime ();

    double dev1 = 100.0, dev2 = 100.0;
    // The ratios are only computed for a positive planned span and are scaled to percent below.
    if ( jobSpan > 0 ) {
      dev1 = ( earliestSpan * 1.0 ) / ( jobSpan * 1.0 );
      dev2 = ( plannedSpan * 1.0 ) / ( jobSpan * 1.0 );
    }

    result.setEarliestDeviation ( dev1 * 100.0 );
    result.setPlannedDeviation ( dev2 * 100.0 );
    result.setEarliestEnd ( earliestJobEnd );
    result.setPlannedEnd ( plannedJobEnd );

    return result;

  }


  public Range<PersonDayTime> getMaxPlanningPeriod ()
  {

    Range<PersonDayTime> maxPlanningPeriod = null;

    if ( getUseJobPlannings () ) {
      // Takes the active store's planning period; when there is none, the planned start and end
      // timepoints form an inclusive range.
      maxPlanningPeriod = getJobPlannings ().getMaxPlanningPeriod ();
    }
    else {
      maxPlanningPeriod = getProjectPlannings ().getMaxPlanningPeriod ( getApplication () );
    }

    /*
     * If there's no exact planning period, take job beginning and end
     */
    if ( maxPlanningPeriod == null ) {
      maxPlanningPeriod = new SimpleRange<PersonDayTime> ( getStartTimepoint (), true,
          getEndTimepoint (), true );
    }

    return maxPlanningPeriod;

  }


  public PersonDayTime getEndTimepoint ( boolean considerTrackedTime )
  {

    // Tracked data replaces the planned end only for jobs that are not fixed, when asked for, and
    // already closed; the end is then the adjusted closing date at day part 0.
    if ( !getFixed () && considerTrackedTime ) {

      if ( getClosed () != null ) {
        return new PersonDayTime ( getEndDatePlanning ( considerTrackedTime ), 0.0 );
      }

    }

    return getEndTimepoint ();

  }


  public Date getEndDatePlanning ( boolean considerTrackedTime )
  {

    if ( !getFixed () && considerTrackedTime ) {

      if ( getClosed () != null ) {

        Date fixedJobEnd = getClosed ();

        // A closing date before the planned begin is raised to the begin, e.g. closed 2 March with
        // begin 5 March gives 5 March, so the range never ends before it starts.
        if ( fixedJobEnd.before ( getBeginDatePlanning () ) ) {
          fixedJobEnd = getBeginDatePlanning ();
        }

        return fixedJobEnd;

      }

    }

    return getEndDatePlanning ();

  }


  public PersonDayTime getStartTimepoint ( boolean considerTrackedTime )
  {

    // A non-fixed job with completed bookings starts at its first one at day part 0; otherwise the
    // planned start timepoint is used.
    if ( !getFixed () && considerTrackedTime ) {

      Date date = findFirstTracking ();
      if ( date != null ) {
        return new PersonDayTime ( date, 0.0 );
      }

    }

    return getStartTimepoint ();

  }


  public void setId ( String id )
  {

    // Writes the Job field, the one getId reads for documents that are not PlanJob.
    document.setValue ( "Job", id );

  }


  public void setHasResourceItems ( boolean hasResourceItems )
  {
  }


  @Override
  public DocumentLink createLink ()
  {
    return document.createDocumentLink ();
  }

}
