/*
 * Implements Call on top of the named data held by AbstractEntityImpl. Every getter, setter, null
 * test and null setter forwards to the inherited data object using the matching key from
 * CallFields, so this class caches nothing. The constructors differ only in where that data comes
 * from, and each passes the entity type CALL and FIELD_ID as the id key. Reference properties come
 * back as entities cast to Customer, Contact or Employee, and Issues comes back as a raw
 * Collection.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;
import java.util.Date;

public
class CallImpl
extends AbstractEntityImpl
implements Call {


	/**
	 * Uses the given data as is, for callers that already hold a NamedDataSupport.
	 */
	public CallImpl(
		EntityRealm realm,
		NamedDataSupport data
	) {
		super(
			realm,
			PMKernelEntityRealmType.CALL,
			data,
			CallFields.FIELD_ID
		);
	}


	/**
	 * Wraps a stored Document. The realm is cast to AbstractEntityRealm for the wrapper, so any
	 * other EntityRealm implementation causes a ClassCastException here.
	 */
	public CallImpl(
		EntityRealm realm,
		Document document
	) {
		super(
			realm,
			PMKernelEntityRealmType.CALL,
			new DocumentNamedDataSupport(
				(AbstractEntityRealm)realm,
				document
			),
			CallFields.FIELD_ID
		);
	}


	/**
	 * Starts from a freshly constructed SimpleNamedDataSupport rather than from a Document or
	 * another entity.
	 */
	public CallImpl( EntityRealm realm ) {
		super(
			realm,
			PMKernelEntityRealmType.CALL,
			new SimpleNamedDataSupport(),
			CallFields.FIELD_ID
		);
	}


	/**
	 * Passes along whatever entity.getData() returns, so this Call reads that entity's data under
	 * the CallFields keys. The entity must not be null.
	 */
	public CallImpl(
		EntityRealm realm,
		AbstractEntityImpl entity
	) {
		super(
			realm,
			PMKernelEntityRealmType.CALL,
			entity.getData(),
			CallFields.FIELD_ID
		);
	}


	/**
	 * Reads the same key the constructors give the base class as the id field, so getId and the
	 * base class agree on which value identifies the Call.
	 */
	@Override
	public String getId() {
		return data.stringValue( CallFields.FIELD_ID );
	}


	@Override
	public void setId( String value ) {
		data.setValue( CallFields.FIELD_ID, value );
	}


	@Override
	public boolean getNull_Id() {
		return data.getNull( CallFields.FIELD_ID );
	}


	@Override
	public void setNull_Id() {
		data.setNull( CallFields.FIELD_ID );
	}


	@Override
	public String getCallType() {
		return data.stringValue( CallFields.FIELD_CALL_TYPE );
	}


	@Override
	public void setCallType( String value ) {
		data.setValue( CallFields.FIELD_CALL_TYPE, value );
	}


	@Override
	public boolean getNull_CallType() {
		return data.getNull( CallFields.FIELD_CALL_TYPE );
	}


	@Override
	public void setNull_CallType() {
		data.setNull( CallFields.FIELD_CALL_TYPE );
	}


	@Override
	public String getCallMedia() {
		return data.stringValue( CallFields.FIELD_CALL_MEDIA );
	}


	@Override
	public void setCallMedia( String value ) {
		data.setValue( CallFields.FIELD_CALL_MEDIA, value );
	}


	@Override
	public boolean getNull_CallMedia() {
		return data.getNull( CallFields.FIELD_CALL_MEDIA );
	}


	@Override
	public void setNull_CallMedia() {
		data.setNull( CallFields.FIELD_CALL_MEDIA );
	}


	@Override
	public String getState() {
		return data.stringValue( CallFields.FIELD_STATE );
	}


	@Override
	public void setState( String value ) {
		data.setValue( CallFields.FIELD_STATE, value );
	}


	@Override
	public boolean getNull_State() {
		return data.getNull( CallFields.FIELD_STATE );
	}


	@Override
	public void setNull_State() {
		data.setNull( CallFields.FIELD_STATE );
	}


	/**
	 * Read back with dateTimeValue, while setDate hands the Date to setValue unchanged.
	 */
	@Override
	public Date getDate() {
		return data.dateTimeValue( CallFields.FIELD_DATE );
	}


	@Override
	public void setDate( Date value ) {
		data.setValue( CallFields.FIELD_DATE, value );
	}


	@Override
	public boolean getNull_Date() {
		return data.getNull( CallFields.FIELD_DATE );
	}


	@Override
	public void setNull_Date() {
		data.setNull( CallFields.FIELD_DATE );
	}


	/**
	 * The stored value is cast to Customer, so a different entity type under this key throws
	 * ClassCastException. The DataNotFoundException declared by entityValue passes through to the
	 * caller. getContact and getHandledBy follow the same pattern with their own keys and types.
	 */
	@Override
	public Customer getCustomer() throws DataNotFoundException {
		return (Customer)data.entityValue( CallFields.FIELD_CUSTOMER );
	}


	@Override
	public void setCustomer( Customer value ) {
		data.setValue( CallFields.FIELD_CUSTOMER, value );
	}


	@Override
	public boolean getNull_Customer() {
		return data.getNull( CallFields.FIELD_CUSTOMER );
	}


	@Override
	public void setNull_Customer() {
		data.setNull( CallFields.FIELD_CUSTOMER );
	}


	@Override
	public Contact getContact() throws DataNotFoundException {
		return (Contact)data.entityValue( CallFields.FIELD_CONTACT );
	}


	@Override
	public void setContact( Contact value ) {
		data.setValue( CallFields.FIELD_CONTACT, value );
	}


	@Override
	public boolean getNull_Contact() {
		return data.getNull( CallFields.FIELD_CONTACT );
	}


	@Override
	public void setNull_Contact() {
		data.setNull( CallFields.FIELD_CONTACT );
	}


	@Override
	public Employee getHandledBy() throws DataNotFoundException {
		return (Employee)data.entityValue( CallFields.FIELD_HANDLED_BY );
	}


	@Override
	public void setHandledBy( Employee value ) {
		data.setValue( CallFields.FIELD_HANDLED_BY, value );
	}


	@Override
	public boolean getNull_HandledBy() {
		return data.getNull( CallFields.FIELD_HANDLED_BY );
	}


	@Override
	public void setNull_HandledBy() {
		data.setNull( CallFields.FIELD_HANDLED_BY );
	}


	@Override
	public String getNote() {
		return data.stringValue( CallFields.FIELD_NOTE );
	}


	@Override
	public void setNote( String value ) {
		data.setValue( CallFields.FIELD_NOTE, value );
	}


	@Override
	public boolean getNull_Note() {
		return data.getNull( CallFields.FIELD_NOTE );
	}


	@Override
	public void setNull_Note() {
		data.setNull( CallFields.FIELD_NOTE );
	}


	/**
	 * Returns the untyped Collection from collectionValue; setIssues stores whatever Collection it
	 * is given under the same key.
	 */
	@Override
	public Collection getIssues() {
		return data.collectionValue( CallFields.FIELD_ISSUES );
	}


	@Override
	public void setIssues( Collection value ) {
		data.setValue( CallFields.FIELD_ISSUES, value );
	}


	@Override
	public boolean getNull_Issues() {
		return data.getNull( CallFields.FIELD_ISSUES );
	}


	@Override
	public void setNull_Issues() {
		data.setNull( CallFields.FIELD_ISSUES );
	}


}
