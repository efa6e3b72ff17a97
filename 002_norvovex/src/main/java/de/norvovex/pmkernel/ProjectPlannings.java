package de.norvovex.pmkernel;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.ProjectPlanningDocument;
import de.norvovex.pmkernel.model.Container;
import de.norvovex.pmkernel.simple.ProjectPlanningSimple;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.Projectile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Holds the planning intervals of one job, loaded lazily, and remembers which stored plannings
 * were loaded so that save can delete those no longer present.
 */
public class ProjectPlannings implements Container, Serializable {

  private static final long serialVersionUID = 1l;

  private static final Logger logger = Logger.getLogger( "bsm" );


  private Job job;


  /**
   * Ids of the plannings as last loaded or saved; any id still in here after save or remove has
   * walked the current set is deleted from the datastore.
   */
  protected Set<String> loadedPlannings = new HashSet<String>();

  public Job getJob() {
    return job;
  }

  public void setJob( Job job ) {
    this.job = job;
  }


  public SortedSet<ProjectPlanning> getPlannings( ComputationCache computationCache, Application application ) {
    return getPlannings( computationCache, true, application );
  }


  /**
   * The set is loaded only once; hideOutOfBounds counts only on that first load, and later calls
   * return the cached set whatever flag they pass, until reload clears it.
   */
  public SortedSet<ProjectPlanning> getPlannings( ComputationCache computationCache, boolean hideOutOfBounds, Application application ) {
    if( plannings == null ) {
      loadPlannings( computationCache, hideOutOfBounds, application );
    }
    return plannings;
  }


  public void setPlannings( SortedSet<ProjectPlanning> plannings ) {
    this.plannings = plannings;
  }


  private SortedSet<ProjectPlanning> plannings;


  /**
   * Drops the cached set so the next getPlannings loads it again; loadedPlannings is kept until
   * that load replaces it.
   */
  public void reload() {
    plannings = null;
  }


  /**
   * The datastore argument is not kept; loading always goes through the application's default
   * datastore.
   */
  public ProjectPlannings( Datastore datastore ) {
  }


  public void notifyAdd( EntityList list, int index, Entity entity ) {
  }


  public void notifyRemove( EntityList list, int index, Entity entity ) {
  }


  public DocumentValidity checkValid() {
    return null;
  }




  /**
   * Gibt den geplanten Gesamtumfang des Jobs in Stunden zurueck.
   * Ist gleichbedeutend mit job.getEstimatedTime().
   * 
   * @return geplanter Gesamtumfang
   */
  public double getPlannedTime() {
    return getJob().getEstimatedTime();
  }


  /**
   * Setzt den geplanten Gesamtumfang des Jobs in Stunden, loescht vorher alle Einplanungen.
   * 
   * @param time der geplante Gesamtumfang
   */
  public void setPlannedTime( double time, Application application ) {
    setPlannedTime( time, true, application );
  }


