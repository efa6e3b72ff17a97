/*
 * Presents a stored cost document as a Cost entity that can form a tree. Each cost can link to one
 * parent cost and hold a collection of links to subcosts. Plain fields map one-to-one onto
 * document fields. The key field Cost is reachable both through getId and setId and through
 * getCost and setCost. The link collection is read by loadList, which resolves each link through
 * the entity factory and skips broken ones. It is written by storeList, which replaces the
 * collection with links to the given entities. Persistence, lookup by key and validation pass
 * through to the wrapped document and the application cached from it.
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

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.model.CostModel;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.awt.Color;

/**
 * Cost entity of a "Cost" document (key field "Cost").
 */
public class CostDocument extends CostModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	private Document document;
	/**
	 * Taken from the document in the constructor and transient, so it is not serialized; find,
	 * remove and loadList's logging use it.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public CostDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "Cost" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Cost", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Cost of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link targets the Cost type in this instance's datastore.
		DocumentLink link = new DocumentLink( datastore.getName(), "Cost", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new CostDocument( application.getDocument( link ) );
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
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			// Logged, then wrapped so callers only handle the declared ApplicationException.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// The validity is read only after validate has run on the current state of the document.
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
	public String getCost() {
		// This reads the same key field as getId, so setCost below changes the cost's key just as
		// setId does.
		return document.stringValue( "Cost" );
	}

	@Override
	public void setCost( String value ) {
		document.setValue( "Cost", value );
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
	public Cost getParentCost() {
		// The link is resolved through the entity factory on every call; nothing is cached in this
		// wrapper.
		return (Cost) DocumentEntityFactory.load( document, "ParentCost" );
	}

	@Override
	public void setParentCost( Cost value ) {
		// Null clears the link with an empty document-link value; otherwise the parent's own
		// createLink supplies the stored link.
		document.setValue( "ParentCost", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public EntityList getSubcosts() {
		// The subcost collection is rebuilt from the document each time, so changing the returned
		// list does not change the stored links until setSubcosts is called.
		return loadList( "Subcosts" );
	}

	@Override
	public void setSubcosts( EntityList value ) {
		storeList( "Subcosts", value );
	}

	@Override
	public String getDatevCostAccount() {
		return document.stringValue( "DatevCostAccount" );
	}

	@Override
	public void setDatevCostAccount( String value ) {
		document.setValue( "DatevCostAccount", value );
	}

	@Override
	public String getNote() {
		return document.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		document.setValue( "Note", value );
	}


	/**
	 * The entities of a link collection; broken links are logged and left out.
	 */
	private EntityList loadList( String field ) {
		EntityList result = new EntityListImpl();
		// If the document lacks the field, the result is an empty list and the collection is not
		// read.
		if ( document.hasValue( field ) ) {
			// The size is read once before the loop; each element is then resolved by its index.
			int count = document.collectionValue( field ).size();
			for ( int i = 0; i < count; i++ ) {
				try {
					Entity entity = DocumentEntityFactory.load( document, field, i );
					// An element the factory resolves to null is dropped without logging.
					if ( entity != null ) {
						result.add( entity );
					}
				}
				catch ( BrokenLinkException ex ) {
					// A broken link is logged and skipped so the others still load. With three
					// links and the second broken, the result holds the first and third in their
					// stored order.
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
		// The existing collection is emptied in place first, so passing null or an empty list
		// leaves the field with no links.
		ValueList links = document.collectionValue( field );
		links.clear();
		if ( entities != null ) {
			for ( int i = 0; i < entities.size(); i++ ) {
				// Links are appended in list order, and duplicates are not filtered out.
				links.add( Value.create( entities.getEntity( i ).createLink() ) );
			}
		}
	}

}
