/*
 * Presents a stored budget document as a Budget entity. Every getter and setter reads or writes
 * one named field of the wrapped document, and save, remove and reload pass that document to its
 * own save, delete and reload calls. Date fields convert between the framework's DateTime and
 * java.util.Date, and a null date becomes an empty date value. find uses the application and
 * datastore cached at construction to look up another budget by key. applyProjectDates links
 * budgets to projects by copying the linked project's planned period into the budget.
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

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.model.BudgetModel;

import java.awt.Color;
import java.util.Date;

/**
 * Budget entity of a "Budget" document (key field "Budget"; period in "DateBegin" and "DateEnd").
 */
public class BudgetDocument extends BudgetModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped document holds every field value; each accessor reads or writes it directly, so
	 * this class keeps no copies of its own.
	 */
	private Document document;
	/**
	 * Both are taken from the document in the constructor. They are transient, so neither is
	 * written when the entity is serialized; find and remove rely on them.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public BudgetDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "Budget" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Budget", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Budget of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link is built from this instance's datastore name, the Budget document type and the
		// key, so the lookup searches the same datastore this budget came from.
		DocumentLink link = new DocumentLink( datastore.getName(), "Budget", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// A new wrapper around the found document is returned; this instance and its own
			// document are left unchanged.
			return new BudgetDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	/**
	 * Links the budget to its project; null clears the link.
	 */
	public void setProject( Project project ) {
		if( project == null ) {
			// Clearing writes an empty value of document-link type rather than null, so the field
			// keeps its type.
			document.setValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ) );
		} else {
			// The project must be a ProjectDocument; any other Project implementation fails this
			// cast with a ClassCastException.
			document.setValue( "Project", ( (ProjectDocument) project ).getDocument().createDocumentLink() );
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
			// The access failure is logged and then wrapped, so callers only handle the declared
			// ApplicationException.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// The order matters: the validity is read only after validate has run on the document in
		// its current state.
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		// The two state accessors always return null for budgets.
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public Date getBegin() {
		DateTime date = document.dateValue( "DateBegin" );
		// An empty field comes back as a null DateTime and is passed on as null instead of being
		// converted.
		return date == null ? null : date.getTime();
	}

	@Override
	public void setBegin( Date value ) {
		// A null date is stored as an empty value of date type, so the field is cleared but keeps
		// its type.
		document.setValue( "DateBegin", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getEnd() {
		DateTime date = document.dateValue( "DateEnd" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setEnd( Date value ) {
		document.setValue( "DateEnd", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	/**
	 * Sets the budget period to the planned period of its project ("Project"); without a project
	 * nothing changes.
	 */
	public void applyProjectDates() {
		// The Project link is resolved through the entity factory; if no project is found, the
		// budget period stays as it is.
		Project project = (Project) DocumentEntityFactory.load( document, "Project" );
		if ( project != null ) {
			// Planned dates are copied as they are. A project without a planned begin clears
			// DateBegin through setBegin(null), and begin and end are not checked against each
			// other.
			setBegin( project.getProjectBeginDatePlanning() );
			setEnd( project.getProjectEndDatePlanning() );
		}
	}

}