  /**
   * Setzt den geplanten Gesamtumfang des Jobs in Stunden, loescht optional vorher alle Einplanungen.
   * 
   * @param time der geplante Gesamtumfang
   * @param clearPlannings true, falls alle Einplanungen geloescht werden sollen
   */
  public void setPlannedTime( double time, boolean clearPlannings, Application application ) {
    // The estimate is set before the plannings are adjusted, because the merged past planning gets
    // time minus the future share.
    getJob().setEstimatedTime( time );
    if( clearPlannings ) {
      setPlannings( new TreeSet<ProjectPlanning>() );
    }
    else {
      // adjust existing plannings: past plannings are merged into one,
      // future plannings are kept.
      PersonDayTime today = new PersonDayTime( new Date(), 0 );
      SortedSet<ProjectPlanning> future = new TreeSet<ProjectPlanning>();
      double pastTime = 0;
      double futureTime = 0;
      for( ProjectPlanning planning: getPlannings( null, application ) ) {
        if( planning.getStart().before( today ) ) {
          pastTime += planning.getTime();
        }
        else {
          future.add( planning );
          futureTime += planning.getTime();
        }
      }
      // With no past time the existing plannings stay as they are, even though the total estimate
      // has changed.
      if( pastTime > 0 ) {
        setPlannings( new TreeSet<ProjectPlanning>() );
        ProjectPlanning newPlanning = createProjectPlanning( getJob() );
        newPlanning.setStart( getJob().getStartTimepoint() );
        // With future plannings the merged block ends today, so it does not overlap them;
        // otherwise it runs to the job end.
        newPlanning.setEnd( futureTime > 0 ? today : getJob().getEndTimepoint() );
        // Example: time 100, future plannings totalling 30 gives the merged past block 70 hours;
        // if future exceeds time, the block becomes negative.
        newPlanning.setTime( time - futureTime );
        getPlannings( null, application ).add( newPlanning );
        for( ProjectPlanning planning: future ) {
          getPlannings( null, application ).add( planning );
        }
        if( futureTime > 0 ) {
          // Keeps the job's planning end no earlier than today when future plannings follow the
          // merged block.
          if( getJob().getEndDatePlanning().before( today.getDay() ) ) {
            getJob().setEndDatePlanning( today.getDay() );
          }
        }

      }
    }
  }


  /**
   * Gibt nur die geplante Zeit zurueck fuer den Job im angegebenen Zeitraum!
   * 
   * Wird null uebergeben, so wird die Job Start/Endezeit zugrunde gelegt.
   * 
   * @param start
   *          der Beginn
   * @param end
   *          das Ende
   */
  public double getPlannedTime(
      Projectile projectile, Date start, Date end, ComputationCache computationCache, TimeTrackingCache timeTrackingCache, boolean considerAbsences, boolean considerTrackedTime,
      boolean useProjectEnd ) {

    PersonDayTime pdts = null;
    if( !J.isNull( start ) ) {
      pdts = new PersonDayTime( start, 0 );
    }

    PersonDayTime pdte = null;
    if( !J.isNull( end ) ) {
      // The end gets offset 1 and the start offset 0, so a single day passed as start and end
      // covers that whole day.
      pdte = new PersonDayTime( end, 1 );
    }

    return getPlannedTime( projectile, pdts, pdte, computationCache, timeTrackingCache, considerAbsences, considerTrackedTime, useProjectEnd );
  }


