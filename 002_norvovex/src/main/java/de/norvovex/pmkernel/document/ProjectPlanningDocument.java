/*
 * Wraps a "ProjectPlanning" document that belongs to a job, and keeps the model's absolute start,
 * end and time in step with relative fields stored in the document. Absolute values are computed
 * from the relative fields and the linked job when the object is built and after reload. save
 * converts them back into day offsets and relative time first. Documents whose state is 0 get a
 * new id from a generator shared by all instances.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ProjectPlanningModel;
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;

import java.awt.Color;

/**
 * ProjectPlanningDocument is a DocumentBasedEntity object for ProjectPlanning.
 * 
 */
public class ProjectPlanningDocument extends ProjectPlanningModel implements DocumentBasedEntity 
{
  
  private Document document;
  private Application application;
  private Datastore datastore;

  /**
   * Static, so every instance draws ids from one generator.
   */
  private static final SimpleFastIdGenerator ids = new SimpleFastIdGenerator();

  
  /**
   * Keeps only the datastore and its application. No document is attached.
   */
  public ProjectPlanningDocument( Datastore datastore )
  {
    this.datastore = datastore;
    this.application = datastore.getApplication();
  }//CTOR
  
  
  public ProjectPlanningDocument( Document document )
  {
    this( document, null );
  }//CTOR
  
  
  public ProjectPlanningDocument( Document document, Job job )
  {
    // The document is assigned before setJob, because setJob writes the job link into it. The job
    // is set before calculateAbsolutes so that absolute values can be computed against it.
    this.document = document;
    if( job != null )
    {
      setJob( job );
    }
    this.application = document.getApplication();
    this.datastore = document.getDatastore();
    if( document.getState() == 0 )
    {
      // Only documents whose getState() returns 0 get a fresh id from the shared generator.
      // Existing ids are kept.
      setId( ids.newId() );
    }
    calculateAbsolutes();
  }//CTOR
  
  
  @Override
  public String getId() 
  {
    return document.stringValue( "Id" );
  }//getId
  
  
  @Override
  public void setId( String id )
  {
    document.setValue( "Id", id );
  }//setId
  
  
  @Override
  public void setJob( Job entity )
  {
    super.setJob( entity );
    if( entity == null )
    {
      document.setValue( "Job", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // Stores a link to the job's backing document in the "Job" field. A null job instead stores
      // an empty document-link value.
      document.setValue( "Job", entity.getDocument().createDocumentLink() );
    }
  }
  
  
  @Override
  protected void loadJob()
  {
    try
    {
      // Goes through setJob, so the loaded link is written back into the "Job" field. A broken
      // link is logged and the job stays unset.
      setJob( (Job)DocumentEntityFactory.load( document, "Job" ) );
    }
    catch( BrokenLinkException ex )
    {
      application.log( ex );
    }
  }
  
  
  public double getRelativeStart()
  {
    return document.doubleValue ( "RelativeStart" );
  }//get/setRelativeStart
  
  
  public double getStartDay()
  {
    // Returns 0.0 when the document has no "StartDay" field.
    if( document.has( "StartDay" ) )
    {
      return document.doubleValue ( "StartDay" );
    }
    return 0.0;
  }//get/setStart - in Days
  
  
  public void setStartDay( double start )
  {    
    // The write only happens when the document already has a "StartDay" field. Otherwise the value
    // is dropped.
    if( document.has( "StartDay" ) )
    {
      document.setValue( "StartDay", start );
    }
  }//setStart

  
  public double getRelativeEnd()
  {
    return document.doubleValue ( "RelativeEnd" );
  }//get/setRelativeEnd
 
   
  public double getEndDay()
  {
    if( document.has( "EndDay" ) )
    {
      return document.doubleValue ( "EndDay" );
    }
    return 0.0;
  }//get/setEnd - in Days

  
  public void setEndDay( double end )
  {
    // Same rule as setStartDay: without an "EndDay" field nothing is stored.
    if( document.has( "EndDay" ) )
    {
      document.setValue( "EndDay", end );
    }
  }//setEnd
  
  
  public double getRelativeTime()
  {
    return document.doubleValue ( "RelativeTime" );
  }//get/setTime
  
  public void setRelativeTime( double relativeTime )
  {
    document.setValue( "RelativeTime", relativeTime );
  }//setTime
  
  
  @Override
  public String getCaption( boolean includeType )
  {    
    return document.getDisplayName( includeType );
  }

  @Override
  public Entity find( String id )
  {
    // Looks up a "ProjectPlanning" document by id in this datastore with access control switched
    // off. Access or lookup failures give null.
    DocumentLink link = new DocumentLink( datastore.getName(), "ProjectPlanning", Value.create( id ) );
    link.setAccessControl( false );
    try
    {
      Document document = application.getDocument( link );
      return new ProjectPlanningDocument( document );
    }
    catch( AccessException ex )
    {
      // Not accessible
      return null;
    }
    catch( DataNotFoundException ex )
    {
      // Not found
      return null;
    }
  }//find

  
  @Override
  public Document getDocument()
  {
    return document;
  }//getDocument
  
  
  @Override
  public void save() throws ApplicationException, DatastoreException 
  {
    // Relative fields are refreshed from the current absolute start, end and time before saving,
    // so the stored offsets match the model.
    calculateRelatives();
    document.save( true, false );
  }

  
  @Override
  public void remove() throws ApplicationException, DatastoreException 
  {
    try
    {
      // Unlike ProjectDocument, deletion goes through the archive named "Shredder". A refused
      // access is logged and thrown.
      document.delete( true, true, "Shredder" );
    }
    catch( AccessException ex )
    {
      document.getApplication().log( ex );
      throw new ApplicationException( ex );
    }
  }
  
  
  @Override
  protected ProjectPlanning createProjectPlanning()
  {
    // Creates a new document, which the constructor gives an id when its state is 0.
    return new ProjectPlanningDocument( application.create( "ProjectPlanning" ) );
  }//createProjectPlanning
  
  
  @Override
  public void reload() throws DatastoreException 
  {
    document.reload();
    // Clears the job only in the model, without writing an empty link into the refreshed document,
    // and then recomputes the absolute values.
    super.setJob( null );
    calculateAbsolutes();
  }//reload
  
  
  
  private void calculateAbsolutes()
  {
    // With no job, the absolute values are left as they are. Start and end are computed from the
    // relative value plus the day offset, with the boolean marking start (true) or end (false).
    Job job = getJob();
    if( job != null )
    {
      setStart( ProjectPlanningUtils.absoluteTimepoint( job, getRelativeStart(), getStartDay(), true ) );
      setEnd( ProjectPlanningUtils.absoluteTimepoint( job, getRelativeEnd(), getEndDay(), false ) );
      setTime( ProjectPlanningUtils.absoluteTime( job, getRelativeTime() ) );
    }
  }//calculateAbsolutes
  /**
   * The inverse of calculateAbsolutes. It derives day offsets and relative time from the current
   * absolute values and the job.
   */
  private void calculateRelatives()
  {
    setStartDay( ProjectPlanningUtils.calculateOffset( getJob(), getStart() ) );
    setEndDay( ProjectPlanningUtils.calculateOffset( getJob(), getEnd() ) );
    setRelativeTime( ProjectPlanningUtils.relativeTime( getJob(), getTime() ) );
  }//calculateRelatives
  
  
  
  /**
   * ************************************************Rückgaben*******************************************************
   */
  @Override
  public LocalizedString getStateValue()
  {
    return document.getStateValue();
  }//getStateValue
  
  @Override
  public Color getStateColor()
  {
    return document.getStateColor();
  }//getStateColor
  
  @Override
  public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) 
  {
    return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
  }
  
  
  @Override
  public DocumentLink createLink()
  {
    return document.createDocumentLink();
  }
  
  
}//class ProjectPlanningDocument
