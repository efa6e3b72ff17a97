/*
 * Maps a stored cost-center document onto the CostCenter entity. Each getter and setter pair reads
 * or writes one named field: text fields as strings and the validity period as dates. Setters
 * change only the wrapped document; save, remove and reload pass the document to its own save,
 * delete and reload calls, and checkValid runs the document's validation. A null validity date is
 * written as an empty date value, and an empty date field reads back as null. find uses this
 * instance's datastore to look up another cost center by key.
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.CostCenterModel;

import java.awt.Color;
import java.util.Date;

/**
 * Cost center entity of a "CostCenter" document (key field "CostCenter").
 */
public class CostCenterDocument extends CostCenterModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * All field values are read from and written to this document; the wrapper holds no copies.
	 */
	private Document document;
	/**
	 * Both are taken from the document when the wrapper is built and are transient, so they are
	 * skipped on serialization.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public CostCenterDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "CostCenter" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "CostCenter", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The CostCenter of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link targets the CostCenter type in this instance's datastore, so only cost centers
		// stored alongside this one are found.
		DocumentLink link = new DocumentLink( datastore.getName(), "CostCenter", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// A new wrapper is returned; the instance used for the lookup is not changed.
			return new CostCenterDocument( application.getDocument( link ) );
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
		// The validity is read only after validate has run on the document as it is now.
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		// Cost centers report no state; both state accessors always return null.
		return null;
	}

	public Color getStateColor() {
		return null;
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
	public String getBookingID() {
		return document.stringValue( "BookingID" );
	}

	@Override
	public void setBookingID( String value ) {
		document.setValue( "BookingID", value );
	}

	@Override
	public Date getValidBeginDate() {
		// An empty field gives a null DateTime, which is returned as null rather than converted.
		DateTime date = document.dateValue( "ValidBeginDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setValidBeginDate( Date value ) {
		// Clearing stores an empty value of date type instead of null, so the field keeps its
		// type.
		document.setValue( "ValidBeginDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getValidEndDate() {
		DateTime date = document.dateValue( "ValidEndDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setValidEndDate( Date value ) {
		// The end date follows the same null handling as the begin date; the two are not checked
		// against each other.
		document.setValue( "ValidEndDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public String getShortText() {
		return document.stringValue( "ShortText" );
	}

	@Override
	public void setShortText( String value ) {
		document.setValue( "ShortText", value );
	}

	@Override
	public String getNote() {
		return document.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		document.setValue( "Note", value );
	}

}