  /**
   * Gibt nur die geplante Zeit zurueck fuer den Job im angegebenen Zeitraum!
   * 
   * Wird null uebergeben, so wird die Job Start/Endezeit zugrunde gelegt.
   * 
   * @param start
   *          der Beginn
   * @param end
   *          das Ende
   */
  public double getPlannedTime(
      Projectile projectile, PersonDayTime start, PersonDayTime end, ComputationCache computationCache, TimeTrackingCache timeTrackingCache, boolean considerAbsences,
      boolean considerTrackedTime, boolean useProjectEnd ) {

    Job job = getJob();

    ProjectPlanning input = new ProjectPlanningSimple();

    if( J.isNull( start ) ) {
      input.setStart( new PersonDayTime( job.getBeginDatePlanning(), 0.0 ) );
    }
    else {
      input.setStart( start );
    }

    if( J.isNull( end ) ) {
      input.setEnd( new PersonDayTime( job.getEndDatePlanning(), 1 ) );
    }
    else {
      input.setEnd( end );
    }

    input.setJob( job );

    // Ist der offene Job bereits ueber sein Planungsende hinaus, so wird er
    // fuer die Kapazitaet bis zum Projektende geplant.
    boolean useProjectEndForJobPanning = false;
    if( useProjectEnd ) {
      if( job.getClosed() == null ) {
        DateTime now = projectile.getApplication().getLocalTime().now();
        now.setMidnight( false );
        PersonDayTime nowPDT = new PersonDayTime( now, 0.0 );
        PersonDayTime endPlanning = job.getEndTimepoint();
        // An open job whose planned end is now or earlier is spread up to the project end instead
        // of its own end.
        if( endPlanning.compareTo( nowPDT ) <= 0 ) {
          useProjectEndForJobPanning = true;
        }
      }
      else {
        // For closed jobs this reads the input start, which falls back to the job's planning
        // begin when start is null; a job closed before the range start contributes nothing.
        if( job.getClosed().before( input.getStart().getDay() ) ) {
          return 0;
        }
      }
    }

    Application application = projectile.getApplication();

    // Satz von Einplanungen wird entweder komplett fuer den Job berechnet,
    // oder geladen.
    SortedSet<ProjectPlanning> plannings = getPlannings( computationCache, application );
    // If nothing is stored, or the job is past its end, one synthetic planning covering the whole
    // job is used instead of the stored set; it is never saved.
    if( (plannings.size() == 0) || useProjectEndForJobPanning ) {
      plannings = new TreeSet<ProjectPlanning>();
      PersonDayTime jobStart = job.getStartTimepoint();
      ProjectPlanning all = new ProjectPlanningSimple();
      all.setJob( job );
      all.setStart( jobStart );
      PersonDayTime endPlanning = job.getEndTimepoint();
      if( useProjectEndForJobPanning ) {
        String empId = job.getEmployee().getId();
        // A chart start stored per employee in the transaction pulls the synthetic start forward
        // to the chart start when the job starts earlier.
        DateTime chartStart = (DateTime) application.currentTransaction().get( empId + "_ChartStart" );
        if( chartStart != null ) {
          PersonDayTime chartPDT = new PersonDayTime( chartStart, 0 );
          if( jobStart.compareTo( chartPDT ) < 0 ) {
            all.setStart( chartPDT );
          }
        }
        endPlanning = new PersonDayTime( JobUtils.getProjectEndForCapacity( job, projectile ), 1.0 );
      }
      all.setEnd( endPlanning );
      // An end before the start is collapsed to the job start; the following check logs only if
      // the start itself still lies after that end.
      if( all.getEnd().before( all.getStart() ) ) {
        // end before start: fall back to the job start
        all.setEnd( getJob().getStartTimepoint() );
      }
      if( all.getStart().after( all.getEnd() ) ) {
        logger.fatal( "Warning: job '" + getJob().getCaption( false ) + "' has invalid order of planned begin and end:" + all.getStart() + "-" + all.getEnd() );
      }
      if( !considerTrackedTime ) {
        all.setTime( getJob().getEstimatedTime() );
      }
      else {
        DateTime today = new DateTime();
        today.setMidnight( false );

        // With tracked time considered only the remaining effort is planned, from today on.
        all.setStart( new PersonDayTime( today, 0.0 ) );
        double remainingTime = job.getEstimatedTime() - job.getActualTime();

        LastEstimation lastEstimation = job.findLastEstimation( today.getTime(), true, timeTrackingCache );
        if( lastEstimation != null && lastEstimation.getTimeToCompletion() > 0 ) {
          // Restzeit der letzten Schaetzung abzueglich der seitdem erfassten Zeiten
          remainingTime = lastEstimation.getTimeToCompletion();

          DateTime next = new DateTime( lastEstimation.getDate() );
          next.setMidnight( true );
          double trackedTime = job.findTrackedTime( next.getTime(), today.getTime(), timeTrackingCache );
          if( trackedTime > 0 ) {
            remainingTime -= trackedTime;
          }
        }

        // If nothing remains, the time stays unset and the planning adds nothing.
        if( remainingTime > 0 ) {
          all.setTime( remainingTime );
        }
      }
      plannings.add( all );
    }

    double result = 0;
    // Only positive plannings overlapping the range count.
    for( ProjectPlanning planning: plannings ) {

      if( input.overlaps( planning ) ) {

        double time = planning.getTime();

        if( time > 0 ) {

          ProjectPlanning[] splitted = input.pasteOver( projectile, planning, computationCache, considerAbsences );

          // accumulate time
          for( int j = 0; j < splitted.length; j++ ) {
            // pasteOver returns the parts outside the input range; subtracting them leaves the
            // share inside. Example: 40 hours with 25 outside gives 15.
            time -= splitted[j].getTime();
          }

          result += time;
        }
      }
    }

    return result;
  }


