/*
 * Keeps an in-memory copy of an employee record, with each of its 58 attributes held in its own
 * SnapshotValue field. The fields are filled either one at a time through the setters or all at
 * once by the copying constructor. Every getter first asks the matching getNull_ method, which
 * treats a missing wrapper and a wrapper that reports isNull() the same way. When there is no
 * value it falls back to a DEFAULT_ constant, or to false, 0.0 or 0 for primitives; otherwise it
 * unwraps with the typed accessor that fits the field. The has method checks only whether a
 * wrapper is present, so an attribute counts as present from its first setter call until its
 * setNull_ method drops the wrapper. The entity-level overrides at the end never touch these
 * fields; they return fixed values or have empty bodies.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Employee;

import java.util.Collection;

/**
 * Meets the whole Employee contract from its own fields, so code typed against Employee reads a
 * snapshot through the same getters, null checks and setters it uses for any other implementation.
 * None of the DEFAULT_ constants returned for absent values is declared in this class; they come
 * from the inherited types.
 */
public class EmployeeSnapshot extends
		AbstractSnapshotEntity implements
		Employee {
	
	/**
	 * A null reference means the attribute was never set or was cleared by its setNull_ method.
	 * This field also serves as the snapshot's identifier, because getId and setId read and write
	 * it.
	 */
	private SnapshotValue employee;
	private SnapshotValue personalNumber;
	/**
	 * Boolean attribute. With no wrapper its getter answers false, the same answer a stored false
	 * gives, so getNull_Active is the only way to tell the two apart.
	 */
	private SnapshotValue active;
	private SnapshotValue usergroup;
	/**
	 * One of five collection-valued attributes, along with skills, bank, contracts and link, all
	 * read back through collectionValue.
	 */
	private SnapshotValue unit;
	private SnapshotValue login;
	private SnapshotValue status;
	private SnapshotValue filiale;
	private SnapshotValue gender;
	private SnapshotValue title;
	private SnapshotValue name;
	private SnapshotValue firstName;
	private SnapshotValue language;
	private SnapshotValue skills;
	private SnapshotValue address;
	private SnapshotValue postalCode;
	private SnapshotValue city;
	private SnapshotValue country;
	private SnapshotValue workPhone;
	private SnapshotValue homePhone;
	private SnapshotValue handy;
	private SnapshotValue email;
	private SnapshotValue department;
	private SnapshotValue function;
	private SnapshotValue costCenter;
	/**
	 * First of the double-valued attributes. Salary, the two prices, maxCapability and every field
	 * from workTime through payedOffTime read 0.0 when absent.
	 */
	private SnapshotValue salary;
	private SnapshotValue internalPrice;
	private SnapshotValue externalPrice;
	/**
	 * Date-valued attribute. Birthdate, dateHired, the five dateEntry fields and both
	 * trackingRestriction fields fall back to their own DEFAULT_ constants; none of them is given
	 * a date built in this class.
	 */
	private SnapshotValue birthdate;
	private SnapshotValue dateHired;
	private SnapshotValue maxCapability;
	private SnapshotValue workTime;
	private SnapshotValue overtime;
	private SnapshotValue overtimeTopical;
	private SnapshotValue holiday;
	private SnapshotValue holidayTopical;
	private SnapshotValue flexibleTime;
	private SnapshotValue specialTime;
	private SnapshotValue timeStorage;
	private SnapshotValue payedOffTime;
	private SnapshotValue dateEntry;
	private SnapshotValue dateEntryOvertime;
	private SnapshotValue dateEntryHoliday;
	private SnapshotValue dateEntryFlexibleTime;
	private SnapshotValue dateEntrySpecialTime;
	private SnapshotValue trackingRestriction;
	private SnapshotValue trackingRestrictionPrev;
	private SnapshotValue bank;
	private SnapshotValue contracts;
	private SnapshotValue link;
	private SnapshotValue note;
	private SnapshotValue pop3Username;
	/**
	 * Held in the same kind of wrapper as every other text attribute, and its getter returns it as
	 * that string.
	 */
	private SnapshotValue pop3Password;
	private SnapshotValue importUseDefault;
	private SnapshotValue pop3Server;
	/**
	 * The three int attributes, pop3Port, onReceiption and importSizeLimit, read 0 when absent, so
	 * a stored 0 and no value look the same unless the getNull_ method is asked.
	 */
	private SnapshotValue pop3Port;
	private SnapshotValue onReceiption;
	private SnapshotValue importSizeLimit;
	
	
	
	/**
	 * Leaves all 58 fields null. Until a setter runs, every getNull_ method reports true, every
	 * getter returns its fallback, and has returns false for every name.
	 */
	public EmployeeSnapshot() {
	}
	
	
	
	/**
	 * Reads each attribute of original through its public getter and stores the result in a fresh
	 * SnapshotValue here. Later setter calls on this snapshot replace only its own fields and
	 * never write back to original. The copy goes through the getters, not the getNull_ checks, so
	 * an attribute that is null on original is stored here as whatever that getter returned. After
	 * construction, has reports true for all 58 names. A null original throws NullPointerException
	 * at the first call.
	 */
	public EmployeeSnapshot( Employee original ) {
		setEmployee( original.getEmployee() );
		setPersonalNumber( original.getPersonalNumber() );
		// getActive returns a primitive boolean, so a flag that is unset on original arrives here
		// as a concrete true or false. The null state of such attributes is lost in the copy.
		setActive( original.getActive() );
		setUsergroup( original.getUsergroup() );
		setUnit( original.getUnit() );
		setLogin( original.getLogin() );
		setStatus( original.getStatus() );
		setFiliale( original.getFiliale() );
		setGender( original.getGender() );
		setTitle( original.getTitle() );
		setName( original.getName() );
		setFirstName( original.getFirstName() );
		setLanguage( original.getLanguage() );
		setSkills( original.getSkills() );
		setAddress( original.getAddress() );
		setPostalCode( original.getPostalCode() );
		setCity( original.getCity() );
		setCountry( original.getCountry() );
		setWorkPhone( original.getWorkPhone() );
		setHomePhone( original.getHomePhone() );
		setHandy( original.getHandy() );
		setEmail( original.getEmail() );
		setDepartment( original.getDepartment() );
		setFunction( original.getFunction() );
		setCostCenter( original.getCostCenter() );
		// The double attributes lose their null state in the same way: an original with no salary
		// passes on whatever its getSalary returns, and that number is stored here as a present
		// value.
		setSalary( original.getSalary() );
		setInternalPrice( original.getInternalPrice() );
		setExternalPrice( original.getExternalPrice() );
		setBirthdate( original.getBirthdate() );
		setDateHired( original.getDateHired() );
		setMaxCapability( original.getMaxCapability() );
		setWorkTime( original.getWorkTime() );
		setOvertime( original.getOvertime() );
		setOvertimeTopical( original.getOvertimeTopical() );
		setHoliday( original.getHoliday() );
		setHolidayTopical( original.getHolidayTopical() );
		setFlexibleTime( original.getFlexibleTime() );
		setSpecialTime( original.getSpecialTime() );
		setTimeStorage( original.getTimeStorage() );
		setPayedOffTime( original.getPayedOffTime() );
		setDateEntry( original.getDateEntry() );
		setDateEntryOvertime( original.getDateEntryOvertime() );
		setDateEntryHoliday( original.getDateEntryHoliday() );
		setDateEntryFlexibleTime( original.getDateEntryFlexibleTime() );
		setDateEntrySpecialTime( original.getDateEntrySpecialTime() );
		setTrackingRestriction( original.getTrackingRestriction() );
		setTrackingRestrictionPrev( original.getTrackingRestrictionPrev() );
		setBank( original.getBank() );
		setContracts( original.getContracts() );
		setLink( original.getLink() );
		setNote( original.getNote() );
		setPop3Username( original.getPop3Username() );
		setPop3Password( original.getPop3Password() );
		setImportUseDefault( original.getImportUseDefault() );
		setPop3Server( original.getPop3Server() );
		// The int attributes are copied the same way, so an unset port on original becomes a
		// stored number in the snapshot.
		setPop3Port( original.getPop3Port() );
		setOnReceiption( original.getOnReceiption() );
		// The order of these calls does not matter, since each setter writes only its own field
		// and reads nothing else.
		setImportSizeLimit( original.getImportSizeLimit() );
	}
	
	
	
	/**
	 * Returns DEFAULT_Employee when getNull_Employee is true, else the wrapper's stringValue.
	 * getId returns exactly this, so the default also acts as the id of a snapshot with no
	 * employee value.
	 */
	@Override   
    public String getEmployee() {   
		if( getNull_Employee() ) {
			return DEFAULT_Employee;
		}
        return employee.stringValue();   
    }   
       
    /**  
     * @see Employee#setEmployee(java.lang.String)  
     */  
    @Override   
    public void setEmployee( String value ) {   
        // Makes a new wrapper on every call instead of changing the old one. Even
        // setEmployee(null) leaves a non-null wrapper, so has("employee") becomes true. Whether
        // the getter then falls back depends on what isNull reports for that wrapper.
        employee = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Employee()  
     */  
    @Override   
    public boolean getNull_Employee() {   
        // Tests the reference first, so isNull is never called on null. A missing wrapper and one
        // that reports isNull both count as no value.
        return employee == null || employee.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Employee()  
     */  
    @Override   
    public void setNull_Employee() {   
        // Dropping the wrapper, rather than storing an empty one, is what turns has("employee")
        // back to false.
        employee = null;   
    }  
	/**
	 * Same pattern as getEmployee: the null check runs before the unwrap, so
	 * personalNumber.stringValue() is never called on a null field.
	 */
	@Override   
    public String getPersonalNumber() {   
		if( getNull_PersonalNumber() ) {
			return DEFAULT_PersonalNumber;
		}
        return personalNumber.stringValue();   
    }   
       
    /**  
     * @see Employee#setPersonalNumber(java.lang.String)  
     */  
    @Override   
    public void setPersonalNumber( String value ) {   
        personalNumber = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_PersonalNumber()  
     */  
    @Override   
    public boolean getNull_PersonalNumber() {   
        return personalNumber == null || personalNumber.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_PersonalNumber()  
     */  
    @Override   
    public void setNull_PersonalNumber() {   
        // After this call, getPersonalNumber returns DEFAULT_PersonalNumber until
        // setPersonalNumber runs again.
        personalNumber = null;   
    }  
	/**
	 * A primitive boolean cannot carry null, so an absent flag comes back as false. Example: new
	 * EmployeeSnapshot().getActive() returns false while getNull_Active() returns true.
	 */
	@Override   
    public boolean getActive() {   
		if( getNull_Active() ) {
			return false;
		}
        return active.booleanValue();   
    }   
       
    /**  
     * @see Employee#setActive(boolean)  
     */  
    @Override   
    public void setActive( boolean value ) {   
        // After this call, has("active") is true whether the value stored was true or false.
        active = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Active()  
     */  
    @Override   
    public boolean getNull_Active() {   
        return active == null || active.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Active()  
     */  
    @Override   
    public void setNull_Active() {   
        // Clearing makes getActive fall back to false and has("active") return false.
        active = null;   
    }  
	@Override   
    public String getUsergroup() {   
		if( getNull_Usergroup() ) {
			return DEFAULT_Usergroup;
		}
        return usergroup.stringValue();   
    }   
       
    /**  
     * @see Employee#setUsergroup(java.lang.String)  
     */  
    @Override   
    public void setUsergroup( String value ) {   
        // Takes the given string unchanged; the setter does no validation, trimming or lookup.
        usergroup = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Usergroup()  
     */  
    @Override   
    public boolean getNull_Usergroup() {   
        return usergroup == null || usergroup.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Usergroup()  
     */  
    @Override   
    public void setNull_Usergroup() {   
        usergroup = null;   
    }  
	/**
	 * Returns what collectionValue yields for the wrapper, or DEFAULT_Unit when absent. The raw
	 * Collection type has no element type, so callers cast the elements they read.
	 */
	@Override   
    public Collection getUnit() {   
		if( getNull_Unit() ) {
			return DEFAULT_Unit;
		}
        return unit.collectionValue();   
    }   
       
    /**  
     * @see Employee#setUnit(java.util.Collection)  
     */  
    @Override   
    public void setUnit( Collection value ) {   
        // An empty collection is still a stored value: has("unit") is true after setUnit with an
        // empty list, unlike after setNull_Unit.
        unit = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Unit()  
     */  
    @Override   
    public boolean getNull_Unit() {   
        return unit == null || unit.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Unit()  
     */  
    @Override   
    public void setNull_Unit() {   
        unit = null;   
    }  
	/**
	 * Falls back to DEFAULT_Login. The login is an ordinary text attribute here and plays no part
	 * in getId, which uses the employee field.
	 */
	@Override   
    public String getLogin() {   
		if( getNull_Login() ) {
			return DEFAULT_Login;
		}
        return login.stringValue();   
    }   
       
    /**  
     * @see Employee#setLogin(java.lang.String)  
     */  
    @Override   
    public void setLogin( String value ) {   
        login = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Login()  
     */  
    @Override   
    public boolean getNull_Login() {   
        return login == null || login.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Login()  
     */  
    @Override   
    public void setNull_Login() {   
        login = null;   
    }  
	/**
	 * Returns the status text or DEFAULT_Status. It is stored apart from the boolean active flag,
	 * and nothing in this class links the two.
	 */
	@Override   
    public String getStatus() {   
		if( getNull_Status() ) {
			return DEFAULT_Status;
		}
        return status.stringValue();   
    }   
       
    /**  
     * @see Employee#setStatus(java.lang.String)  
     */  
    @Override   
    public void setStatus( String value ) {   
        status = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Status()  
     */  
    @Override   
    public boolean getNull_Status() {   
        return status == null || status.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Status()  
     */  
    @Override   
    public void setNull_Status() {   
        status = null;   
    }  
	/**
	 * Falls back to DEFAULT_Filiale both when the wrapper is missing and when it reports isNull.
	 */
	@Override   
    public String getFiliale() {   
		if( getNull_Filiale() ) {
			return DEFAULT_Filiale;
		}
        return filiale.stringValue();   
    }   
       
    /**  
     * @see Employee#setFiliale(java.lang.String)  
     */  
    @Override   
    public void setFiliale( String value ) {   
        filiale = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Filiale()  
     */  
    @Override   
    public boolean getNull_Filiale() {   
        return filiale == null || filiale.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Filiale()  
     */  
    @Override   
    public void setNull_Filiale() {   
        filiale = null;   
    }  
	@Override   
    public String getGender() {   
		if( getNull_Gender() ) {
			return DEFAULT_Gender;
		}
        return gender.stringValue();   
    }   
       
    /**  
     * @see Employee#setGender(java.lang.String)  
     */  
    @Override   
    public void setGender( String value ) {   
        gender = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Gender()  
     */  
    @Override   
    public boolean getNull_Gender() {   
        // Uses the same two-part null test as every getNull_ method. A wrapper built from null
        // text counts as no value only if its isNull says so.
        return gender == null || gender.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Gender()  
     */  
    @Override   
    public void setNull_Gender() {   
        gender = null;   
    }  
	@Override   
    public String getTitle() {   
		if( getNull_Title() ) {
			return DEFAULT_Title;
		}
        return title.stringValue();   
    }   
       
    /**  
     * @see Employee#setTitle(java.lang.String)  
     */  
    @Override   
    public void setTitle( String value ) {   
        title = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Title()  
     */  
    @Override   
    public boolean getNull_Title() {   
        return title == null || title.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Title()  
     */  
    @Override   
    public void setNull_Title() {   
        // Example sequence: setTitle(t) makes has("title") true; setNull_Title() then makes it
        // false, and getTitle() returns DEFAULT_Title.
        title = null;   
    }  
	@Override   
    public String getName() {   
		if( getNull_Name() ) {
			return DEFAULT_Name;
		}
        return name.stringValue();   
    }   
       
    /**  
     * @see Employee#setName(java.lang.String)  
     */  
    @Override   
    public void setName( String value ) {   
        name = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Name()  
     */  
    @Override   
    public boolean getNull_Name() {   
        return name == null || name.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Name()  
     */  
    @Override   
    public void setNull_Name() {   
        name = null;   
    }  
	/**
	 * First name and name are stored separately; no method here joins them into one string.
	 */
	@Override   
    public String getFirstName() {   
		if( getNull_FirstName() ) {
			return DEFAULT_FirstName;
		}
        return firstName.stringValue();   
    }   
       
    /**  
     * @see Employee#setFirstName(java.lang.String)  
     */  
    @Override   
    public void setFirstName( String value ) {   
        firstName = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_FirstName()  
     */  
    @Override   
    public boolean getNull_FirstName() {   
        return firstName == null || firstName.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_FirstName()  
     */  
    @Override   
    public void setNull_FirstName() {   
        firstName = null;   
    }  
	/**
	 * Text attribute with its own DEFAULT_Language fallback. The value is stored and returned as
	 * given, with no check against a list of languages.
	 */
	@Override   
    public String getLanguage() {   
		if( getNull_Language() ) {
			return DEFAULT_Language;
		}
        return language.stringValue();   
    }   
       
    /**  
     * @see Employee#setLanguage(java.lang.String)  
     */  
    @Override   
    public void setLanguage( String value ) {   
        language = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Language()  
     */  
    @Override   
    public boolean getNull_Language() {   
        return language == null || language.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Language()  
     */  
    @Override   
    public void setNull_Language() {   
        language = null;   
    }  
	/**
	 * Second collection attribute. It behaves like getUnit and returns DEFAULT_Skills when absent.
	 */
	@Override   
    public Collection getSkills() {   
		if( getNull_Skills() ) {
			return DEFAULT_Skills;
		}
        return skills.collectionValue();   
    }   
       
    /**  
     * @see Employee#setSkills(java.util.Collection)  
     */  
    @Override   
    public void setSkills( Collection value ) {   
        // Every call replaces the whole wrapper, so callers change the skills by passing a
        // complete collection, not by adding single elements through this class.
        skills = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Skills()  
     */  
    @Override   
    public boolean getNull_Skills() {   
        return skills == null || skills.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Skills()  
     */  
    @Override   
    public void setNull_Skills() {   
        skills = null;   
    }  
	@Override   
    public String getAddress() {   
		if( getNull_Address() ) {
			return DEFAULT_Address;
		}
        return address.stringValue();   
    }   
       
    /**  
     * @see Employee#setAddress(java.lang.String)  
     */  
    @Override   
    public void setAddress( String value ) {   
        address = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Address()  
     */  
    @Override   
    public boolean getNull_Address() {   
        return address == null || address.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Address()  
     */  
    @Override   
    public void setNull_Address() {   
        address = null;   
    }  
	/**
	 * Kept as text, not as a number, and returned through stringValue like the other address
	 * parts.
	 */
	@Override   
    public String getPostalCode() {   
		if( getNull_PostalCode() ) {
			return DEFAULT_PostalCode;
		}
        return postalCode.stringValue();   
    }   
       
    /**  
     * @see Employee#setPostalCode(java.lang.String)  
     */  
    @Override   
    public void setPostalCode( String value ) {   
        postalCode = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_PostalCode()  
     */  
    @Override   
    public boolean getNull_PostalCode() {   
        return postalCode == null || postalCode.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_PostalCode()  
     */  
    @Override   
    public void setNull_PostalCode() {   
        postalCode = null;   
    }  
	@Override   
    public String getCity() {   
		if( getNull_City() ) {
			return DEFAULT_City;
		}
        return city.stringValue();   
    }   
       
    /**  
     * @see Employee#setCity(java.lang.String)  
     */  
    @Override   
    public void setCity( String value ) {   
        city = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_City()  
     */  
    @Override   
    public boolean getNull_City() {   
        return city == null || city.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_City()  
     */  
    @Override   
    public void setNull_City() {   
        city = null;   
    }  
	/**
	 * Country is a separate text field; nothing here derives it from city or postal code.
	 */
	@Override   
    public String getCountry() {   
		if( getNull_Country() ) {
			return DEFAULT_Country;
		}
        return country.stringValue();   
    }   
       
    /**  
     * @see Employee#setCountry(java.lang.String)  
     */  
    @Override   
    public void setCountry( String value ) {   
        country = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Country()  
     */  
    @Override   
    public boolean getNull_Country() {   
        return country == null || country.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Country()  
     */  
    @Override   
    public void setNull_Country() {   
        country = null;   
    }  
	/**
	 * Work, home and mobile numbers are three separate string attributes; the setters neither
	 * format nor check them.
	 */
	@Override   
    public String getWorkPhone() {   
		if( getNull_WorkPhone() ) {
			return DEFAULT_WorkPhone;
		}
        return workPhone.stringValue();   
    }   
       
    /**  
     * @see Employee#setWorkPhone(java.lang.String)  
     */  
    @Override   
    public void setWorkPhone( String value ) {   
        workPhone = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_WorkPhone()  
     */  
    @Override   
    public boolean getNull_WorkPhone() {   
        return workPhone == null || workPhone.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_WorkPhone()  
     */  
    @Override   
    public void setNull_WorkPhone() {   
        workPhone = null;   
    }  
	@Override   
    public String getHomePhone() {   
		if( getNull_HomePhone() ) {
			return DEFAULT_HomePhone;
		}
        return homePhone.stringValue();   
    }   
       
    /**  
     * @see Employee#setHomePhone(java.lang.String)  
     */  
    @Override   
    public void setHomePhone( String value ) {   
        homePhone = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_HomePhone()  
     */  
    @Override   
    public boolean getNull_HomePhone() {   
        return homePhone == null || homePhone.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_HomePhone()  
     */  
    @Override   
    public void setNull_HomePhone() {   
        homePhone = null;   
    }  
	@Override   
    public String getHandy() {   
		if( getNull_Handy() ) {
			return DEFAULT_Handy;
		}
        return handy.stringValue();   
    }   
       
    /**  
     * @see Employee#setHandy(java.lang.String)  
     */  
    @Override   
    public void setHandy( String value ) {   
        handy = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Handy()  
     */  
    @Override   
    public boolean getNull_Handy() {   
        return handy == null || handy.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Handy()  
     */  
    @Override   
    public void setNull_Handy() {   
        handy = null;   
    }  
	/**
	 * Stored as plain text; this class does not check the address format.
	 */
	@Override   
    public String getEmail() {   
		if( getNull_Email() ) {
			return DEFAULT_Email;
		}
        return email.stringValue();   
    }   
       
    /**  
     * @see Employee#setEmail(java.lang.String)  
     */  
    @Override   
    public void setEmail( String value ) {   
        email = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Email()  
     */  
    @Override   
    public boolean getNull_Email() {   
        return email == null || email.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Email()  
     */  
    @Override   
    public void setNull_Email() {   
        email = null;   
    }  
	@Override   
    public String getDepartment() {   
		if( getNull_Department() ) {
			return DEFAULT_Department;
		}
        return department.stringValue();   
    }   
       
    /**  
     * @see Employee#setDepartment(java.lang.String)  
     */  
    @Override   
    public void setDepartment( String value ) {   
        department = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Department()  
     */  
    @Override   
    public boolean getNull_Department() {   
        return department == null || department.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Department()  
     */  
    @Override   
    public void setNull_Department() {   
        department = null;   
    }  
	@Override   
    public String getFunction() {   
		if( getNull_Function() ) {
			return DEFAULT_Function;
		}
        return function.stringValue();   
    }   
       
    /**  
     * @see Employee#setFunction(java.lang.String)  
     */  
    @Override   
    public void setFunction( String value ) {   
        function = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Function()  
     */  
    @Override   
    public boolean getNull_Function() {   
        return function == null || function.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Function()  
     */  
    @Override   
    public void setNull_Function() {   
        function = null;   
    }  
	/**
	 * Cost centre is text, not a number, and falls back to DEFAULT_CostCenter when absent.
	 */
	@Override   
    public String getCostCenter() {   
		if( getNull_CostCenter() ) {
			return DEFAULT_CostCenter;
		}
        return costCenter.stringValue();   
    }   
       
    /**  
     * @see Employee#setCostCenter(java.lang.String)  
     */  
    @Override   
    public void setCostCenter( String value ) {   
        costCenter = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_CostCenter()  
     */  
    @Override   
    public boolean getNull_CostCenter() {   
        return costCenter == null || costCenter.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_CostCenter()  
     */  
    @Override   
    public void setNull_CostCenter() {   
        costCenter = null;   
    }  
	/**
	 * Example: after setSalary(4200.0), getNull_Salary is false and this returns
	 * salary.doubleValue(). After setNull_Salary it returns 0.0, which only getNull_Salary can
	 * tell apart from a stored salary of zero.
	 */
	@Override   
    public double getSalary() {   
		if( getNull_Salary() ) {
			return 0.0;
		}
        return salary.doubleValue();   
    }   
       
    /**  
     * @see Employee#setSalary(double)  
     */  
    @Override   
    public void setSalary( double value ) {   
        // A double argument can never be null, so after any call here the null state depends only
        // on what the wrapper's isNull reports.
        salary = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Salary()  
     */  
    @Override   
    public boolean getNull_Salary() {   
        return salary == null || salary.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Salary()  
     */  
    @Override   
    public void setNull_Salary() {   
        // Clearing also makes has("salary") false, even though getSalary keeps returning a number.
        salary = null;   
    }  
	/**
	 * Same shape as getSalary: 0.0 when absent, otherwise the wrapper's doubleValue.
	 */
	@Override   
    public double getInternalPrice() {   
		if( getNull_InternalPrice() ) {
			return 0.0;
		}
        return internalPrice.doubleValue();   
    }   
       
    /**  
     * @see Employee#setInternalPrice(double)  
     */  
    @Override   
    public void setInternalPrice( double value ) {   
        internalPrice = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_InternalPrice()  
     */  
    @Override   
    public boolean getNull_InternalPrice() {   
        return internalPrice == null || internalPrice.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_InternalPrice()  
     */  
    @Override   
    public void setNull_InternalPrice() {   
        internalPrice = null;   
    }  
	/**
	 * External price is stored apart from the internal price; neither is computed from the other
	 * or from salary.
	 */
	@Override   
    public double getExternalPrice() {   
		if( getNull_ExternalPrice() ) {
			return 0.0;
		}
        return externalPrice.doubleValue();   
    }   
       
    /**  
     * @see Employee#setExternalPrice(double)  
     */  
    @Override   
    public void setExternalPrice( double value ) {   
        externalPrice = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_ExternalPrice()  
     */  
    @Override   
    public boolean getNull_ExternalPrice() {   
        return externalPrice == null || externalPrice.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_ExternalPrice()  
     */  
    @Override   
    public void setNull_ExternalPrice() {   
        externalPrice = null;   
    }  
	/**
	 * Falls back to DEFAULT_Birthdate, not to null, unless that constant itself is null; otherwise
	 * returns the wrapper's dateValue.
	 */
	@Override   
    public java.util.Date getBirthdate() {   
		if( getNull_Birthdate() ) {
			return DEFAULT_Birthdate;
		}
        return birthdate.dateValue();   
    }   
       
    /**  
     * @see Employee#setBirthdate(java.util.Date)  
     */  
    @Override   
    public void setBirthdate( java.util.Date value ) {   
        birthdate = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Birthdate()  
     */  
    @Override   
    public boolean getNull_Birthdate() {   
        return birthdate == null || birthdate.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Birthdate()  
     */  
    @Override   
    public void setNull_Birthdate() {   
        birthdate = null;   
    }  
	/**
	 * Date attribute with the same two-way choice: DEFAULT_DateHired when absent, dateValue of the
	 * wrapper otherwise.
	 */
	@Override   
    public java.util.Date getDateHired() {   
		if( getNull_DateHired() ) {
			return DEFAULT_DateHired;
		}
        return dateHired.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateHired(java.util.Date)  
     */  
    @Override   
    public void setDateHired( java.util.Date value ) {   
        dateHired = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateHired()  
     */  
    @Override   
    public boolean getNull_DateHired() {   
        return dateHired == null || dateHired.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateHired()  
     */  
    @Override   
    public void setNull_DateHired() {   
        dateHired = null;   
    }  
	/**
	 * Double attribute read as 0.0 when absent, so callers that use it as a limit should check
	 * getNull_MaxCapability to tell a zero limit from an unset one.
	 */
	@Override   
    public double getMaxCapability() {   
		if( getNull_MaxCapability() ) {
			return 0.0;
		}
        return maxCapability.doubleValue();   
    }   
       
    /**  
     * @see Employee#setMaxCapability(double)  
     */  
    @Override   
    public void setMaxCapability( double value ) {   
        maxCapability = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_MaxCapability()  
     */  
    @Override   
    public boolean getNull_MaxCapability() {   
        return maxCapability == null || maxCapability.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_MaxCapability()  
     */  
    @Override   
    public void setNull_MaxCapability() {   
        maxCapability = null;   
    }  
	/**
	 * Example: after setWorkTime(38.5), this returns the wrapper's doubleValue. Before any setter
	 * it returns 0.0 while getNull_WorkTime is true.
	 */
	@Override   
    public double getWorkTime() {   
		if( getNull_WorkTime() ) {
			return 0.0;
		}
        return workTime.doubleValue();   
    }   
       
    /**  
     * @see Employee#setWorkTime(double)  
     */  
    @Override   
    public void setWorkTime( double value ) {   
        workTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_WorkTime()  
     */  
    @Override   
    public boolean getNull_WorkTime() {   
        return workTime == null || workTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_WorkTime()  
     */  
    @Override   
    public void setNull_WorkTime() {   
        workTime = null;   
    }  
	/**
	 * From here through getPayedOffTime, each double attribute follows the same rule: 0.0 when
	 * absent, otherwise the stored wrapper's doubleValue.
	 */
	@Override   
    public double getOvertime() {   
		if( getNull_Overtime() ) {
			return 0.0;
		}
        return overtime.doubleValue();   
    }   
       
    /**  
     * @see Employee#setOvertime(double)  
     */  
    @Override   
    public void setOvertime( double value ) {   
        overtime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Overtime()  
     */  
    @Override   
    public boolean getNull_Overtime() {   
        return overtime == null || overtime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Overtime()  
     */  
    @Override   
    public void setNull_Overtime() {   
        overtime = null;   
    }  
	/**
	 * Stored separately from overtime; neither getter reads the other's field.
	 */
	@Override   
    public double getOvertimeTopical() {   
		if( getNull_OvertimeTopical() ) {
			return 0.0;
		}
        return overtimeTopical.doubleValue();   
    }   
       
    /**  
     * @see Employee#setOvertimeTopical(double)  
     */  
    @Override   
    public void setOvertimeTopical( double value ) {   
        overtimeTopical = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_OvertimeTopical()  
     */  
    @Override   
    public boolean getNull_OvertimeTopical() {   
        return overtimeTopical == null || overtimeTopical.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_OvertimeTopical()  
     */  
    @Override   
    public void setNull_OvertimeTopical() {   
        overtimeTopical = null;   
    }  
	@Override   
    public double getHoliday() {   
		if( getNull_Holiday() ) {
			return 0.0;
		}
        return holiday.doubleValue();   
    }   
       
    /**  
     * @see Employee#setHoliday(double)  
     */  
    @Override   
    public void setHoliday( double value ) {   
        holiday = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Holiday()  
     */  
    @Override   
    public boolean getNull_Holiday() {   
        return holiday == null || holiday.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Holiday()  
     */  
    @Override   
    public void setNull_Holiday() {   
        holiday = null;   
    }  
	/**
	 * Stored separately from holiday; setting one leaves the other, and its has answer, unchanged.
	 */
	@Override   
    public double getHolidayTopical() {   
		if( getNull_HolidayTopical() ) {
			return 0.0;
		}
        return holidayTopical.doubleValue();   
    }   
       
    /**  
     * @see Employee#setHolidayTopical(double)  
     */  
    @Override   
    public void setHolidayTopical( double value ) {   
        holidayTopical = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_HolidayTopical()  
     */  
    @Override   
    public boolean getNull_HolidayTopical() {   
        return holidayTopical == null || holidayTopical.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_HolidayTopical()  
     */  
    @Override   
    public void setNull_HolidayTopical() {   
        holidayTopical = null;   
    }  
	@Override   
    public double getFlexibleTime() {   
		if( getNull_FlexibleTime() ) {
			return 0.0;
		}
        return flexibleTime.doubleValue();   
    }   
       
    /**  
     * @see Employee#setFlexibleTime(double)  
     */  
    @Override   
    public void setFlexibleTime( double value ) {   
        flexibleTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_FlexibleTime()  
     */  
    @Override   
    public boolean getNull_FlexibleTime() {   
        return flexibleTime == null || flexibleTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_FlexibleTime()  
     */  
    @Override   
    public void setNull_FlexibleTime() {   
        flexibleTime = null;   
    }  
	@Override   
    public double getSpecialTime() {   
		if( getNull_SpecialTime() ) {
			return 0.0;
		}
        return specialTime.doubleValue();   
    }   
       
    /**  
     * @see Employee#setSpecialTime(double)  
     */  
    @Override   
    public void setSpecialTime( double value ) {   
        specialTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_SpecialTime()  
     */  
    @Override   
    public boolean getNull_SpecialTime() {   
        return specialTime == null || specialTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_SpecialTime()  
     */  
    @Override   
    public void setNull_SpecialTime() {   
        specialTime = null;   
    }  
	/**
	 * Double attribute with the 0.0 fallback; nothing here adds it up from the other time fields.
	 */
	@Override   
    public double getTimeStorage() {   
		if( getNull_TimeStorage() ) {
			return 0.0;
		}
        return timeStorage.doubleValue();   
    }   
       
    /**  
     * @see Employee#setTimeStorage(double)  
     */  
    @Override   
    public void setTimeStorage( double value ) {   
        timeStorage = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_TimeStorage()  
     */  
    @Override   
    public boolean getNull_TimeStorage() {   
        return timeStorage == null || timeStorage.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_TimeStorage()  
     */  
    @Override   
    public void setNull_TimeStorage() {   
        timeStorage = null;   
    }  
	/**
	 * Last of the double attributes; like the others, its null state survives only if it was set
	 * or cleared directly on this snapshot.
	 */
	@Override   
    public double getPayedOffTime() {   
		if( getNull_PayedOffTime() ) {
			return 0.0;
		}
        return payedOffTime.doubleValue();   
    }   
       
    /**  
     * @see Employee#setPayedOffTime(double)  
     */  
    @Override   
    public void setPayedOffTime( double value ) {   
        payedOffTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_PayedOffTime()  
     */  
    @Override   
    public boolean getNull_PayedOffTime() {   
        return payedOffTime == null || payedOffTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_PayedOffTime()  
     */  
    @Override   
    public void setNull_PayedOffTime() {   
        payedOffTime = null;   
    }  
	/**
	 * Falls back to DEFAULT_DateEntry. The four dateEntry variants that follow each keep their own
	 * field and their own constant.
	 */
	@Override   
    public java.util.Date getDateEntry() {   
		if( getNull_DateEntry() ) {
			return DEFAULT_DateEntry;
		}
        return dateEntry.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateEntry(java.util.Date)  
     */  
    @Override   
    public void setDateEntry( java.util.Date value ) {   
        dateEntry = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateEntry()  
     */  
    @Override   
    public boolean getNull_DateEntry() {   
        return dateEntry == null || dateEntry.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateEntry()  
     */  
    @Override   
    public void setNull_DateEntry() {   
        dateEntry = null;   
    }  
	/**
	 * Stored apart from getDateEntry; setting one dateEntry field never changes another.
	 */
	@Override   
    public java.util.Date getDateEntryOvertime() {   
		if( getNull_DateEntryOvertime() ) {
			return DEFAULT_DateEntryOvertime;
		}
        return dateEntryOvertime.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateEntryOvertime(java.util.Date)  
     */  
    @Override   
    public void setDateEntryOvertime( java.util.Date value ) {   
        dateEntryOvertime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateEntryOvertime()  
     */  
    @Override   
    public boolean getNull_DateEntryOvertime() {   
        return dateEntryOvertime == null || dateEntryOvertime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateEntryOvertime()  
     */  
    @Override   
    public void setNull_DateEntryOvertime() {   
        dateEntryOvertime = null;   
    }  
	@Override   
    public java.util.Date getDateEntryHoliday() {   
		if( getNull_DateEntryHoliday() ) {
			return DEFAULT_DateEntryHoliday;
		}
        return dateEntryHoliday.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateEntryHoliday(java.util.Date)  
     */  
    @Override   
    public void setDateEntryHoliday( java.util.Date value ) {   
        dateEntryHoliday = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateEntryHoliday()  
     */  
    @Override   
    public boolean getNull_DateEntryHoliday() {   
        return dateEntryHoliday == null || dateEntryHoliday.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateEntryHoliday()  
     */  
    @Override   
    public void setNull_DateEntryHoliday() {   
        dateEntryHoliday = null;   
    }  
	@Override   
    public java.util.Date getDateEntryFlexibleTime() {   
		if( getNull_DateEntryFlexibleTime() ) {
			return DEFAULT_DateEntryFlexibleTime;
		}
        return dateEntryFlexibleTime.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateEntryFlexibleTime(java.util.Date)  
     */  
    @Override   
    public void setDateEntryFlexibleTime( java.util.Date value ) {   
        dateEntryFlexibleTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateEntryFlexibleTime()  
     */  
    @Override   
    public boolean getNull_DateEntryFlexibleTime() {   
        return dateEntryFlexibleTime == null || dateEntryFlexibleTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateEntryFlexibleTime()  
     */  
    @Override   
    public void setNull_DateEntryFlexibleTime() {   
        dateEntryFlexibleTime = null;   
    }  
	@Override   
    public java.util.Date getDateEntrySpecialTime() {   
		if( getNull_DateEntrySpecialTime() ) {
			return DEFAULT_DateEntrySpecialTime;
		}
        return dateEntrySpecialTime.dateValue();   
    }   
       
    /**  
     * @see Employee#setDateEntrySpecialTime(java.util.Date)  
     */  
    @Override   
    public void setDateEntrySpecialTime( java.util.Date value ) {   
        dateEntrySpecialTime = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_DateEntrySpecialTime()  
     */  
    @Override   
    public boolean getNull_DateEntrySpecialTime() {   
        return dateEntrySpecialTime == null || dateEntrySpecialTime.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_DateEntrySpecialTime()  
     */  
    @Override   
    public void setNull_DateEntrySpecialTime() {   
        dateEntrySpecialTime = null;   
    }  
	/**
	 * Returns the wrapper's dateValue or DEFAULT_TrackingRestriction when absent.
	 */
	@Override   
    public java.util.Date getTrackingRestriction() {   
		if( getNull_TrackingRestriction() ) {
			return DEFAULT_TrackingRestriction;
		}
        return trackingRestriction.dateValue();   
    }   
       
    /**  
     * @see Employee#setTrackingRestriction(java.util.Date)  
     */  
    @Override   
    public void setTrackingRestriction( java.util.Date value ) {   
        trackingRestriction = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_TrackingRestriction()  
     */  
    @Override   
    public boolean getNull_TrackingRestriction() {   
        return trackingRestriction == null || trackingRestriction.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_TrackingRestriction()  
     */  
    @Override   
    public void setNull_TrackingRestriction() {   
        trackingRestriction = null;   
    }  
	@Override   
    public java.util.Date getTrackingRestrictionPrev() {   
		if( getNull_TrackingRestrictionPrev() ) {
			return DEFAULT_TrackingRestrictionPrev;
		}
        return trackingRestrictionPrev.dateValue();   
    }   
       
    /**  
     * @see Employee#setTrackingRestrictionPrev(java.util.Date)  
     */  
    @Override   
    public void setTrackingRestrictionPrev( java.util.Date value ) {   
        // Writes only trackingRestrictionPrev; nothing here moves the old trackingRestriction
        // value into this field when that one changes.
        trackingRestrictionPrev = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_TrackingRestrictionPrev()  
     */  
    @Override   
    public boolean getNull_TrackingRestrictionPrev() {   
        return trackingRestrictionPrev == null || trackingRestrictionPrev.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_TrackingRestrictionPrev()  
     */  
    @Override   
    public void setNull_TrackingRestrictionPrev() {   
        trackingRestrictionPrev = null;   
    }  
	/**
	 * Collection attribute returned through collectionValue, or DEFAULT_Bank when absent.
	 */
	@Override   
    public Collection getBank() {   
		if( getNull_Bank() ) {
			return DEFAULT_Bank;
		}
        return bank.collectionValue();   
    }   
       
    /**  
     * @see Employee#setBank(java.util.Collection)  
     */  
    @Override   
    public void setBank( Collection value ) {   
        bank = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Bank()  
     */  
    @Override   
    public boolean getNull_Bank() {   
        return bank == null || bank.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Bank()  
     */  
    @Override   
    public void setNull_Bank() {   
        bank = null;   
    }  
	/**
	 * Same collection handling as bank and unit, with its own DEFAULT_Contracts fallback.
	 */
	@Override   
    public Collection getContracts() {   
		if( getNull_Contracts() ) {
			return DEFAULT_Contracts;
		}
        return contracts.collectionValue();   
    }   
       
    /**  
     * @see Employee#setContracts(java.util.Collection)  
     */  
    @Override   
    public void setContracts( Collection value ) {   
        contracts = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Contracts()  
     */  
    @Override   
    public boolean getNull_Contracts() {   
        return contracts == null || contracts.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Contracts()  
     */  
    @Override   
    public void setNull_Contracts() {   
        contracts = null;   
    }  
	/**
	 * Last collection attribute; like the others, an empty collection still counts as present for
	 * has("link").
	 */
	@Override   
    public Collection getLink() {   
		if( getNull_Link() ) {
			return DEFAULT_Link;
		}
        return link.collectionValue();   
    }   
       
    /**  
     * @see Employee#setLink(java.util.Collection)  
     */  
    @Override   
    public void setLink( Collection value ) {   
        link = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Link()  
     */  
    @Override   
    public boolean getNull_Link() {   
        return link == null || link.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Link()  
     */  
    @Override   
    public void setNull_Link() {   
        link = null;   
    }  
	/**
	 * Free text with a DEFAULT_Note fallback; the length is not limited here.
	 */
	@Override   
    public String getNote() {   
		if( getNull_Note() ) {
			return DEFAULT_Note;
		}
        return note.stringValue();   
    }   
       
    /**  
     * @see Employee#setNote(java.lang.String)  
     */  
    @Override   
    public void setNote( String value ) {   
        note = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Note()  
     */  
    @Override   
    public boolean getNull_Note() {   
        return note == null || note.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Note()  
     */  
    @Override   
    public void setNull_Note() {   
        note = null;   
    }  
	/**
	 * Text attribute returned from the wrapper, or DEFAULT_Pop3Username when absent.
	 */
	@Override   
    public String getPop3Username() {   
		if( getNull_Pop3Username() ) {
			return DEFAULT_Pop3Username;
		}
        return pop3Username.stringValue();   
    }   
       
    /**  
     * @see Employee#setPop3Username(java.lang.String)  
     */  
    @Override   
    public void setPop3Username( String value ) {   
        pop3Username = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Pop3Username()  
     */  
    @Override   
    public boolean getNull_Pop3Username() {   
        return pop3Username == null || pop3Username.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Pop3Username()  
     */  
    @Override   
    public void setNull_Pop3Username() {   
        pop3Username = null;   
    }  
	/**
	 * Handled exactly like the other string attributes: the wrapper's stringValue, or
	 * DEFAULT_Pop3Password when absent.
	 */
	@Override   
    public String getPop3Password() {   
		if( getNull_Pop3Password() ) {
			return DEFAULT_Pop3Password;
		}
        return pop3Password.stringValue();   
    }   
       
    /**  
     * @see Employee#setPop3Password(java.lang.String)  
     */  
    @Override   
    public void setPop3Password( String value ) {   
        pop3Password = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Pop3Password()  
     */  
    @Override   
    public boolean getNull_Pop3Password() {   
        return pop3Password == null || pop3Password.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Pop3Password()  
     */  
    @Override   
    public void setNull_Pop3Password() {   
        pop3Password = null;   
    }  
	/**
	 * Boolean with a false fallback, so an unset value and a stored false both read false here.
	 */
	@Override   
    public boolean getImportUseDefault() {   
		if( getNull_ImportUseDefault() ) {
			return false;
		}
        return importUseDefault.booleanValue();   
    }   
       
    /**  
     * @see Employee#setImportUseDefault(boolean)  
     */  
    @Override   
    public void setImportUseDefault( boolean value ) {   
        importUseDefault = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_ImportUseDefault()  
     */  
    @Override   
    public boolean getNull_ImportUseDefault() {   
        return importUseDefault == null || importUseDefault.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_ImportUseDefault()  
     */  
    @Override   
    public void setNull_ImportUseDefault() {   
        importUseDefault = null;   
    }  
	/**
	 * Text attribute; it is stored and returned without parsing, and the port is kept separately
	 * in pop3Port.
	 */
	@Override   
    public String getPop3Server() {   
		if( getNull_Pop3Server() ) {
			return DEFAULT_Pop3Server;
		}
        return pop3Server.stringValue();   
    }   
       
    /**  
     * @see Employee#setPop3Server(java.lang.String)  
     */  
    @Override   
    public void setPop3Server( String value ) {   
        pop3Server = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Pop3Server()  
     */  
    @Override   
    public boolean getNull_Pop3Server() {   
        return pop3Server == null || pop3Server.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Pop3Server()  
     */  
    @Override   
    public void setNull_Pop3Server() {   
        pop3Server = null;   
    }  
	/**
	 * Int attribute that returns 0 when absent. Example: after setPop3Port(995) it returns the
	 * wrapper's intValue; after setNull_Pop3Port it returns 0 and has("pop3Port") is false.
	 */
	@Override   
    public int getPop3Port() {   
		if( getNull_Pop3Port() ) {
			return 0;
		}
        return pop3Port.intValue();   
    }   
       
    /**  
     * @see Employee#setPop3Port(int)  
     */  
    @Override   
    public void setPop3Port( int value ) {   
        pop3Port = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_Pop3Port()  
     */  
    @Override   
    public boolean getNull_Pop3Port() {   
        return pop3Port == null || pop3Port.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_Pop3Port()  
     */  
    @Override   
    public void setNull_Pop3Port() {   
        pop3Port = null;   
    }  
	/**
	 * Int attribute with the same 0 fallback. No mapping from the number to a meaning is done in
	 * this class.
	 */
	@Override   
    public int getOnReceiption() {   
		if( getNull_OnReceiption() ) {
			return 0;
		}
        return onReceiption.intValue();   
    }   
       
    /**  
     * @see Employee#setOnReceiption(int)  
     */  
    @Override   
    public void setOnReceiption( int value ) {   
        onReceiption = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_OnReceiption()  
     */  
    @Override   
    public boolean getNull_OnReceiption() {   
        return onReceiption == null || onReceiption.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_OnReceiption()  
     */  
    @Override   
    public void setNull_OnReceiption() {   
        onReceiption = null;   
    }  
	/**
	 * Int attribute returning 0 when absent, so a stored limit of 0 is told apart from an unset
	 * one only through getNull_ImportSizeLimit.
	 */
	@Override   
    public int getImportSizeLimit() {   
		if( getNull_ImportSizeLimit() ) {
			return 0;
		}
        return importSizeLimit.intValue();   
    }   
       
    /**  
     * @see Employee#setImportSizeLimit(int)  
     */  
    @Override   
    public void setImportSizeLimit( int value ) {   
        importSizeLimit = new SnapshotValue( value );   
    }   
  
	/**  
     * @see Employee#getNull_ImportSizeLimit()  
     */  
    @Override   
    public boolean getNull_ImportSizeLimit() {   
        return importSizeLimit == null || importSizeLimit.isNull();   
    }   
       
    /**  
     * @see Employee#setNull_ImportSizeLimit()  
     */  
    @Override   
    public void setNull_ImportSizeLimit() {   
        // Last of the 58 clear methods; has("importSizeLimit") turns false afterwards.
        importSizeLimit = null;   
    }  

	/**
	 * The identifier is the employee attribute itself, so a snapshot with no employee value
	 * reports DEFAULT_Employee as its id.
	 */
	@Override
	public String getId() {
		return getEmployee();
	}
	public void setId( String value ) {
		setEmployee( value );
	}
	/**
	 * Tells whether the named field holds a wrapper at all, whatever the wrapper contains, so it
	 * answers whether the attribute was set rather than whether it is non-null. Names are the
	 * field names, starting with a lowercase letter, such as "firstName", and are compared
	 * case-sensitively. An unknown name returns false, and a null argument throws
	 * NullPointerException at the first equals call.
	 */
	@Override
	public boolean has( String field ) {
		// Each branch returns at once. Since all 58 names are different, at most one branch can
		// match, and the order only affects how many comparisons run.
		if( field.equals( "employee" ) ) {
			return employee!=null;
        }
		if( field.equals( "personalNumber" ) ) {
			return personalNumber!=null;
        }
		if( field.equals( "active" ) ) {
			return active!=null;
        }
		if( field.equals( "usergroup" ) ) {
			return usergroup!=null;
        }
		if( field.equals( "unit" ) ) {
			return unit!=null;
        }
		if( field.equals( "login" ) ) {
			return login!=null;
        }
		if( field.equals( "status" ) ) {
			return status!=null;
        }
		if( field.equals( "filiale" ) ) {
			return filiale!=null;
        }
		if( field.equals( "gender" ) ) {
			return gender!=null;
        }
		if( field.equals( "title" ) ) {
			return title!=null;
        }
		if( field.equals( "name" ) ) {
			return name!=null;
        }
		if( field.equals( "firstName" ) ) {
			return firstName!=null;
        }
		if( field.equals( "language" ) ) {
			return language!=null;
        }
		if( field.equals( "skills" ) ) {
			return skills!=null;
        }
		if( field.equals( "address" ) ) {
			return address!=null;
        }
		if( field.equals( "postalCode" ) ) {
			return postalCode!=null;
        }
		if( field.equals( "city" ) ) {
			return city!=null;
        }
		if( field.equals( "country" ) ) {
			return country!=null;
        }
		if( field.equals( "workPhone" ) ) {
			return workPhone!=null;
        }
		if( field.equals( "homePhone" ) ) {
			return homePhone!=null;
        }
		if( field.equals( "handy" ) ) {
			return handy!=null;
        }
		if( field.equals( "email" ) ) {
			return email!=null;
        }
		if( field.equals( "department" ) ) {
			return department!=null;
        }
		if( field.equals( "function" ) ) {
			return function!=null;
        }
		if( field.equals( "costCenter" ) ) {
			return costCenter!=null;
        }
		if( field.equals( "salary" ) ) {
			return salary!=null;
        }
		if( field.equals( "internalPrice" ) ) {
			return internalPrice!=null;
        }
		if( field.equals( "externalPrice" ) ) {
			return externalPrice!=null;
        }
		if( field.equals( "birthdate" ) ) {
			return birthdate!=null;
        }
		if( field.equals( "dateHired" ) ) {
			return dateHired!=null;
        }
		if( field.equals( "maxCapability" ) ) {
			return maxCapability!=null;
        }
		if( field.equals( "workTime" ) ) {
			return workTime!=null;
        }
		if( field.equals( "overtime" ) ) {
			return overtime!=null;
        }
		if( field.equals( "overtimeTopical" ) ) {
			return overtimeTopical!=null;
        }
		if( field.equals( "holiday" ) ) {
			return holiday!=null;
        }
		if( field.equals( "holidayTopical" ) ) {
			return holidayTopical!=null;
        }
		if( field.equals( "flexibleTime" ) ) {
			return flexibleTime!=null;
        }
		if( field.equals( "specialTime" ) ) {
			return specialTime!=null;
        }
		if( field.equals( "timeStorage" ) ) {
			return timeStorage!=null;
        }
		if( field.equals( "payedOffTime" ) ) {
			return payedOffTime!=null;
        }
		if( field.equals( "dateEntry" ) ) {
			return dateEntry!=null;
        }
		if( field.equals( "dateEntryOvertime" ) ) {
			return dateEntryOvertime!=null;
        }
		if( field.equals( "dateEntryHoliday" ) ) {
			return dateEntryHoliday!=null;
        }
		if( field.equals( "dateEntryFlexibleTime" ) ) {
			return dateEntryFlexibleTime!=null;
        }
		if( field.equals( "dateEntrySpecialTime" ) ) {
			return dateEntrySpecialTime!=null;
        }
		if( field.equals( "trackingRestriction" ) ) {
			return trackingRestriction!=null;
        }
		if( field.equals( "trackingRestrictionPrev" ) ) {
			return trackingRestrictionPrev!=null;
        }
		if( field.equals( "bank" ) ) {
			return bank!=null;
        }
		if( field.equals( "contracts" ) ) {
			return contracts!=null;
        }
		if( field.equals( "link" ) ) {
			return link!=null;
        }
		if( field.equals( "note" ) ) {
			return note!=null;
        }
		if( field.equals( "pop3Username" ) ) {
			return pop3Username!=null;
        }
		if( field.equals( "pop3Password" ) ) {
			return pop3Password!=null;
        }
		if( field.equals( "importUseDefault" ) ) {
			return importUseDefault!=null;
        }
		if( field.equals( "pop3Server" ) ) {
			return pop3Server!=null;
        }
		if( field.equals( "pop3Port" ) ) {
			return pop3Port!=null;
        }
		if( field.equals( "onReceiption" ) ) {
			return onReceiption!=null;
        }
		if( field.equals( "importSizeLimit" ) ) {
			return importSizeLimit!=null;
        }
		// Reached for any name that matches none of the 58 attributes, including names that differ
		// only in case, such as "Employee".
		return false;
	}

	@Override
	public EntityType getEntityType() {
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	/**
	 * Empty body: calling save leaves the fields as they are and has no other effect here.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
	}

	/**
	 * Ignores the update hints and, like the plain save, has an empty body.
	 */
	@Override
	public void save(UpdateHints updateHints) throws ApplicationException,
			DatastoreException {
	}

	/**
	 * Empty body, so the snapshot keeps all its values after remove.
	 */
	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * Fixed answer that does not depend on any field.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}

	/**
	 * Always reports updates as allowed, whatever the field values are.
	 */
	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption(boolean includeType) {
		return null;
	}

	/**
	 * Leaves every field unchanged, so values set on the snapshot survive a reload call.
	 */
	@Override
	public void reload() throws DatastoreException {
	}

	/**
	 * Overloads rather than overrides Object.equals because its parameter is Entity, so calls made
	 * through equals(Object) never reach this method.
	 */
	public boolean equals(Entity entity) {
		return false;
	}

	/**
	 * Reports false for every instance, whichever constructor built it.
	 */
	public boolean isPersistent() {
		return false;
	}

	/**
	 * Fixed answer, independent of any field or access-rights object.
	 */
	@Override
	public boolean getReadAllowed() {
		return true;
	}

	@Override
	public View createView(Application application) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	/**
	 * Ignores its argument, so a later getIndividualAccessRights call still returns null.
	 */
	@Override
	public void setIndividualAccessRights(
			IndividualAccessRights individualAccessRights) {
	}

	/**
	 * Always false, which fits setIndividualAccessRights never storing anything.
	 */
	@Override
	public boolean rightsHaveChanged() {
		return false;
	}

}
