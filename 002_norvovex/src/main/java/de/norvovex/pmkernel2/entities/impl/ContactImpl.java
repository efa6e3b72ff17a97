/*
 * Exposes a contact record as typed properties over the keyed data object inherited from
 * AbstractEntityImpl, with each property read and written under a fixed string key. The
 * constructors differ only in where that data comes from: a supplied NamedDataSupport, a Document
 * wrapped for the realm, a newly created SimpleNamedDataSupport, or another entity's data. All
 * four register the CONTACT realm type and the "Number" key with the base class. Every property
 * has a getter, a setter, a getNull_ test and a setNull_ clearer, so storing a value and marking
 * it null are separate calls. getId and setId go through the Number accessors, so the id and the
 * number are one stored field.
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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 * Contact entity backed by named data; the "Number" field serves as its id.
 */
public class ContactImpl
	extends
		AbstractEntityImpl
	implements
		Contact
{
	/**
	 * Uses the caller's data object directly as the backing store, without wrapping it.
	 */
	public ContactImpl(EntityRealm realm, NamedDataSupport data)
	{
		super(
			realm,
			PMKernelEntityRealmType.CONTACT,
			data,
			"Number");
	}


	/**
	 * The cast of realm to AbstractEntityRealm happens while the arguments are built, before the
	 * super constructor runs, so a realm of another class throws ClassCastException and no contact
	 * is created.
	 */
	public ContactImpl(EntityRealm realm, Document document)
	{
		super(
			realm,
			PMKernelEntityRealmType.CONTACT,
			new DocumentNamedDataSupport((AbstractEntityRealm)realm, document),
			"Number");
	}


	/**
	 * Starts from a newly created SimpleNamedDataSupport rather than stored data; give it a Number
	 * through setNumber or setId before relying on getId.
	 */
	public ContactImpl(EntityRealm realm)
	{
		super(
			realm,
			PMKernelEntityRealmType.CONTACT,
			new SimpleNamedDataSupport(),
			"Number");
	}


	/**
	 * Takes the backing data from entity.getData(); a null entity throws NullPointerException
	 * here, and the CONTACT type is applied whatever type the source entity has.
	 */
	public ContactImpl(EntityRealm realm, AbstractEntityImpl entity)
	{
		super(
			realm,
			PMKernelEntityRealmType.CONTACT,
			entity.getData(),
			"Number");
	}


	/**
	 * Keys are plain string literals, so each getter, setter and null method of a property must
	 * spell the key the same way; a mismatch such as "Number" against "number" still compiles but
	 * reads a field the setter never writes.
	 */
	@Override
	public String getNumber()
	{
		return data.stringValue("Number");
	}


	@Override
	public void setNumber(String number)
	{
		data.setValue("Number", number);
	}


	@Override
	public boolean getNull_Number()
	{
		return data.getNull("Number");
	}


	@Override
	public void setNull_Number()
	{
		data.setNull("Number");
	}


	/**
	 * The value from entityValue is cast to Customer, so a different entity type stored under
	 * "Customer" throws ClassCastException; DataNotFoundException from entityValue is passed on to
	 * the caller unhandled.
	 */
	@Override
	public Customer getCustomer()
		throws DataNotFoundException
	{
		return (Customer)data.entityValue("Customer");
	}


	/**
	 * Stores the Customer entity object itself under "Customer", which getCustomer later reads
	 * back through entityValue.
	 */
	@Override
	public void setCustomer(Customer customer)
	{
		data.setValue("Customer", customer);
	}


	@Override
	public boolean getNull_Customer()
	{
		return data.getNull("Customer");
	}


	@Override
	public void setNull_Customer()
	{
		data.setNull("Customer");
	}


	@Override
	public String getGender()
	{
		return data.stringValue("Gender");
	}


	@Override
	public void setGender(String gender)
	{
		data.setValue("Gender", gender);
	}


	@Override
	public boolean getNull_Gender()
	{
		return data.getNull("Gender");
	}


	@Override
	public void setNull_Gender()
	{
		data.setNull("Gender");
	}


	@Override
	public String getTitle()
	{
		return data.stringValue("Title");
	}


	@Override
	public void setTitle(String title)
	{
		data.setValue("Title", title);
	}


	@Override
	public boolean getNull_Title()
	{
		return data.getNull("Title");
	}


	@Override
	public void setNull_Title()
	{
		data.setNull("Title");
	}


	@Override
	public String getContactFirstName()
	{
		return data.stringValue("ContactFirstName");
	}


	@Override
	public void setContactFirstName(String value)
	{
		data.setValue("ContactFirstName", value);
	}


	@Override
	public boolean getNull_ContactFirstName()
	{
		return data.getNull("ContactFirstName");
	}


	@Override
	public void setNull_ContactFirstName()
	{
		data.setNull("ContactFirstName");
	}


	@Override
	public String getContactName()
	{
		return data.stringValue("ContactName");
	}


	@Override
	public void setContactName(String name)
	{
		data.setValue("ContactName", name);
	}


	@Override
	public boolean getNull_ContactName()
	{
		return data.getNull("ContactName");
	}


	@Override
	public void setNull_ContactName()
	{
		data.setNull("ContactName");
	}


	@Override
	public String getDepartment()
	{
		return data.stringValue("Department");
	}


	@Override
	public void setDepartment(String name)
	{
		data.setValue("Department", name);
	}


	@Override
	public boolean getNull_Department()
	{
		return data.getNull("Department");
	}


	@Override
	public void setNull_Department()
	{
		data.setNull("Department");
	}


	@Override
	public String getFunction()
	{
		return data.stringValue("Function");
	}


	@Override
	public void setFunction(String name)
	{
		data.setValue("Function", name);
	}


	@Override
	public boolean getNull_Function()
	{
		return data.getNull("Function");
	}


	@Override
	public void setNull_Function()
	{
		data.setNull("Function");
	}


	@Override
	public String getPhoneNumber()
	{
		return data.stringValue("PhoneNumber");
	}


	@Override
	public void setPhoneNumber(String phoneNumber)
	{
		data.setValue("PhoneNumber", phoneNumber);
	}


	@Override
	public boolean getNull_PhoneNumber()
	{
		return data.getNull("PhoneNumber");
	}


	@Override
	public void setNull_PhoneNumber()
	{
		data.setNull("PhoneNumber");
	}


	@Override
	public String getPhonePrivate()
	{
		return data.stringValue("PhonePrivate");
	}


	@Override
	public void setPhonePrivate(String phonePrivate)
	{
		data.setValue("PhonePrivate", phonePrivate);
	}


	@Override
	public boolean getNull_PhonePrivate()
	{
		return data.getNull("PhonePrivate");
	}


	@Override
	public void setNull_PhonePrivate()
	{
		data.setNull("PhonePrivate");
	}


	@Override
	public String getHandy()
	{
		return data.stringValue("Handy");
	}


	@Override
	public void setHandy(String handy)
	{
		data.setValue("Handy", handy);
	}


	@Override
	public boolean getNull_Handy()
	{
		return data.getNull("Handy");
	}


	@Override
	public void setNull_Handy()
	{
		data.setNull("Handy");
	}


	@Override
	public String getFaxNumber()
	{
		return data.stringValue("FaxNumber");
	}


	@Override
	public void setFaxNumber(String faxNumber)
	{
		data.setValue("FaxNumber", faxNumber);
	}


	@Override
	public boolean getNull_FaxNumber()
	{
		return data.getNull("FaxNumber");
	}


	@Override
	public void setNull_FaxNumber()
	{
		data.setNull("FaxNumber");
	}


	@Override
	public String getEmail()
	{
		return data.stringValue("Email");
	}


	@Override
	public void setEmail(String email)
	{
		data.setValue("Email", email);
	}


	@Override
	public boolean getNull_Email()
	{
		return data.getNull("Email");
	}


	@Override
	public void setNull_Email()
	{
		data.setNull("Email");
	}


	@Override
	public String getAddress()
	{
		return data.stringValue("Address");
	}


	@Override
	public void setAddress(String address)
	{
		data.setValue("Address", address);
	}


	@Override
	public boolean getNull_Address()
	{
		return data.getNull("Address");
	}


	@Override
	public void setNull_Address()
	{
		data.setNull("Address");
	}


	@Override
	public String getPostalCode()
	{
		return data.stringValue("PostalCode");
	}


	@Override
	public void setPostalCode(String postalCode)
	{
		data.setValue("PostalCode", postalCode);
	}


	@Override
	public boolean getNull_PostalCode()
	{
		return data.getNull("PostalCode");
	}


	@Override
	public void setNull_PostalCode()
	{
		data.setNull("PostalCode");
	}


	@Override
	public String getCity()
	{
		return data.stringValue("City");
	}


	@Override
	public void setCity(String city)
	{
		data.setValue("City", city);
	}


	@Override
	public boolean getNull_City()
	{
		return data.getNull("City");
	}


	@Override
	public void setNull_City()
	{
		data.setNull("City");
	}


	@Override
	public String getCountry()
	{
		return data.stringValue("Country");
	}


	@Override
	public void setCountry(String country)
	{
		data.setValue("Country", country);
	}


	@Override
	public boolean getNull_Country()
	{
		return data.getNull("Country");
	}


	@Override
	public void setNull_Country()
	{
		data.setNull("Country");
	}


	/**
	 * The primitive boolean return cannot express an unset value, so callers that must tell unset
	 * apart from false should check getNull_Blocked first.
	 */
	@Override
	public boolean getBlocked()
	{
		return data.booleanValue("Blocked");
	}


	@Override
	public void setBlocked(boolean blocked)
	{
		data.setValue("Blocked", blocked);
	}


	@Override
	public boolean getNull_Blocked()
	{
		return data.getNull("Blocked");
	}


	@Override
	public void setNull_Blocked()
	{
		data.setNull("Blocked");
	}


	/**
	 * The reason is stored independently of Blocked; nothing here clears it when setBlocked(false)
	 * is called.
	 */
	@Override
	public String getReasonForBlocking()
	{
		return data.stringValue("ReasonForBlocking");
	}


	@Override
	public void setReasonForBlocking(String reasonForBlocking)
	{
		data.setValue("ReasonForBlocking", reasonForBlocking);
	}


	@Override
	public boolean getNull_ReasonForBlocking()
	{
		return data.getNull("ReasonForBlocking");
	}


	@Override
	public void setNull_ReasonForBlocking()
	{
		data.setNull("ReasonForBlocking");
	}


	/**
	 * As with Blocked, the primitive result cannot show an unset value; use getNull_Private to
	 * tell unset apart from false.
	 */
	@Override
	public boolean getPrivate()
	{
		return data.booleanValue("Private");
	}


	/**
	 * The parameter is named privat because private is a reserved word in Java.
	 */
	@Override
	public void setPrivate(boolean privat)
	{
		data.setValue("Private", privat);
	}


	@Override
	public boolean getNull_Private()
	{
		return data.getNull("Private");
	}


	@Override
	public void setNull_Private()
	{
		data.setNull("Private");
	}


	@Override
	public String getNote()
	{
		return data.stringValue("Note");
	}


	@Override
	public void setNote(String note)
	{
		data.setValue("Note", note);
	}


	@Override
	public boolean getNull_Note()
	{
		return data.getNull("Note");
	}


	@Override
	public void setNull_Note()
	{
		data.setNull("Note");
	}


	@Override
	public String getNotesKey()
	{
		return data.stringValue("NotesKey");
	}


	@Override
	public void setNotesKey(String notesKey)
	{
		data.setValue("NotesKey", notesKey);
	}


	@Override
	public boolean getNull_NotesKey()
	{
		return data.getNull("NotesKey");
	}


	@Override
	public void setNull_NotesKey()
	{
		data.setNull("NotesKey");
	}


	/**
	 * Returns a raw Collection, so the compiler checks no element type and callers must cast the
	 * elements themselves.
	 */
	@Override
	public Collection getActions()
	{
		return data.collectionValue("Actions");
	}


	@Override
	public void setActions(Collection actions)
	{
		data.setValue("Actions", actions);
	}


	@Override
	public boolean getNull_Actions()
	{
		return data.getNull("Actions");
	}


	@Override
	public void setNull_Actions()
	{
		data.setNull("Actions");
	}


	/**
	 * The id is the Number field itself; for example, after setNumber("C-100") this returns
	 * "C-100", and after setNull_Number it returns whatever stringValue gives for a null field.
	 */
	@Override
	public String getId()
	{
		return getNumber();
	}


	public void setId( String id )
	{
		setNumber( id );
	}


}
