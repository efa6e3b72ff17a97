/*
 * Presents a stored customer document as a Customer entity. Plain fields map one-to-one onto
 * document fields. Single references to an employee, a currency and a value-added tax are stored
 * as document links and resolved through the entity factory. Link collections such as employees,
 * bank, addresses, contacts and marketing actions are read by loadList and replaced wholesale by
 * storeList. findProjects goes the other way: it queries the Project documents whose Customer
 * field links to this customer and can add each project's subprojects recursively, with no entity
 * added twice. Persistence, lookup by key and validation pass through to the wrapped document and
 * the application and datastore cached from it.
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
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;
import de.norvovex.pmkernel.model.CustomerModel;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.awt.Color;

/**
 * Customer entity of a "Customer" document (key field "ContactNumber").
 */
public class CustomerDocument extends CustomerModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * All customer data lives in this document; every accessor reads or writes it directly and
	 * nothing is cached.
	 */
	private Document document;
	/**
	 * Both are taken from the document in the constructor and are transient, so they are not
	 * serialized; find, remove, findProjects and loadList depend on them.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public CustomerDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		// The key field is ContactNumber, not a field named after the type, so getId and
		// getContactNumber read the same field.
		return document.stringValue( "ContactNumber" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "ContactNumber", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Customer of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The document type is Customer and the key is the contact number. The link targets this
		// instance's datastore, so only customers stored there are found.
		DocumentLink link = new DocumentLink( datastore.getName(), "Customer", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// A new wrapper is returned; this instance and its document stay unchanged.
			return new CustomerDocument( application.getDocument( link ) );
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
		// The validity is read only after validate has run on the document as it is now.
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		// Customers report no state; both state accessors always return null.
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getContactNumber() {
		return document.stringValue( "ContactNumber" );
	}

	@Override
	public void setContactNumber( String value ) {
		// Writing here changes the customer's key, exactly as setId does.
		document.setValue( "ContactNumber", value );
	}

	@Override
	public String getCustomer1() {
		return document.stringValue( "Customer1" );
	}

	@Override
	public void setCustomer1( String value ) {
		document.setValue( "Customer1", value );
	}

	@Override
	public String getCustomer2() {
		return document.stringValue( "Customer2" );
	}

	@Override
	public void setCustomer2( String value ) {
		document.setValue( "Customer2", value );
	}

	@Override
	public String getCustomer3() {
		return document.stringValue( "Customer3" );
	}

	@Override
	public void setCustomer3( String value ) {
		document.setValue( "Customer3", value );
	}

	@Override
	public String getCategory() {
		return document.stringValue( "Category" );
	}

	@Override
	public void setCategory( String value ) {
		document.setValue( "Category", value );
	}

	@Override
	public String getReference() {
		return document.stringValue( "Reference" );
	}

	@Override
	public void setReference( String value ) {
		document.setValue( "Reference", value );
	}

	@Override
	public String getContactType() {
		return document.stringValue( "ContactType" );
	}

	@Override
	public void setContactType( String value ) {
		document.setValue( "ContactType", value );
	}

	@Override
	public String getBranch() {
		return document.stringValue( "Branch" );
	}

	@Override
	public void setBranch( String value ) {
		document.setValue( "Branch", value );
	}

	@Override
	public String getAddress() {
		return document.stringValue( "Address" );
	}

	@Override
	public void setAddress( String value ) {
		document.setValue( "Address", value );
	}

	@Override
	public String getPostalCode() {
		return document.stringValue( "PostalCode" );
	}

	@Override
	public void setPostalCode( String value ) {
		document.setValue( "PostalCode", value );
	}

	@Override
	public String getCity() {
		return document.stringValue( "City" );
	}

	@Override
	public void setCity( String value ) {
		document.setValue( "City", value );
	}

	@Override
	public String getCountry() {
		return document.stringValue( "Country" );
	}

	@Override
	public void setCountry( String value ) {
		document.setValue( "Country", value );
	}

	@Override
	public String getLanguage() {
		return document.stringValue( "Language" );
	}

	@Override
	public void setLanguage( String value ) {
		document.setValue( "Language", value );
	}

	@Override
	public String getPhoneNumber() {
		return document.stringValue( "PhoneNumber" );
	}

	@Override
	public void setPhoneNumber( String value ) {
		document.setValue( "PhoneNumber", value );
	}

	@Override
	public String getFaxNumber() {
		return document.stringValue( "FaxNumber" );
	}

	@Override
	public void setFaxNumber( String value ) {
		document.setValue( "FaxNumber", value );
	}

	@Override
	public String getEmail() {
		return document.stringValue( "Email" );
	}

	@Override
	public void setEmail( String value ) {
		document.setValue( "Email", value );
	}

	@Override
	public String getWWW() {
		return document.stringValue( "WWW" );
	}

	@Override
	public void setWWW( String value ) {
		document.setValue( "WWW", value );
	}

	@Override
	public Employee getEmployee() {
		// The link is resolved through the entity factory on every call; nothing is kept in this
		// wrapper.
		return (Employee) DocumentEntityFactory.load( document, "Employee" );
	}

	@Override
	public void setEmployee( Employee value ) {
		// Null clears the link with an empty document-link value; otherwise the employee's own
		// createLink supplies the stored link. The currency and value-added tax setters below
		// follow the same rule.
		document.setValue( "Employee", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public EntityList getEmployees() {
		// The list is rebuilt from the stored links on every call, so editing the returned list
		// has no effect on the document until setEmployees is called with it. The other
		// link-collection getters behave the same way.
		return loadList( "Employees" );
	}

	@Override
	public void setEmployees( EntityList value ) {
		// This replaces the whole collection; to add one employee, pass the full current list plus
		// the new one.
		storeList( "Employees", value );
	}

	@Override
	public int getPaymentPeriod() {
		return document.intValue( "PaymentPeriod" );
	}

	@Override
	public void setPaymentPeriod( int value ) {
		// Stored as a whole number; the class neither limits nor checks its range.
		document.setValue( "PaymentPeriod", value );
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
	public ValueAddedTax getValueAddedTax() {
		return (ValueAddedTax) DocumentEntityFactory.load( document, "ValueAddedTax" );
	}

	@Override
	public void setValueAddedTax( ValueAddedTax value ) {
		document.setValue( "ValueAddedTax", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getHourlyPrice() {
		return document.doubleValue( "HourlyPrice" );
	}

	@Override
	public void setHourlyPrice( double value ) {
		document.setValue( "HourlyPrice", value );
	}

	@Override
	public EntityList getBank() {
		return loadList( "Bank" );
	}

	@Override
	public void setBank( EntityList value ) {
		storeList( "Bank", value );
	}

	@Override
	public String getSpecial() {
		return document.stringValue( "Special" );
	}

	@Override
	public void setSpecial( String value ) {
		document.setValue( "Special", value );
	}

	@Override
	public String getProduct() {
		return document.stringValue( "Product" );
	}

	@Override
	public void setProduct( String value ) {
		document.setValue( "Product", value );
	}

	@Override
	public String getOwnSupplierNumber() {
		return document.stringValue( "OwnSupplierNumber" );
	}

	@Override
	public void setOwnSupplierNumber( String value ) {
		document.setValue( "OwnSupplierNumber", value );
	}

	@Override
	public String getCustomerNumber() {
		return document.stringValue( "CustomerNumber" );
	}

	@Override
	public void setCustomerNumber( String value ) {
		document.setValue( "CustomerNumber", value );
	}

	@Override
	public boolean getBlocked() {
		// The flag is read as a primitive boolean, so the result cannot be null.
		return document.booleanValue( "Blocked" );
	}

	@Override
	public void setBlocked( boolean value ) {
		document.setValue( "Blocked", value );
	}

	@Override
	public String getReasonForBlocking() {
		return document.stringValue( "ReasonForBlocking" );
	}

	@Override
	public void setReasonForBlocking( String value ) {
		document.setValue( "ReasonForBlocking", value );
	}

	@Override
	public boolean getIsPrivate() {
		return document.booleanValue( "IsPrivate" );
	}

	@Override
	public void setIsPrivate( boolean value ) {
		document.setValue( "IsPrivate", value );
	}

	@Override
	public EntityList getAddresses() {
		return loadList( "Addresses" );
	}

	@Override
	public void setAddresses( EntityList value ) {
		storeList( "Addresses", value );
	}

	@Override
	public EntityList getContacts() {
		return loadList( "Contacts" );
	}

	@Override
	public void setContacts( EntityList value ) {
		storeList( "Contacts", value );
	}

	@Override
	public EntityList getMarketingActions() {
		return loadList( "MarketingActions" );
	}

	@Override
	public void setMarketingActions( EntityList value ) {
		storeList( "MarketingActions", value );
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
	 * The projects of this customer (field "Customer" of the project); with subprojects also
	 * their subprojects, all levels down.
	 */
	public EntityList<Project> findProjects( boolean subprojects ) {
		Query query = Query.create( false, "Project" );
		// Projects are matched by their Customer field holding a link equal to this document's own
		// link.
		query.add( Query.exp( "Customer", "=", Value.create( document.createDocumentLink() ) ) );
		CollectionDocument documents = application.perform( query, datastore );
		// The result list is built with this customer passed to its constructor.
		EntityList<Project> result = new EntityListImpl<Project>( this );
		for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
			Project project = new ProjectDocument( documents.getDocument( i ) );
			// The contains check skips a project already added earlier as another project's
			// subproject.
			if ( result.contains( project ) ) {
				continue;
			}
			result.add( project );
			if ( subprojects ) {
				// Recursion runs only when subprojects is requested; otherwise only projects that
				// link this customer directly are returned.
				addSubprojects( project, result );
			}
		}
		// The order is depth-first: each directly linked project comes first, followed by its
		// subtree. For example, if the query returns P1 and P2 and P2 is a subproject of P1, the
		// result is P1 then P2, and the query's own P2 is then skipped as already present.
		return result;
	}

	/**
	 * This walks the subprojects of one project depth-first and appends each one not yet in the
	 * result.
	 */
	private void addSubprojects( Project project, EntityList<Project> result ) {
		for ( Project subproject : project.getSubprojects() ) {
			// A subproject already in the result is neither added again nor descended into, so a
			// project reached along two paths is expanded only once.
			if ( !result.contains( subproject ) ) {
				result.add( subproject );
				addSubprojects( subproject, result );
			}
		}
	}


	/**
	 * The entities of a link collection; broken links are logged and left out.
	 */
	private EntityList loadList( String field ) {
		EntityList result = new EntityListImpl();
		// If the document lacks the field, the result is an empty list and the collection is not
		// read.
		if ( document.hasValue( field ) ) {
			// The size is read once, and each element is then resolved through the factory by its
			// index.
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
					// A broken link is logged and skipped so the rest still load. With four
					// addresses and one broken, three come back in their stored order.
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
		ValueList links = document.collectionValue( field );
		// The existing collection is emptied in place first, so null or an empty list leaves the
		// field with no links.
		links.clear();
		if ( entities != null ) {
			for ( int i = 0; i < entities.size(); i++ ) {
				// Links are appended in the list's order, and duplicate entities give duplicate
				// links.
				links.add( Value.create( entities.getEntity( i ).createLink() ) );
			}
		}
	}

}