  /**
   * Setzt die Einplanungen.
   * 
   * Zuerst wird eine Einplanung fuer den Job angelegt, welche mit <code>pasteOver</code>
   * ueber die bestehenden Einplanungen gelegt wird.
   */
  public void setPlannedTime(
      Projectile projectile, PersonDayTime start, PersonDayTime end, double time, ComputationCache computationCache, boolean considerAbsences ) {

    Job job = getJob();

    // bei der Zeitspande dieser "Ueberlegung" muss beachtet werden, dass immer
    // ein ueberlappender Bereich mit dem Job gefunden wird, ansonsten darf
    // der gesamte Bereich beruecksichtigt werden
    PersonDayTime jobStart = job.getStartTimepoint();
    PersonDayTime jobEnd = job.getEndTimepoint();
    Range<PersonDayTime> jobRange = new SimpleRange( jobStart, true, jobEnd, true );
    Range<PersonDayTime> planRange = new SimpleRange( start, true, end, true );
    Range<PersonDayTime> intersection = jobRange.intersection( planRange );
    // Clipped to the job bounds only when the range overlaps the job; a range wholly outside is
    // kept and later widens the job instead.
    if( intersection != null && !intersection.isEmpty() ) {
      // do intersection
      if( start.before( jobStart ) )
        start = jobStart;
      if( end.after( jobEnd ) )
        end = jobEnd;
    }

    ProjectPlanning newPlanning = createProjectPlanning( job );
    newPlanning.setStart( start );
    newPlanning.setEnd( end );
    newPlanning.setTime( time );


    Application application = projectile.getApplication();

    SortedSet<ProjectPlanning> plannings = getPlannings( computationCache, application );
    // Without stored plannings a full-job planning with the whole estimate stands in, so the new
    // one can be cut out of it.
    if( plannings.size() == 0 ) {
      // Einplanung fuer den Job fehlt, diese anlegen

      ProjectPlanning all = createProjectPlanning( job );
      all.setStart( jobStart );
      all.setEnd( jobEnd );
      all.setTime( job.getEstimatedTime() );
      plannings.add( all );
    }

    // aus der vorhandenen SortedSet von Einplanungen, sowie des neuen Planning-Objektes
    // wird ein Set der "akzeptierten" "Schnittmengen" der Einplanungen erzeugt:

    SortedSet<ProjectPlanning> result = new TreeSet<ProjectPlanning>();

    // Grenzen fuer Anpassung der Job Laufzeit bzw. Projektlaufzeit.
    // Immer wenn eine Einplanung die aktuelle Job-Laufzeit "ueberschreitet"
    // wird die Laufzeit neu gesetzt
    PersonDayTime firstStart = null;
    PersonDayTime lastEnd = null;

    double sum = 0;

    // A new planning with zero or negative time is not kept but still cuts its range out of the
    // old ones, which clears that period.
    if( newPlanning.getTime() > 0 ) {
      result.add( newPlanning );
      // ComparableUtils.getMin and getMax take the bound from the non-null side here, as
      // firstStart and lastEnd start out null.
      firstStart = (PersonDayTime) ComparableUtils.getMin( firstStart, newPlanning.getStart() );
      lastEnd = (PersonDayTime) ComparableUtils.getMax( lastEnd, newPlanning.getEnd() );
      sum += newPlanning.getTime();
    }

    for( ProjectPlanning old: plannings ) {

      ProjectPlanning[] splitted = newPlanning.pasteOver( projectile, old, computationCache, considerAbsences );

      // zuerst pasteOver durchfuehren, dann leere Einplanungen (time <= 0) verwerfen,
      // dann Grenzen und Einplanungszeit fortschreiben

      for( int i = 0; i < splitted.length; i++ ) {

        if( splitted[i].getTime() > 0 ) {

          result.add( splitted[i] );
          firstStart = (PersonDayTime) ComparableUtils.getMin( firstStart, splitted[i].getStart() );
          lastEnd = (PersonDayTime) ComparableUtils.getMax( lastEnd, splitted[i].getEnd() );
          sum += splitted[i].getTime();
        }
      }
    }

    // Start bzw. Endzeitpunkt des Jobs ggf anpassen
    Project project = job.getProject();
    // Job bounds are only widened, never narrowed; the project is widened to cover the job too.
    if( firstStart != null && firstStart.before( jobStart ) ) {
      job.setStartTimepoint( firstStart );
      if( project != null ) {
        project.setStartTimepoint( (PersonDayTime) ComparableUtils.getMin( firstStart, project.getStartTimepoint() ) );
      }
    }
    if( lastEnd != null && lastEnd.after( jobEnd ) ) {
      job.setEndTimepoint( lastEnd );
      if( project != null ) {
        project.setEndTimepoint( (PersonDayTime) ComparableUtils.getMax( lastEnd, project.getEndTimepoint() ) );
      }
    }
    // The estimate becomes the sum of the kept parts, so time cut away without replacement lowers
    // it.
    job.setEstimatedTime( sum );

    setPlannings( result );
  }


