/*
 * Presents a stored currency document as a Currency entity with one data field, PrintConstant, and
 * adds a lookup by that field. find reaches a currency by its key through a document link.
 * findByPrintConstant instead runs a query on the Currency document type in the datastore cached
 * from the wrapped document and wraps the first hit. Persistence and validation pass through to
 * the wrapped document, as in the other document entities.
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
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.CurrencyModel;

import java.awt.Color;

/**
 * Currency entity of a "Currency" document (key field "Currency").
 */
public class CurrencyDocument extends CurrencyModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	private Document document;
	/**
	 * Both are taken from the document in the constructor and are transient, so they are not
	 * serialized; find, remove and findByPrintConstant need them.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public CurrencyDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "Currency" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Currency", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Currency of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link targets the Currency type in this instance's datastore, looked up by key.
		DocumentLink link = new DocumentLink( datastore.getName(), "Currency", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new CurrencyDocument( application.getDocument( link ) );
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
			// The access failure is logged, then rethrown as the declared ApplicationException.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// The validity is read only after validate has run on the current document.
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		// Currencies report no state; both state accessors always return null.
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getPrintConstant() {
		return document.stringValue( "PrintConstant" );
	}

	@Override
	public void setPrintConstant( String value ) {
		document.setValue( "PrintConstant", value );
	}

	/**
	 * The currency whose "PrintConstant" is the given one, null if there is none.
	 */
	public Currency findByPrintConstant( String printConstant ) {
		Query query = Query.create( false, "Currency" );
		// The match is plain equality on PrintConstant, compared against a value built from the
		// given string.
		query.add( Query.exp( "PrintConstant", "=", Value.create( printConstant ) ) );
		// The query runs through the cached application against the cached datastore, the same
		// datastore the wrapped document came from.
		CollectionDocument documents = application.perform( query, datastore );
		// With no match the result is null. When several currencies share the constant, only the
		// first document of the result is wrapped, so which one comes back depends on the order
		// the query returns.
		return documents.getDocumentCount() == 0 ? null : new CurrencyDocument( documents.getDocument( 0 ) );
	}

}
