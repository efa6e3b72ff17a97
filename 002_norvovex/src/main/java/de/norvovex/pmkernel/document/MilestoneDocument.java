/*
 * Backs a milestone entity with a stored document. Each scalar getter and setter reads or writes
 * one named field of the wrapped Document, so changes stay in that document until save writes it
 * out. Related entities (project, employee, deadlines, timings) are resolved from document links
 * by the load methods, which pass the result to the inherited model setters. The link-valued
 * setters both update the model and write a document link back. Timings come from a query for
 * ProjectTiming documents that point at this milestone, and reload refreshes the document and
 * drops the related entities the model held.
 */
package de.norvovex.pmkernel.document;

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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.MilestoneModel;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MilestoneDocument extends MilestoneModel implements
		DocumentBasedEntity {

	/**
	 * The stored record every accessor reads and writes; only the Document constructor sets it.
	 */
	private Document document;
	private Application application;
	private Datastore datastore;

	/**
	 * Sets only datastore and its application and leaves document null.
	 */
	public MilestoneDocument( Datastore datastore ) {
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}

	/**
	 * Wraps an existing document and takes the application and datastore from it, so all three
	 * refer to the same store.
	 */
	public MilestoneDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}
	
	@Override
	public String getMilestone() {
		return document.stringValue( "Milestone" );
	}

	@Override
	public void setMilestone( String milestone ) {
		document.setValue( "Milestone", milestone );
	}
	
	@Override
	public String getNumber() {
		return document.stringValue( "Number" );
	}

	@Override
	public void setNumber( String number ) {
		document.setValue( "Number", number );
	}
	

	public String getDescription() {
		return document.stringValue( "Description" );
	}

	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}

	
	/**
	 * Updates the model and mirrors the choice into the Project field: null stores an empty
	 * document-link value, otherwise the entity must be a ProjectDocument (any other Project fails
	 * the cast) and the link of its document is stored.
	 */
	@Override
	public void setProject( Project entity ) {
		super.setProject( entity );
		if( entity == null ) {
			document.setValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ) );
		} else {
			document.setValue( "Project", ( (ProjectDocument) entity ).getDocument().createDocumentLink() );
		}
	}

	/**
	 * Resolves the Project link through DocumentEntityFactory and routes it through setProject,
	 * which also rewrites the link field; a broken link is logged and setProject is not called.
	 */
	protected void loadProject() {
		try {
			setProject( (Project) DocumentEntityFactory.load(
					document, "Project" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}
	

	public Date getDate() {
		DateTime date = document.dateValue( "Date" );
		if( date != null ) {
			return date.getTime();
		} else {
			return null;
		}
	}

	public void setDate( Date date ) {
		document.setValue( "Date", new DateTime( date ) );
	}

	/**
	 * Same pattern as setProject: null clears the Employee link, and a non-null entity must be an
	 * EmployeeDocument.
	 */
	@Override
	public void setEmployee( Employee entity ) {
		super.setEmployee( entity );
		if( entity == null ) {
			document.setValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ) );
		} else {
			document.setValue( "Employee", ( (EmployeeDocument) entity )
					.getDocument().createDocumentLink() );
		}
	}

	protected void loadEmployee() {
		try {
			setEmployee( (Employee) DocumentEntityFactory.load( document,
					"Employee" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}

	

	/**
	 * Like getDate, a missing DefinitionDate returns null.
	 */
	public Date getDefinitionDate() {
		DateTime definitionDate = document.dateTimeValue( "DefinitionDate" );
		if( definitionDate != null ) {
			return definitionDate.getTime();
		} else {
			return null;
		}
	}

	public void setDefinitionDate( Date definitionDate ) {
		document.setValue( "DefinitionDate", new DateTime( definitionDate ) );
	}

	
	
	public String getNote() {
		return document.stringValue( "Note" );
	}

	public void setNote( String note ) {
		document.setValue( "Note", note );
	}

	
	/**
	 * Skips the loop when Deadlines is absent, so the result is an empty list rather than a
	 * failure; each broken link is logged and dropped, so three stored links with one broken give
	 * a two-entry list.
	 */
	protected void loadDeadlines() {
		EntityListImpl deadlines = new EntityListImpl();
		if( document.hasValue( "Deadlines" ) ) {
			ValueList collection = document.collectionValue( "Deadlines" );
			for( int i = 0; i < collection.size(); i++ ) {
				try {
					deadlines.add( DocumentEntityFactory.load( document,
							"Deadlines", i ) );
				} catch( BrokenLinkException ex ) {
					application.log( ex );
				}
			}
		}
		setDeadlines( deadlines );
	}
	
	
	public String getMSProjectId() {
		return document.stringValue( "MSProjectId" );
	}

	public void setMSProjectId( String mSProjectId ) {
		document.setValue( "MSProjectId", mSProjectId );
	}

	
	public String getSortIndex() {
		return document.stringValue( "SortIndex" );
	}

	public void setSortIndex( String sortIndex ) {
		document.setValue( "SortIndex", sortIndex );
	}




	
	/**
	 * PlanMilestone documents answer with their own Id field; any other document type answers with
	 * the Milestone field.
	 */
	@Override
	public String getId() {
		if( document.getType().equals( "PlanMilestone" ) ) {
			return document.stringValue( "Id" );
		} else {
			return document.stringValue( "Milestone" );
		}
	}
	
	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	/**
	 * Looks the id up as a key of type Milestone in this datastore with access control switched
	 * off on the link; an access refusal and a missing document both yield null instead of an
	 * exception.
	 */
	@Override
	public Entity find( String id ) {
		DocumentLink link = new DocumentLink( datastore.getName(), "Milestone",
				Value.create( id ) );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new MilestoneDocument( document );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			return null;
		}
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}
	
	@Override
	public void remove() throws ApplicationException, DatastoreException {
		try {
			// An access refusal is logged and rethrown, so the caller can tell that the delete
			// did not happen.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		} catch( AccessException ex ) {
			document.getApplication().log( ex );
			throw new ApplicationException( ex );
		}
	}

	/**
	 * Incoming timings are those whose JobB link points at this milestone; loadTimings resolves
	 * the JobA end of each.
	 */
	@Override
	protected void loadIncomingTimings( EntityCache entityCache ) {
		setIncomingTimings( loadTimings( true, entityCache ) );
	}

	@Override
	protected void loadOutgoingTimings( EntityCache entityCache ) {
		setOutgoingTimings( loadTimings( false, entityCache ) );
	}

	/**
	 * Queries ProjectTiming documents whose JobB (incoming) or JobA (outgoing) field links to this
	 * document, loads the other end of each, and replaces a Job by its process from entityCache.
	 * Entities are keyed by their formatted EntityAddress, so two timings from jobs of the same
	 * process yield one entry; broken links are logged and skipped.
	 */
	private EntityList loadTimings( boolean incoming, EntityCache entityCache ) {
		Map<String, Entity> uniqueEntities = new HashMap<String, Entity>();
		Query query = Query.create( false, "ProjectTiming" );
		query.add( Query.exp( incoming ? "JobB" : "JobA", "=", Value
				.create( document.createDocumentLink() ) ) );
		CollectionDocument documents = application
				.perform( query, datastore );
		for( int t = 0; t < documents.getDocumentCount(); t++ ) {
			Document document = documents.getDocument( t );
			try {
				Entity entity = DocumentEntityFactory.load( document, incoming ? "JobA" : "JobB" );
				if( entity.getEntityType() == EntityType.JOB ) {
					entity = ( (Job) entity ).getProcess( entityCache );
				} 
				EntityAddress address = new EntityAddress( entity );
				uniqueEntities.put( address.format(), entity );
			} catch( BrokenLinkException ex ) {
				application.log( ex ); 
			}
		}

		// Each distinct entity is wrapped in a new ProjectTimingDocument, with this milestone
		// passed second when incoming and first when outgoing; the order follows the HashMap, not
		// the query.
		EntityList result = new EntityListImpl();
		for( Iterator i = uniqueEntities.values().iterator(); i.hasNext(); ) {
			if( incoming ) {
				result.add( new ProjectTimingDocument( (Linkable) i.next(), this, datastore ) );
			} else {
				result.add( new ProjectTimingDocument( this, (Linkable) i.next(), datastore ) );
			}
		}
		return result;
	}
	
	/**
	 * Runs validation first so getValidity reflects the current field values.
	 */
	@Override
	public DocumentValidity checkValid() {
		document.validate();
		return document.getValidity();
	}

	@Override
	public boolean getFixed() {
		return document.booleanValue( "Fixed" );
	}

	@Override
	public void setFixed( boolean fixed ) {
		document.setValue( "Fixed", fixed );
	}
	
	/**
	 * Calls the super setters rather than the overrides, so the cached related entities are
	 * dropped without writing empty links into the freshly reloaded document.
	 */
	@Override
	public void reload() throws DatastoreException {
		document.reload();
		super.setDeadlines( null );
		super.setEmployee( null );
		super.setIncomingTimings( null );
		super.setOutgoingTimings( null );
		super.setProject( null );
	}


	/**
	 * A missing Time field reads as 0 instead of failing.
	 */
	@Override
	public double getTime() {
		if( document.hasValue( "Time" ) ) {
			return document.doubleValue( "Time" );
		} else {
			return 0;
		}
	}

	@Override
	public void setTime( double time ) {
		document.setValue( "Time", time );
	}
	
	@Override
	public LocalizedString getStateValue() {
		return document.getStateValue();

	}

	@Override
	public Color getStateColor() {
		return document.getStateColor();
	}
	
	@Override
	public boolean recalculateFigures( FigureAgeDefinition age,
			boolean onlyVisible, boolean recalculateOutdated ) {
		return document.recalculateFigures( age, onlyVisible,
				recalculateOutdated );
	}

	
	@Override
	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

}