  /**
   * Speichert die aktuellen Einplanungen und loescht alle uebrigen geladenen Einplanungen.
   * 
   * @throws ApplicationException
   * @throws DatastoreException
   */
  public void remove( Application application ) throws ApplicationException, DatastoreException {
    for( ProjectPlanning planning: getPlannings( null, application ) ) {
      planning.save(); // unsaved plannings
      loadedPlannings.remove( planning.getId() );
    }

    removeRemainingLoaded();

  }


  /**
   * Deletes each leftover id through a fresh planning object that holds only the id and the state
   * set here.
   */
  public void removeRemainingLoaded() throws ApplicationException, DatastoreException {
    for( String id: loadedPlannings ) {

      ProjectPlanning planning = createProjectPlanning( getJob() );
      planning.setId( id );

      if( planning instanceof ProjectPlanningDocument ) {
        ( (ProjectPlanningDocument) planning ).getDocument().setState( (byte) 1 );
      }

      planning.remove();
    }
  }


  /**
   * Unlike remove, it then makes the saved ids the new baseline for the next save.
   */
  public void save( Application application ) throws ApplicationException, DatastoreException {
    Set<String> newLoadedPlannings = new HashSet<String>();
    for( ProjectPlanning planning: getPlannings( null, application ) ) {
      planning.save(); // unsaved plannings
      newLoadedPlannings.add( planning.getId() );
      loadedPlannings.remove( planning.getId() );
    }

    removeRemainingLoaded();
    // Replaced only after removeRemainingLoaded, which still walks the old ids.
    loadedPlannings = newLoadedPlannings;
  }


  /**
   * Gibt den gesamten Planungszeitraum zurueck von allem Einplanungen.
   * 
   * @return der gesamte Planungszeitraum
   */
  public Range<PersonDayTime> getMaxPlanningPeriod( Application application ) {

    PersonDayTime start = null;
    PersonDayTime end = null;

    for( ProjectPlanning planning: getPlannings( null, application ) ) {
      if( start == null || planning.getStart().before( start ) )
        start = planning.getStart();
      if( end == null || planning.getEnd().after( end ) )
        end = planning.getEnd();
    }

    // Null when there are no plannings; otherwise both bounds are set.
    if( start != null )
      return new SimpleRange( start, true, end, true );
    else {
      return null;
    }
  }


