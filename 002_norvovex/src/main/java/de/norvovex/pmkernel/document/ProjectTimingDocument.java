/*
 * Presents the timing between a source and a target entity as one model object, while storing it
 * as one ProjectTiming record per pair of jobs. A process endpoint expands to its jobs, and any
 * other endpoint stands for itself. loadDocuments builds each record key from the two document
 * links, then fetches or creates the record, and getDocuments(boolean) decides whether that list
 * is cached. Getters read only the first record and setters write every record, so records stay
 * alike through the setters and through copying from a sample when new ones are created. save,
 * remove, reload and checkValid each walk the same list.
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
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ProjectTimingModel;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ProjectTimingDocument extends ProjectTimingModel 
  implements DocumentEntity
{
  
  
  private Application application;
  private Datastore datastore;
  /**
   * This list is null until getDocuments(boolean) first runs with createMissing set, and after that
   * it is cached. reload and checkValid load it through getDocuments(boolean) when it is not cached.
   */
  private List<Document>documents;
  
  
  
  /**
   * This form sets no source or target; find builds a fully linked instance from an id instead.
   */
  public ProjectTimingDocument( Datastore datastore )
  {
    this.datastore = datastore;
    this.application = datastore.getApplication();
  }
  
  
  
  public ProjectTimingDocument(
    Linkable source, Linkable target, Datastore datastore )
  {
    setSource( source );
    setTarget( target );
    
    this.datastore = datastore;
    this.application = datastore.getApplication();
  }
  
  
  
  //======================================= ProjectTiming
  
  
  
  @Override
  public void setProject( Project entity )
  {
    // The model superclass keeps the entity, and the loop below writes its link into every pair
    // record.
    super.setProject( entity );
    
    Value value = null;
    // A null project writes an empty document-link value, which clears the stored link instead of
    // leaving the old one.
    if( entity == null )
    {
      value = new Value( Value.TYPE_DOCUMENT_LINK );
    }
    else
    {
      // The cast requires a document-backed ProjectDocument; any other Project implementation
      // raises ClassCastException.
      value = Value.create( 
        ((ProjectDocument) entity ).getDocument().createDocumentLink() );
    }
    
    // Passing true creates and caches records for pairs that had none, so they get the project too
    // and are saved later.
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "Project", value );
    }
  }

  
  
  @Override
  protected void loadProject()
  {
    try
    {
      // The project is read from the first record only. If either process has no jobs the list is
      // empty and get(0) throws IndexOutOfBoundsException.
      Document document = getDocuments( true ).get( 0 );
      Project project = (Project) DocumentEntityFactory.load( 
        document, "Project" );
        
      // Going through setProject also writes the first record's link into every other record,
      // including ones just created.
      setProject( project );
    }
    catch( BrokenLinkException ex )
    {
      // A broken link is only logged, and the project stays unset.
      application.log( ex );
    }
  }

  
  
  @Override
  public String getProjectOrder()
  {
    // Passing false means a read never creates records or fills the cache; the value comes from
    // the first record, which the setters keep equal to the rest.
    return getDocuments( false ).get( 0 ).stringValue( "ProjectOrder" );
  }

  
  
  @Override
  public void setProjectOrder( String projectOrder )
  {
    // Passing true creates missing pair records and caches them before writing, so save() persists
    // the same objects.
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "ProjectOrder", projectOrder );
    }
  }

  
  
  @Override
  public int getMinTime()
  {
    return getDocuments( false ).get( 0 ).intValue( "MinTime" );
  }

  
  
  @Override
  public void setMinTime( int minTime )
  {
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "MinTime", minTime );
    }
  }

  
  
  @Override
  public int getMaxTime()
  {
    return getDocuments( false ).get( 0 ).intValue( "MaxTime" );
  }

  
  
  @Override
  public void setMaxTime( int maxTime )
  {
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "MaxTime", maxTime );
    }
  }

  
  
  @Override
  public int getDaysPerWeek()
  {
    return getDocuments( false ).get( 0 ).intValue( "DaysPerWeek" );
  }

  
  
  @Override
  public void setDaysPerWeek( int daysPerWeek )
  {
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "DaysPerWeek", daysPerWeek );
    }
  }

  
  
  @Override
  public String getNote()
  {
    return getDocuments( false ).get( 0 ).stringValue( "Note" );
  }

  
  
  @Override
  public void setNote( String note )
  {
    for( Document document : getDocuments( true ) )
    {
      document.setValue( "Note", note );
    }
  }

    
  
  //======================================= Entity
  
  
  
  @Override
  public String getId()
  {
    // The id is the source address followed directly by the target address; find splits it again
    // with EntityAddress.parseMultiple.
    return new EntityAddress( getSource() ).format() 
        + new EntityAddress( getTarget() ).format();
  }

  
  
  @Override
  public String getCaption( boolean includeType )
  {
    StringBuffer result = new StringBuffer();
    if( includeType )
    {
      // With the type included the caption reads as the type caption, a space, then "source -
      // target".
      result.append( application.getCaption( "Document", "ProjectTiming" ) );
      result.append( ' ' );
    }

    result.append( getSource().getCaption( includeType ) );
    result.append( " - " );
    result.append( getTarget().getCaption( includeType ) );
    
    return result.toString();
  }

  
  
  @Override
  public  Entity find( String id )
  {
    try
    {
      // The first parsed address is taken as the source and the second as the target.
      EntityAddress[] address = EntityAddress.parseMultiple( id );
      EntityFinder finder = new DocumentEntityFactory( datastore );
      ProjectTimingDocument projectTimingDocument = new ProjectTimingDocument( 
        (Linkable) finder.find( address[0] ), 
        (Linkable) finder.find( address[1] ), 
        datastore );
      
      // Only existing records are looked up and nothing is created. The new instance is returned
      // when at least one pair record exists, and null otherwise.
      List documents = projectTimingDocument.loadDocuments( false, true );
      if( documents.size() != 0 )
      {
        return projectTimingDocument;
      }
      else
      {
        return null;
      }
      
    }
    catch( ParseException ex )
    {
      application.log( ex );
    }
    
    return null;
  }

  
  
  @Override
  public void save() 
    throws ApplicationException, DatastoreException
  {
    // Passing true means saving also creates and persists records for pairs that had none.
    List<Document>documents = getDocuments( true );
    for( Document document : documents )
    {
      document.save( true, false );
    }
  }

  
  
  @Override
  public void remove()
    throws ApplicationException, DatastoreException
  {
    // Only records that already exist are deleted, and none are created just to be removed.
    List<Document>documents = getDocuments( false );
    for( Document document : documents )
    {
      try
      {
        document.delete( true, true, null ); 
      }
      catch( AccessException ex )
      {
        // A failed access on one record is logged and the loop goes on, so removal can be partial.
        application.log( ex );
      }
    }
  }

 
  
  /**
   * Only a list loaded with createMissing set is cached. Until then, calls that pass false load the
   * existing records without caching them, so setters can still create the missing ones later.
   */
  private List<Document>getDocuments( boolean createMissing )
  {
    if( documents == null )
    {
      if( !createMissing )
      {
        return loadDocuments( false, false );
      }
      documents = loadDocuments( true, false );
    }
    
    return documents;
  }
  
  
  
  @Override
  public List<Document>getDocuments()
  {
    // Unlike getDocuments(boolean), this returns only the cache, which is null until a setter,
    // loadProject or save has run.
    return documents;
  }
  
  
  
  private  List<Document>loadDocuments(
    boolean createMissing, boolean stopAfterFirst )
  {
    List result = new ArrayList();

    Entity source = getSource();
    Entity target = getTarget();
    List createdDocuments = new ArrayList();
    Document sampleDocument = null;
    
    List sources = new ArrayList();
    List targets = new ArrayList();
    
    // A PROCESS endpoint expands into its jobs, so the number of pairs is sources times targets;
    // for example, a process with 3 jobs against a single job gives 3 keys.
    if( source.getEntityType() == EntityType.PROCESS )
    {
      EntityList jobs = ((de.norvovex.pmkernel.Process) source).getJobs();
      for( int i = 0; i < jobs.size(); i++ )
      {
        sources.add( jobs.getEntity( i ) );
      }
    }
    else
    {
      sources.add( source );
    }
    
    if( target.getEntityType() == EntityType.PROCESS )
    {
      EntityList jobs = ((de.norvovex.pmkernel.Process) target).getJobs();
      for( int i = 0; i < jobs.size(); i++ )
      {
        targets.add( jobs.getEntity( i ) );
      }
    }
    else
    {
      targets.add( target );
    }
    
    for( int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++ )
    {
      for( int targetIndex = 0; targetIndex < targets.size(); targetIndex++ )
      {
        // The key is the source link followed by the target link, in that order, so a reversed
        // pair addresses a different record.
        Value[] keys = new Value[2];
        DocumentLink linkA = 
          ((DocumentBasedEntity) sources.get( sourceIndex ))
            .getDocument().createDocumentLink();
        DocumentLink linkB = 
          ((DocumentBasedEntity) targets.get( targetIndex ))
            .getDocument().createDocumentLink();
        keys[0] = Value.create( linkA );
        keys[1] = Value.create( linkB );
        DocumentLink documentLink = new DocumentLink( 
          datastore.getName(), "ProjectTiming", keys );
        documentLink.setAccessControl( false );
        
        try
        {
          Document document = application.getDocument( documentLink );
          result.add( document );
          
          // The first record found becomes the sample that later supplies shared field values to
          // newly created records.
          if( sampleDocument == null )
          {
            sampleDocument = document;
          }
        }
        catch( AccessException ex )
        {
          // CAN'T HAPPEN
        }
        catch( DataNotFoundException ex )
        {
          // Without createMissing a missing pair is skipped, so the result can be shorter than the
          // number of pairs.
          if( createMissing )
          {
            // At this point a new record gets only its key fields; the shared fields are filled in
            // after the loop.
            Document document = application.create( "ProjectTiming" );
            document.setValue( "JobA", linkA );
            document.setValue( "JobB", linkB );
            
            createdDocuments.add( document );
            
            result.add( document );
          }
        }
      }
    }
    
    // Copying happens only when at least one record already existed; otherwise the created records
    // keep their default values.
    if( sampleDocument != null )
    {
      for( int i = 0; i < createdDocuments.size(); i++ )
      {
        Document document = (Document) createdDocuments.get( i );
        document.setValue( "Project", sampleDocument.getValue( "Project" ) );
        document.setValue( 
          "ProjectOrder", sampleDocument.getValue( "ProjectOrder" ) );
        document.setValue( "MinTime", sampleDocument.getValue( "MinTime" ) );
        document.setValue( "MaxTime", sampleDocument.getValue( "MaxTime" ) );
        document.setValue( 
          "DaysPerWeek", sampleDocument.getValue( "DaysPerWeek" ) );
        document.setValue( "Note", sampleDocument.getValue( "Note" ) );
      }
    }
    
    // The list mixes existing and created records in source-major order: every target for the
    // first source comes before any target for the second.
    return result;
  }


  
  @Override
  public void reload()
    throws DatastoreException
  {
    // The cached list is not cleared here; without a cache, the records are loaded fresh and then
    // reloaded.
    for( Document document : getDocuments( false ) )
    {
      document.reload();
    }
    
    // Calling super clears only the model's cached project. this.setProject(null) would also write
    // an empty link into every record.
    super.setProject( null );
  }


  
  @Override
  public DocumentValidity checkValid()
  {
    // The result stays null when no record reports a validity; otherwise later validities are
    // added into the first one returned.
    DocumentValidity result = null;
    
    for( Document document : getDocuments( false ) )
    {
      document.validate();
      DocumentValidity validity = document.getValidity();
      if( validity != null )
      {
        if( result == null )
        {
          result = validity;
        }
        else
        {
          result.add( validity );
        }
      }
    }
    
    return result;
  }

  
  @Override
  public LocalizedString getStateValue()
  {
    // A timing has no state of its own, so there is no state value or colour.
    return null;
  }
  
  
  @Override
  public Color getStateColor()
  {
    return null;
  }
  
  
  @Override
  public DocumentLink createLink() 
  {
    // No single record stands for a timing, so no link is produced.
    return null;
  }
  
  
  @Override
  public boolean isEmpty()
  {
    // This is true when no pair record exists yet; passing false keeps the check from creating
    // any.
    return getDocuments( false ).isEmpty();
  }
  
}
