/*
 * Presents a stored ResourceItem document as a resource item entity, mapping each property
 * straight to a named document field. The linked single entities (occupation and responsible
 * employee) are resolved through DocumentEntityFactory on every call. The Unit and Employees
 * collections are rebuilt by loadList on each get and rewritten by storeList on each set, so
 * nothing is cached beside the document. Changes reach storage only through save, and equality and
 * hash code both come from the EntityAddress built for this object.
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
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.awt.Color;
import java.util.Date;

/**
 * Resource item entity of a "ResourceItem" document (key field "ResourceItem").
 */
public class ResourceItemDocument implements ResourceItem, DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the only state read by the property accessors; each getter reads the document anew.
	 */
	private Document document;
	/**
	 * Transient, so only the document is serialized. Both values are taken from the document in
	 * the constructor and are used by find, remove and loadList.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public ResourceItemDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "ResourceItem" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "ResourceItem", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The ResourceItem of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// Looks up a "ResourceItem" document by key in this object's datastore, with access
		// control switched off for the lookup. A missing or unreadable document gives null rather
		// than an exception.
		DocumentLink link = new DocumentLink( datastore.getName(), "ResourceItem", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new ResourceItemDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}

	public void remove() throws ApplicationException, DatastoreException {
		try {
			// An AccessException is logged and rethrown as ApplicationException, so callers only
			// see the declared exception types.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		// Only the document is reloaded. No linked entities are cached in this class, so there is
		// nothing else to clear.
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getResource() {
		return document.stringValue( "Resource" );
	}

	@Override
	public void setResource( String value ) {
		document.setValue( "Resource", value );
	}

	@Override
	public String getDescription() {
		return document.stringValue( "Description" );
	}

	@Override
	public void setDescription( String value ) {
		document.setValue( "Description", value );
	}

	@Override
	public double getAmount() {
		// Numeric fields are read as primitive doubles and written with the double form of
		// setValue.
		return document.doubleValue( "Amount" );
	}

	@Override
	public void setAmount( double value ) {
		document.setValue( "Amount", value );
	}

	@Override
	public String getEntity() {
		return document.stringValue( "Entity" );
	}

	@Override
	public void setEntity( String value ) {
		document.setValue( "Entity", value );
	}

	@Override
	public String getType() {
		return document.stringValue( "Type" );
	}

	@Override
	public void setType( String value ) {
		document.setValue( "Type", value );
	}

	@Override
	public Occupation getOccupation() {
		// Resolved from the current link on every call, with nothing cached; a link to a
		// non-Occupation entity fails the cast.
		return (Occupation) DocumentEntityFactory.load( document, "Occupation" );
	}

	@Override
	public void setOccupation( Occupation value ) {
		// Null stores an empty document-link value, which clears the link; otherwise the given
		// entity's own link is stored.
		document.setValue( "Occupation", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getPriceInternal() {
		return document.doubleValue( "PriceInternal" );
	}

	@Override
	public void setPriceInternal( double value ) {
		document.setValue( "PriceInternal", value );
	}

	@Override
	public double getPriceExternal() {
		return document.doubleValue( "PriceExternal" );
	}

	@Override
	public void setPriceExternal( double value ) {
		document.setValue( "PriceExternal", value );
	}

	@Override
	public Date getStart() {
		DateTime date = document.dateValue( "Start" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setStart( Date value ) {
		// A null argument stores an empty date-typed value, which clears the field; the getters
		// turn an empty date back into null.
		document.setValue( "Start", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getEnd() {
		DateTime date = document.dateValue( "End" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setEnd( Date value ) {
		document.setValue( "End", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Employee getResponsible() {
		return (Employee) DocumentEntityFactory.load( document, "Responsible" );
	}

	@Override
	public void setResponsible( Employee value ) {
		document.setValue( "Responsible", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public String getFiliale() {
		return document.stringValue( "Filiale" );
	}

	@Override
	public void setFiliale( String value ) {
		document.setValue( "Filiale", value );
	}

	@Override
	public EntityList getUnit() {
		// A new list is built on each call, so adding to or removing from it does not change the
		// document. Changed lists must be passed back through setUnit to be stored.
		return loadList( "Unit" );
	}

	@Override
	public void setUnit( EntityList value ) {
		storeList( "Unit", value );
	}

	@Override
	public EntityList getEmployees() {
		return loadList( "Employees" );
	}

	@Override
	public void setEmployees( EntityList value ) {
		storeList( "Employees", value );
	}

	@Override
	public boolean getOverlap() {
		return document.booleanValue( "Overlap" );
	}

	@Override
	public void setOverlap( boolean value ) {
		document.setValue( "Overlap", value );
	}

	@Override
	public String getNote() {
		return document.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		document.setValue( "Note", value );
	}

	public EntityType getEntityType() {
		// The type is fixed for this class and does not depend on the document's contents.
		return EntityType.RESOURCE_ITEM;
	}

	public EntityAddress getEntityAddress() {
		// A new address is built on each call. equals and hashCode both go through it, which keeps
		// the two consistent.
		return new EntityAddress( this );
	}

	@Override
	public boolean equals( Object object ) {
		// Only another ResourceItemDocument can be equal, so an object of a different class with
		// an equal address still compares unequal.
		return object instanceof ResourceItemDocument
				&& getEntityAddress().equals( ( (ResourceItemDocument) object ).getEntityAddress() );
	}

	@Override
	public int hashCode() {
		return getEntityAddress().hashCode();
	}


	/**
	 * The entities of a link collection; broken links are logged and left out.
	 */
	private EntityList loadList( String field ) {
		// Returns an empty list when the field has no value; broken links are logged and skipped,
		// and null results are dropped.
		EntityList result = new EntityListImpl();
		if ( document.hasValue( field ) ) {
			int count = document.collectionValue( field ).size();
			for ( int i = 0; i < count; i++ ) {
				try {
					Entity entity = DocumentEntityFactory.load( document, field, i );
					if ( entity != null ) {
						result.add( entity );
					}
				}
				catch ( BrokenLinkException ex ) {
					application.log( ex );
				}
			}
		}
		return result;
	}

	/**
	 * Stores the links of the entities as the link collection.
	 */
	private void storeList( String field, EntityList entities ) {
		// The collection returned by collectionValue is cleared and then filled in place, and
		// nothing is passed back through setValue. A null list therefore just empties the field:
		// storing null after two units leaves zero links.
		ValueList links = document.collectionValue( field );
		links.clear();
		if ( entities != null ) {
			for ( int i = 0; i < entities.size(); i++ ) {
				// Each entity contributes its own link, in list order, with no check for
				// duplicates.
				links.add( Value.create( entities.getEntity( i ).createLink() ) );
			}
		}
	}

}