  /**
   * Entfernt ALLE Einplanungen des Jobs, auch solche ausserhalb der Planungsgrenzen.
   */
  public void removeAll( Application application ) throws ApplicationException, DatastoreException {

    // Reloads without hiding out-of-bounds plannings, so those are removed too.
    reload();

    for( ProjectPlanning planning: getPlannings( null, false, application ) ) {
      planning.remove();
    }

    loadedPlannings.clear();

    setPlannings( new TreeSet<ProjectPlanning>() );

  }


  protected void loadPlannings( ComputationCache computationCache, boolean hideOutOfBounds, Application application ) {

    // lade die Einplanungen fuer den Job aus der DB als SortedSet
    // und merke die Ids der geladenen Einplanungen.
    SortedSet<ProjectPlanning> plannings = fetchPlannings( application.getDefaultDatastore(), getJob(), computationCache, hideOutOfBounds );
    setPlannings( plannings );
    loadedPlannings = new HashSet<String>();
    for( ProjectPlanning planning: plannings ) {
      loadedPlannings.add( planning.getId() );
    }

  }


  /**
   * Gibt die Einplanungen (ggf. aus dem Cache) zurueck.
   * 
   * @param datastore
   * @param job
   * @param computationCache
   * @return
   */
  public static SortedSet<ProjectPlanning> fetchPlannings(
      Datastore datastore,
      Job job,
      ComputationCache computationCache,
      boolean hideOutOfBounds ) {

    SortedSet<ProjectPlanning> plannings = null;

    // Cache key combines job id and flag, as both settings yield different sets.
    SimpleCompoundKey cacheKey = new SimpleCompoundKey( job.getId(), hideOutOfBounds );

    if( computationCache != null ) {
      plannings = computationCache.getProjectPlannings( cacheKey );
    }

    if( plannings == null ) {
      plannings = new TreeSet<ProjectPlanning>();

      // The empty set is cached before it is filled, so the cache and this method share and fill
      // the same set.
      if( computationCache != null ) {
        computationCache.setProjectPlannings( cacheKey, plannings );
      }

      Query query = Query.create( false, "ProjectPlanning" );
      query.setSpecialProperty( "SQL_LoadAll", Value.create( true ) );
      DocumentLink jobLink = new DocumentLink( datastore.getName(), "Job", Value.create( job.getId() ) );
      query.add( Query.exp( "Job", "=", Value.create( jobLink ) ) );

      // Falls eine Einplanung aus dem Bereich des Jobs herausragt (End>EndDatePlanning),
      // werden bei hideOutOfBounds alle (!) Einplanungen dieses Jobs geloescht

      PersonDayTime jobEnd = job.getEndTimepoint();

      boolean deleteAll = false;
      CollectionDocument documents = datastore.query( query );
      for( int i = 0; i < documents.getDocumentCount(); i++ ) {
        Document document = documents.getDocument( i );
        ProjectPlanning planning = new ProjectPlanningDocument( document, job );

        plannings.add( planning );
        // Under hideOutOfBounds one planning ending after the job end discards the whole set and
        // deletes all of the job's stored plannings.
        if( hideOutOfBounds && planning.getEnd().after( jobEnd ) ) {
          // Einplanung ausserhalb der Planungsgrenzen. Alle Einplanungen loeschen
          plannings.clear();
          deleteAll = true;
          break;
        }
      }

      if( deleteAll ) {
        for( int i = 0; i < documents.getDocumentCount(); i++ ) {
          Document document = documents.getDocument( i );
          ProjectPlanning planning = new ProjectPlanningDocument( document, job );
          try {
            planning.remove();
          }
          catch( Exception ex ) {}
        }
      }

      return plannings;
    }
    else
      return plannings;
  }


  /**
   * Creates an unsaved planning document of the application linked to the job.
   */
  protected ProjectPlanning createProjectPlanning( Job job ) {
    Application application = job.getApplication();

    Document document = application.create( "ProjectPlanning" );

    return new ProjectPlanningDocument( document, job );
  }


  public boolean hasPlannings( ComputationCache cache, Application application ) {
    return getPlannings( cache, application ).size() > 0;
  }


}
