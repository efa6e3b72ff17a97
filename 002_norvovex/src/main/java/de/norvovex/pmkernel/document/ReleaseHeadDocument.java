/*
 * Backs a ReleaseHead model with a single datastore record. Plain fields read from and write
 * straight to that record. The load methods decode linked entities from the record and hand them
 * to the model superclass, while the link setters update both the superclass and the record's link
 * field. reload refreshes the record and drops every linked entity cached in the superclass. The
 * datastore-only constructor leaves the record null, so methods that read it fail on that form;
 * find needs only the datastore and application.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ReleaseHeadModel;

import java.awt.Color;

public class ReleaseHeadDocument extends ReleaseHeadModel
  implements DocumentBasedEntity
{
  
  
  private Document document;
  private Application application;
  private Datastore datastore;
  
  
  
  public ReleaseHeadDocument( Datastore datastore )
  {
    this.datastore = datastore;
    this.application = datastore.getApplication();
  }
  
  
  
  /**
   * The application and datastore are taken from the record, so both always match it.
   */
  public ReleaseHeadDocument( Document document )
  {
    this.document = document;
    this.application = document.getApplication();
    this.datastore = document.getDatastore();
  }
  

  
  //======================================= ReleaseHead
  
  
  @Override
  public String getName()
  {
    return document.stringValue( "Name" );
  }
  
  
  @Override
  public void setName( String name )
  {
    document.setValue( "Name", name );
  }

  
  
  @Override
  public String getDescription()
  {
    return document.stringValue( "Description" );
  }

  
  
  @Override
  public void setDescription( String description )
  {
    document.setValue( "Description", description );
  }

  
  
  @Override
  public void setCustomer( Customer entity )
  {
    // The superclass keeps the entity, and the record is then given the matching link.
    super.setCustomer( entity );
    
    if( entity == null )
    {
      // A null customer writes an empty document-link value, which clears the stored link.
      document.setValue( "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      // The cast requires a document-backed CustomerDocument; any other Customer implementation
      // raises ClassCastException.
      document.setValue( "Customer", 
        ((CustomerDocument) entity).getDocument().createDocumentLink() );
    }
  }

  
  
  @Override
  protected void loadCustomer()
  {
    try
    {
      // Going through setCustomer writes the same link back into the record, leaving its value
      // unchanged.
      setCustomer( 
        (Customer) DocumentEntityFactory.load( document, "Customer" ) );
    }
    catch( BrokenLinkException ex )
    {
      // A broken link is only logged, and the customer stays unset.
      application.log( ex );
    }
  }

  
  
  @Override
  public void setParent( ReleaseHead entity )
  {
    // Same scheme as setCustomer: the parent must be a ReleaseHeadDocument, and null clears the
    // link.
    super.setParent( entity );
    
    if( entity == null )
    {
      document.setValue( "Parent", new Value( Value.TYPE_DOCUMENT_LINK ) );
    }
    else
    {
      document.setValue( "Parent", 
        ((ReleaseHeadDocument) entity).getDocument().createDocumentLink() );
    }
  }

  
  
  @Override
  protected void loadParent()
  {
    try
    {
      setParent( 
        (ReleaseHead) DocumentEntityFactory.load( document, "Parent" ) );
    }
    catch( BrokenLinkException ex )
    {
      application.log( ex );
    }
  }

  
  
  @Override
  protected void loadInclude()
  {
    // Each collection element is decoded by index, and broken entries are logged and skipped. For
    // example, 4 stored links with index 2 broken give a list of 3, so list positions no longer
    // match record indices. The other collection loaders below work the same way.
    EntityListImpl include = new EntityListImpl();
    ValueList collection = document.collectionValue( "Include" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        include.add( 
          DocumentEntityFactory.load( document, "Include", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setInclude( include );
  }

  
  
  @Override
  protected void loadExclude()
  {
    EntityListImpl exclude = new EntityListImpl();
    ValueList collection = document.collectionValue( "Exclude" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        exclude.add( 
          DocumentEntityFactory.load( document, "Exclude", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setExclude( exclude );
  }

  
  
  @Override
  protected void loadSubReleases()
  {
    EntityListImpl subReleases = new EntityListImpl();
    ValueList collection = document.collectionValue( "SubReleases" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        subReleases.add( 
          DocumentEntityFactory.load( document, "SubReleases", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setSubReleases( subReleases );
  }

  
  
  @Override
  public String getOperatingSystem()
  {
    return document.stringValue( "OperatingSystem" );
  }

  
  
  @Override
  public void setOperatingSystem( String operatingSystem )
  {
    document.setValue( "OperatingSystem", operatingSystem );
  }

  
  
  @Override
  public String getDatabase()
  {
    return document.stringValue( "Database" );
  }

  
  
  @Override
  public void setDatabase( String database )
  {
    document.setValue( "Database", database );
  }

  
  
  @Override
  protected void loadProjects()
  {
    // Projects, jobs and versions are decoded the same skip-on-broken-link way as the include
    // list.
    EntityListImpl projects = new EntityListImpl();
    ValueList collection = document.collectionValue( "Projects" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        projects.add( 
          DocumentEntityFactory.load( document, "Projects", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setProjects( projects );
  }

  
  
  @Override
  protected void loadJobs()
  {
    EntityListImpl jobs = new EntityListImpl();
    ValueList collection = document.collectionValue( "Jobs" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        jobs.add( 
          DocumentEntityFactory.load( document, "Jobs", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setJobs( jobs );
  }

  
  
  @Override
  protected void loadVersions()
  {
    EntityListImpl versions = new EntityListImpl();
    ValueList collection = document.collectionValue( "Versions" );
    for( int i = 0; i < collection.size(); i++ )
    {
      try
      {
        versions.add( 
          DocumentEntityFactory.load( document, "Versions", i ) );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }
    
    setVersions( versions );
  }

  
  
  //======================================= Entity
  
  
  
  @Override
  public String getId()
  {
    // The id is the record's "Id" field, the same value find uses as the lookup key.
    return document.stringValue( "Id" );
  }

  
  
  @Override
  public String getCaption( boolean includeType )
  {
    return document.getDisplayName( includeType );
  }

  
  
  @Override
  public Entity find( String id )
  {
    // The key is the single id value, and access control is turned off for the lookup.
    DocumentLink link = new DocumentLink( 
      datastore.getName(), "ReleaseHead", Value.create( id ) );
    
    link.setAccessControl( false );
    
    try
    {
      Document document = application.getDocument( link );
      return new ReleaseHeadDocument( document );
    }
    catch( AccessException ex )
    {
      // An access failure and a missing record both give null, so callers cannot tell them apart.
      return null;
    }
    catch( DataNotFoundException ex )
    {
      return null;
    }
  }

  
  
  @Override
  public Document getDocument()
  {
    return document;
  }
  
  
  //======================================= ReleaseHeadModel

  
  
  @Override
  public void save() 
    throws ApplicationException, DatastoreException
  {
    // Only the record is saved; linked entities cached in the model are not saved with it.
    document.save( true );
  }

  
  
  @Override
  public void remove() 
    throws ApplicationException, DatastoreException
  {
    try
    {
      // The record is deleted through the default archive manager.
      document.delete( true, true, ArchiveManagerContainer.DEFAULT );
    }
    catch( AccessException ex )
    {
      document.getApplication().log( ex );
      // Unlike ProjectTimingDocument, an access failure is logged and then rethrown wrapped, so
      // the caller sees it.
      throw new ApplicationException( ex );
    }
  }

  
  
  @Override
  public void reload()
    throws DatastoreException
  {
    document.reload();

    // Calling the super setters drops the cached entities without touching the record; this
    // class's setCustomer and setParent would write empty links into it.
    super.setCustomer( null );
    super.setExclude( null );
    super.setInclude( null );
    super.setJobs( null );
    super.setParent( null );
    super.setProjects( null );
    super.setSubReleases( null );
    super.setVersions( null );
  }

  
  
  @Override
  public LocalizedString getStateValue()
  {
    return document.getStateValue();
  }

  
  
  @Override
  public Color getStateColor()
  {
    return document.getStateColor();
  }

  
  
  @Override
  public boolean recalculateFigures( 
    FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated )
  {
    // Recalculation is left entirely to the record, whose result is returned.
    return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
  }

  
  
  @Override
  public DocumentLink createLink()
  {
    // A release head has exactly one record, so its own link identifies it.
    return document.createDocumentLink();
  }
  
}
