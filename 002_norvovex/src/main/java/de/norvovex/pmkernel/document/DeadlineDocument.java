/*
 * Wraps one Deadline document of the Cyteto platform as a Deadline entity. Every getter reads a
 * field of that document and every setter writes one, so the document is the only state and
 * nothing is cached. Links to other documents are turned into entities by DocumentEntityFactory,
 * and a null entity or date is stored as an empty value of the field's type. Setters change only
 * the document in memory: save writes it, reload discards unsaved changes, and remove deletes it,
 * turning an access failure into an ApplicationException.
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

import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.model.DeadlineModel;

import java.awt.Color;
import java.util.Date;

/**
 * Deadline entity of a "Deadline" document (key field "Deadline").
 */
public class DeadlineDocument extends DeadlineModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped document is the only serialized field; application and datastore are transient
	 * and are taken from it in the constructor.
	 */
	private Document document;
	private transient Application application;
	private transient Datastore datastore;


	public DeadlineDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "Deadline" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Deadline", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Deadline of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// Looked up in the datastore of this instance's own document, so find searches where this
		// deadline lives.
		DocumentLink link = new DocumentLink( datastore.getName(), "Deadline", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// Returns a new wrapper; this instance keeps its own document.
			return new DeadlineDocument( application.getDocument( link ) );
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
			// The access failure is logged, then wrapped so callers only see the two declared
			// exception types.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// Validation runs first so the returned validity reflects the fields as they are now.
		document.validate();
		return document.getValidity();
	}

	/**
	 * A deadline has no state here: both the state text and its colour are null.
	 */
	public LocalizedString getStateValue() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getDeadline() {
		// Reads the key field, the same one getId reads; setDeadline and setId write the same
		// value.
		return document.stringValue( "Deadline" );
	}

	@Override
	public void setDeadline( String value ) {
		document.setValue( "Deadline", value );
	}

	@Override
	public Milestone getMilestone() {
		return (Milestone) DocumentEntityFactory.load( document, "Milestone" );
	}

	@Override
	public void setMilestone( Milestone value ) {
		// A null milestone is stored as an empty document-link value rather than a Java null.
		document.setValue( "Milestone", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public Date getReportDate() {
		DateTime date = document.dateValue( "ReportDate" );
		// An empty date field gives null, not a Date.
		return date == null ? null : date.getTime();
	}

	@Override
	public void setReportDate( Date value ) {
		document.setValue( "ReportDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getMilestoneDate() {
		DateTime date = document.dateValue( "MilestoneDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setMilestoneDate( Date value ) {
		document.setValue( "MilestoneDate", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Employee getEmployee() {
		return (Employee) DocumentEntityFactory.load( document, "Employee" );
	}

	@Override
	public void setEmployee( Employee value ) {
		document.setValue( "Employee", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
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
