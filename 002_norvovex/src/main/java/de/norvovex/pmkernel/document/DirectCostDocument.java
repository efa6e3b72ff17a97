/*
 * Wraps one DirectCost document as a direct cost entity: every accessor reads or writes a field of
 * that document, so the document is the only state. Linked entities such as employee, project,
 * job, currency, cost and value-added tax are built by DocumentEntityFactory from their link
 * fields. A null entity or date is stored as an empty value of the field's type. Amount, Rate and
 * AmountTotal are stored as given; nothing in this code derives one from another. Changes stay in
 * memory until save, reload discards them, and remove deletes the document, turning an access
 * failure into an ApplicationException.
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
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.DirectCost;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;
import de.norvovex.pmkernel.model.DirectCostModel;

import java.awt.Color;
import java.util.Date;

/**
 * Direct cost entity of a "DirectCost" document (key field "DirectCost").
 */
public class DirectCostDocument extends DirectCostModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped document is the only serialized field; application and datastore are transient
	 * and come from it.
	 */
	private Document document;
	private transient Application application;
	private transient Datastore datastore;


	public DirectCostDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "DirectCost" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "DirectCost", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The DirectCost of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// Searched in the datastore of this cost's own document, by the single key value.
		DocumentLink link = new DocumentLink( datastore.getName(), "DirectCost", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// A new wrapper is returned; this instance is left on its own document.
			return new DirectCostDocument( application.getDocument( link ) );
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
			// Logged first, then wrapped so callers only deal with the declared exception types.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// Validation runs before the validity is read so it covers the fields as they are now.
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
	public String getDirectCost() {
		// Reads the key field, the same one getId reads; setDirectCost and setId write it alike.
		return document.stringValue( "DirectCost" );
	}

	@Override
	public void setDirectCost( String value ) {
		document.setValue( "DirectCost", value );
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
	public Employee getEmployee() {
		return (Employee) DocumentEntityFactory.load( document, "Employee" );
	}

	@Override
	public void setEmployee( Employee value ) {
		// A null employee becomes an empty document-link value; the same pattern holds for
		// project, job, currency, cost and tax.
		document.setValue( "Employee", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public Project getProject() {
		return (Project) DocumentEntityFactory.load( document, "Project" );
	}

	@Override
	public void setProject( Project value ) {
		document.setValue( "Project", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public Job getJob() {
		// The factory builds the entity from the link in the field; the cast expects that link to
		// point to a job.
		return (Job) DocumentEntityFactory.load( document, "Job" );
	}

	@Override
	public void setJob( Job value ) {
		document.setValue( "Job", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public Date getDate() {
		DateTime date = document.dateValue( "Date" );
		// An empty date field gives null rather than a Date.
		return date == null ? null : date.getTime();
	}

	@Override
	public void setDate( Date value ) {
		document.setValue( "Date", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Currency getCurrency() {
		return (Currency) DocumentEntityFactory.load( document, "Currency" );
	}

	@Override
	public void setCurrency( Currency value ) {
		document.setValue( "Currency", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getRate() {
		// Rate is read and written on its own; nothing here ties it to the chosen currency.
		return document.doubleValue( "Rate" );
	}

	@Override
	public void setRate( double value ) {
		document.setValue( "Rate", value );
	}

	@Override
	public Cost getCost() {
		return (Cost) DocumentEntityFactory.load( document, "Cost" );
	}

	@Override
	public void setCost( Cost value ) {
		document.setValue( "Cost", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getAmount() {
		return document.doubleValue( "Amount" );
	}

	@Override
	public void setAmount( double value ) {
		// Setting the amount leaves AmountTotal as it is; both are written independently.
		document.setValue( "Amount", value );
	}

	@Override
	public ValueAddedTax getValueAddedTax() {
		return (ValueAddedTax) DocumentEntityFactory.load( document, "ValueAddedTax" );
	}

	@Override
	public void setValueAddedTax( ValueAddedTax value ) {
		document.setValue( "ValueAddedTax", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getAmountTotal() {
		return document.doubleValue( "AmountTotal" );
	}

	@Override
	public void setAmountTotal( double value ) {
		document.setValue( "AmountTotal", value );
	}

	@Override
	public String getNote() {
		return document.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		document.setValue( "Note", value );
	}

	@Override
	public boolean getCashUp() {
		return document.booleanValue( "CashUp" );
	}

	@Override
	public void setCashUp( boolean value ) {
		document.setValue( "CashUp", value );
	}

}
