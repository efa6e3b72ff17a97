/*
 * Represents one employee record whose properties all live in the data holder inherited from
 * AbstractEntityImpl, which each method reads or writes by string key; the class keeps no fields
 * of its own. The four constructors differ only in where that holder comes from: one passed in,
 * one wrapping a Document, a fresh SimpleNamedDataSupport, or whatever a template entity's
 * getData() returns. Each constructor passes the realm type EMPLOYEE and the label "Employee" to
 * the base constructor. Every property then has four methods on one key: a typed getter, a setter,
 * getNull_ to test for a null entry, and setNull_ to clear it. getId and setId reuse the Employee
 * property, so the id is stored data like any other entry.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;
import java.util.Date;

/**
 * Because no state is kept here, the key strings are what tie this class to stored records. A key
 * must match the name used wherever the same record is read or written elsewhere, and a property
 * is reachable through this class only if some method below names its key.
 */
public class EmployeeImpl extends AbstractEntityImpl implements Employee {

  /**
   * Wraps a holder the caller has already built and filled. The realm type and label are the same
   * in every constructor, so all four produce an entity of the same kind and differ only in their
   * backing data.
   */
  public EmployeeImpl( EntityRealm _realm, NamedDataSupport _data ) {
    super( _realm, PMKernelEntityRealmType.EMPLOYEE, _data, "Employee" );
  }

  /**
   * Backs the entity with a document through a DocumentNamedDataSupport. The cast runs while the
   * arguments are evaluated, so a realm that is not an AbstractEntityRealm throws
   * ClassCastException before the base constructor is reached.
   */
  public EmployeeImpl( EntityRealm _realm, Document _document ) {
    super( _realm, PMKernelEntityRealmType.EMPLOYEE,
        new DocumentNamedDataSupport( (AbstractEntityRealm) _realm, _document ),
        "Employee" );
  }

  /**
   * Starts from a SimpleNamedDataSupport created right here, so at construction time this entity
   * shares its holder with no other object and is not bound to any document.
   */
  public EmployeeImpl( EntityRealm _realm ) {
    super( _realm, PMKernelEntityRealmType.EMPLOYEE, new SimpleNamedDataSupport(),
        "Employee" );
  }

  /**
   * Takes its holder from the template entity, so a null template throws NullPointerException at
   * getData(). This constructor makes no copy of its own, so whether later setters also change the
   * template depends on what getData() returns.
   */
  public EmployeeImpl( EntityRealm _realm, AbstractEntityImpl _templateEntity ) {
    super( _realm, PMKernelEntityRealmType.EMPLOYEE, _templateEntity.getData(),
        "Employee" );
  }

  /**
   * The "Employee" key doubles as the entity id through getId and setId below, so renaming this
   * key changes where the id is stored as well.
   */
  public String getEmployee() {
    return data.stringValue( "Employee" );
  }

  /**
   * Also changes the entity id, because setId delegates here. For example, setEmployee("E17")
   * makes getId() read the same "E17" entry.
   */
  public void setEmployee( String _Employee ) {
    data.setValue( "Employee", _Employee );
  }

  /**
   * Every property has a getNull_ and setNull_ pair on the same key as its getter and setter. A
   * typo in any one of the four strings would make that method act on a different entry from the
   * other three.
   */
  public boolean getNull_Employee() {
    return data.getNull( "Employee" );
  }

  public void setNull_Employee() {
    data.setNull( "Employee" );
  }

  /**
   * PersonalNumber is a separate entry from the Employee key, so changing it leaves getId()
   * untouched.
   */
  public String getPersonalNumber() {
    return data.stringValue( "PersonalNumber" );
  }

  public void setPersonalNumber( String _PersonalNumber ) {
    data.setValue( "PersonalNumber", _PersonalNumber );
  }

  public boolean getNull_PersonalNumber() {
    return data.getNull( "PersonalNumber" );
  }

  public void setNull_PersonalNumber() {
    data.setNull( "PersonalNumber" );
  }

  /**
   * Returns a primitive boolean, which cannot carry null. To tell a cleared Active entry from
   * false, check getNull_Active first.
   */
  public boolean getActive() {
    return data.booleanValue( "Active" );
  }

  public void setActive( boolean _Active ) {
    data.setValue( "Active", _Active );
  }

  public boolean getNull_Active() {
    return data.getNull( "Active" );
  }

  /**
   * Clearing through this method is the only way to leave the flag unset, because setActive takes
   * a primitive and cannot be passed null.
   */
  public void setNull_Active() {
    data.setNull( "Active" );
  }

  public String getUsergroup() {
    return data.stringValue( "Usergroup" );
  }

  public void setUsergroup( String _Usergroup ) {
    data.setValue( "Usergroup", _Usergroup );
  }

  public boolean getNull_Usergroup() {
    return data.getNull( "Usergroup" );
  }

  public void setNull_Usergroup() {
    data.setNull( "Usergroup" );
  }

  /**
   * Returns a raw Collection, so the element type is not checked at compile time. Callers must
   * cast each element to whatever type was stored under "Unit".
   */
  public Collection getUnit() {
    return data.collectionValue( "Unit" );
  }

  /**
   * A null argument here still goes to setValue rather than setNull. Use setNull_Unit when the
   * entry is meant to be cleared explicitly.
   */
  public void setUnit( Collection _Unit ) {
    data.setValue( "Unit", _Unit );
  }

  public boolean getNull_Unit() {
    return data.getNull( "Unit" );
  }

  public void setNull_Unit() {
    data.setNull( "Unit" );
  }

  public String getLogin() {
    return data.stringValue( "Login" );
  }

  public void setLogin( String _Login ) {
    data.setValue( "Login", _Login );
  }

  public boolean getNull_Login() {
    return data.getNull( "Login" );
  }

  public void setNull_Login() {
    data.setNull( "Login" );
  }

  public String getStatus() {
    return data.stringValue( "Status" );
  }

  public void setStatus( String _Status ) {
    data.setValue( "Status", _Status );
  }

  public boolean getNull_Status() {
    return data.getNull( "Status" );
  }

  public void setNull_Status() {
    data.setNull( "Status" );
  }

  /**
   * Uses the same key text as HolydayFields.FIELD_FILIALE. If either spelling is renamed, keep the
   * two in step.
   */
  public String getFiliale() {
    return data.stringValue( "Filiale" );
  }

  public void setFiliale( String _Filiale ) {
    data.setValue( "Filiale", _Filiale );
  }

  public boolean getNull_Filiale() {
    return data.getNull( "Filiale" );
  }

  public void setNull_Filiale() {
    data.setNull( "Filiale" );
  }

  public String getGender() {
    return data.stringValue( "Gender" );
  }

  public void setGender( String _Gender ) {
    data.setValue( "Gender", _Gender );
  }

  public boolean getNull_Gender() {
    return data.getNull( "Gender" );
  }

  public void setNull_Gender() {
    data.setNull( "Gender" );
  }

  public String getTitle() {
    return data.stringValue( "Title" );
  }

  public void setTitle( String _Title ) {
    data.setValue( "Title", _Title );
  }

  public boolean getNull_Title() {
    return data.getNull( "Title" );
  }

  public void setNull_Title() {
    data.setNull( "Title" );
  }

  /**
   * Name, FirstName and Title are three separate entries. Nothing in this class joins them, and
   * none of them feeds getId().
   */
  public String getName() {
    return data.stringValue( "Name" );
  }

  public void setName( String _Name ) {
    data.setValue( "Name", _Name );
  }

  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }

  public void setNull_Name() {
    data.setNull( "Name" );
  }

  public String getFirstName() {
    return data.stringValue( "FirstName" );
  }

  public void setFirstName( String _FirstName ) {
    data.setValue( "FirstName", _FirstName );
  }

  public boolean getNull_FirstName() {
    return data.getNull( "FirstName" );
  }

  public void setNull_FirstName() {
    data.setNull( "FirstName" );
  }

  public String getLanguage() {
    return data.stringValue( "Language" );
  }

  public void setLanguage( String _Language ) {
    data.setValue( "Language", _Language );
  }

  public boolean getNull_Language() {
    return data.getNull( "Language" );
  }

  public void setNull_Language() {
    data.setNull( "Language" );
  }

  /**
   * Skills is a raw collection like Unit, Bank, Contracts and Link. setSkills passes the caller's
   * collection object itself to setValue and makes no copy in this method.
   */
  public Collection getSkills() {
    return data.collectionValue( "Skills" );
  }

  public void setSkills( Collection _Skills ) {
    data.setValue( "Skills", _Skills );
  }

  public boolean getNull_Skills() {
    return data.getNull( "Skills" );
  }

  public void setNull_Skills() {
    data.setNull( "Skills" );
  }

  public String getAddress() {
    return data.stringValue( "Address" );
  }

  public void setAddress( String _Address ) {
    data.setValue( "Address", _Address );
  }

  public boolean getNull_Address() {
    return data.getNull( "Address" );
  }

  public void setNull_Address() {
    data.setNull( "Address" );
  }

  public String getPostalCode() {
    return data.stringValue( "PostalCode" );
  }

  public void setPostalCode( String _PostalCode ) {
    data.setValue( "PostalCode", _PostalCode );
  }

  public boolean getNull_PostalCode() {
    return data.getNull( "PostalCode" );
  }

  public void setNull_PostalCode() {
    data.setNull( "PostalCode" );
  }

  public String getCity() {
    return data.stringValue( "City" );
  }

  public void setCity( String _City ) {
    data.setValue( "City", _City );
  }

  public boolean getNull_City() {
    return data.getNull( "City" );
  }

  public void setNull_City() {
    data.setNull( "City" );
  }

  public String getCountry() {
    return data.stringValue( "Country" );
  }

  public void setCountry( String _Country ) {
    data.setValue( "Country", _Country );
  }

  public boolean getNull_Country() {
    return data.getNull( "Country" );
  }

  public void setNull_Country() {
    data.setNull( "Country" );
  }

  public String getWorkPhone() {
    return data.stringValue( "WorkPhone" );
  }

  public void setWorkPhone( String _WorkPhone ) {
    data.setValue( "WorkPhone", _WorkPhone );
  }

  public boolean getNull_WorkPhone() {
    return data.getNull( "WorkPhone" );
  }

  public void setNull_WorkPhone() {
    data.setNull( "WorkPhone" );
  }

  public String getHomePhone() {
    return data.stringValue( "HomePhone" );
  }

  public void setHomePhone( String _HomePhone ) {
    data.setValue( "HomePhone", _HomePhone );
  }

  public boolean getNull_HomePhone() {
    return data.getNull( "HomePhone" );
  }

  public void setNull_HomePhone() {
    data.setNull( "HomePhone" );
  }

  public String getHandy() {
    return data.stringValue( "Handy" );
  }

  public void setHandy( String _Handy ) {
    data.setValue( "Handy", _Handy );
  }

  public boolean getNull_Handy() {
    return data.getNull( "Handy" );
  }

  public void setNull_Handy() {
    data.setNull( "Handy" );
  }

  public String getEmail() {
    return data.stringValue( "Email" );
  }

  public void setEmail( String _Email ) {
    data.setValue( "Email", _Email );
  }

  public boolean getNull_Email() {
    return data.getNull( "Email" );
  }

  public void setNull_Email() {
    data.setNull( "Email" );
  }

  public String getDepartment() {
    return data.stringValue( "Department" );
  }

  public void setDepartment( String _Department ) {
    data.setValue( "Department", _Department );
  }

  public boolean getNull_Department() {
    return data.getNull( "Department" );
  }

  public void setNull_Department() {
    data.setNull( "Department" );
  }

  public String getFunction() {
    return data.stringValue( "Function" );
  }

  public void setFunction( String _Function ) {
    data.setValue( "Function", _Function );
  }

  public boolean getNull_Function() {
    return data.getNull( "Function" );
  }

  public void setNull_Function() {
    data.setNull( "Function" );
  }

  public String getCostCenter() {
    return data.stringValue( "CostCenter" );
  }

  public void setCostCenter( String _CostCenter ) {
    data.setValue( "CostCenter", _CostCenter );
  }

  public boolean getNull_CostCenter() {
    return data.getNull( "CostCenter" );
  }

  public void setNull_CostCenter() {
    data.setNull( "CostCenter" );
  }

  /**
   * The double getters (Salary, the prices, the time totals and MaxCapability) return primitives,
   * so an unset entry cannot show up in the return value. Check the matching getNull_ method
   * before using the number in sums.
   */
  public double getSalary() {
    return data.doubleValue( "Salary" );
  }

  /**
   * A double holds money inexactly: 0.1 + 0.2 gives 0.30000000000000004. Round stored amounts
   * before comparing them or adding them up.
   */
  public void setSalary( double _Salary ) {
    data.setValue( "Salary", _Salary );
  }

  public boolean getNull_Salary() {
    return data.getNull( "Salary" );
  }

  public void setNull_Salary() {
    data.setNull( "Salary" );
  }

  /**
   * InternalPrice and ExternalPrice are independent entries. Nothing here checks one against the
   * other or against Salary.
   */
  public double getInternalPrice() {
    return data.doubleValue( "InternalPrice" );
  }

  public void setInternalPrice( double _InternalPrice ) {
    data.setValue( "InternalPrice", _InternalPrice );
  }

  public boolean getNull_InternalPrice() {
    return data.getNull( "InternalPrice" );
  }

  public void setNull_InternalPrice() {
    data.setNull( "InternalPrice" );
  }

  public double getExternalPrice() {
    return data.doubleValue( "ExternalPrice" );
  }

  public void setExternalPrice( double _ExternalPrice ) {
    data.setValue( "ExternalPrice", _ExternalPrice );
  }

  public boolean getNull_ExternalPrice() {
    return data.getNull( "ExternalPrice" );
  }

  public void setNull_ExternalPrice() {
    data.setNull( "ExternalPrice" );
  }

  /**
   * Dates pass straight between caller and holder. This class applies no time zone or day
   * truncation, so any such rule has to be applied by callers.
   */
  public Date getBirthdate() {
    return data.dateValue( "Birthdate" );
  }

  public void setBirthdate( Date _Birthdate ) {
    data.setValue( "Birthdate", _Birthdate );
  }

  public boolean getNull_Birthdate() {
    return data.getNull( "Birthdate" );
  }

  public void setNull_Birthdate() {
    data.setNull( "Birthdate" );
  }

  /**
   * DateHired, Birthdate and the DateEntry fields are not checked against one another, so the
   * class does not enforce any order between them.
   */
  public Date getDateHired() {
    return data.dateValue( "DateHired" );
  }

  public void setDateHired( Date _DateHired ) {
    data.setValue( "DateHired", _DateHired );
  }

  public boolean getNull_DateHired() {
    return data.getNull( "DateHired" );
  }

  public void setNull_DateHired() {
    data.setNull( "DateHired" );
  }

  public double getMaxCapability() {
    return data.doubleValue( "MaxCapability" );
  }

  /**
   * No range check is made: negative, infinite or NaN values reach setValue unchanged.
   */
  public void setMaxCapability( double _MaxCapability ) {
    data.setValue( "MaxCapability", _MaxCapability );
  }

  public boolean getNull_MaxCapability() {
    return data.getNull( "MaxCapability" );
  }

  public void setNull_MaxCapability() {
    data.setNull( "MaxCapability" );
  }

  public double getWorkTime() {
    return data.doubleValue( "WorkTime" );
  }

  public void setWorkTime( double _WorkTime ) {
    data.setValue( "WorkTime", _WorkTime );
  }

  public boolean getNull_WorkTime() {
    return data.getNull( "WorkTime" );
  }

  public void setNull_WorkTime() {
    data.setNull( "WorkTime" );
  }

  public double getOvertime() {
    return data.doubleValue( "Overtime" );
  }

  public void setOvertime( double _Overtime ) {
    data.setValue( "Overtime", _Overtime );
  }

  public boolean getNull_Overtime() {
    return data.getNull( "Overtime" );
  }

  public void setNull_Overtime() {
    data.setNull( "Overtime" );
  }

  /**
   * Overtime and OvertimeTopical are separate entries, as are Holiday and HolidayTopical. Neither
   * is computed from the other here, so any relation between them is kept outside this class.
   */
  public double getOvertimeTopical() {
    return data.doubleValue( "OvertimeTopical" );
  }

  public void setOvertimeTopical( double _OvertimeTopical ) {
    data.setValue( "OvertimeTopical", _OvertimeTopical );
  }

  public boolean getNull_OvertimeTopical() {
    return data.getNull( "OvertimeTopical" );
  }

  public void setNull_OvertimeTopical() {
    data.setNull( "OvertimeTopical" );
  }

  public double getHoliday() {
    return data.doubleValue( "Holiday" );
  }

  public void setHoliday( double _Holiday ) {
    data.setValue( "Holiday", _Holiday );
  }

  public boolean getNull_Holiday() {
    return data.getNull( "Holiday" );
  }

  public void setNull_Holiday() {
    data.setNull( "Holiday" );
  }

  public double getHolidayTopical() {
    return data.doubleValue( "HolidayTopical" );
  }

  public void setHolidayTopical( double _HolidayTopical ) {
    data.setValue( "HolidayTopical", _HolidayTopical );
  }

  public boolean getNull_HolidayTopical() {
    return data.getNull( "HolidayTopical" );
  }

  public void setNull_HolidayTopical() {
    data.setNull( "HolidayTopical" );
  }

  /**
   * FlexibleTime, SpecialTime, TimeStorage and PayedOffTime are stored and returned as plain
   * doubles, with no unit or rounding applied in this class.
   */
  public double getFlexibleTime() {
    return data.doubleValue( "FlexibleTime" );
  }

  public void setFlexibleTime( double _FlexibleTime ) {
    data.setValue( "FlexibleTime", _FlexibleTime );
  }

  public boolean getNull_FlexibleTime() {
    return data.getNull( "FlexibleTime" );
  }

  public void setNull_FlexibleTime() {
    data.setNull( "FlexibleTime" );
  }

  public double getSpecialTime() {
    return data.doubleValue( "SpecialTime" );
  }

  public void setSpecialTime( double _SpecialTime ) {
    data.setValue( "SpecialTime", _SpecialTime );
  }

  public boolean getNull_SpecialTime() {
    return data.getNull( "SpecialTime" );
  }

  public void setNull_SpecialTime() {
    data.setNull( "SpecialTime" );
  }

  public double getTimeStorage() {
    return data.doubleValue( "TimeStorage" );
  }

  public void setTimeStorage( double _TimeStorage ) {
    data.setValue( "TimeStorage", _TimeStorage );
  }

  public boolean getNull_TimeStorage() {
    return data.getNull( "TimeStorage" );
  }

  public void setNull_TimeStorage() {
    data.setNull( "TimeStorage" );
  }

  public double getPayedOffTime() {
    return data.doubleValue( "PayedOffTime" );
  }

  public void setPayedOffTime( double _PayedOffTime ) {
    data.setValue( "PayedOffTime", _PayedOffTime );
  }

  public boolean getNull_PayedOffTime() {
    return data.getNull( "PayedOffTime" );
  }

  public void setNull_PayedOffTime() {
    data.setNull( "PayedOffTime" );
  }

  /**
   * DateEntry and the four DateEntry fields below it are independent Date entries. Setting one
   * leaves the others, and the matching time totals, untouched.
   */
  public Date getDateEntry() {
    return data.dateValue( "DateEntry" );
  }

  public void setDateEntry( Date _DateEntry ) {
    data.setValue( "DateEntry", _DateEntry );
  }

  public boolean getNull_DateEntry() {
    return data.getNull( "DateEntry" );
  }

  public void setNull_DateEntry() {
    data.setNull( "DateEntry" );
  }

  public Date getDateEntryOvertime() {
    return data.dateValue( "DateEntryOvertime" );
  }

  public void setDateEntryOvertime( Date _DateEntryOvertime ) {
    data.setValue( "DateEntryOvertime", _DateEntryOvertime );
  }

  public boolean getNull_DateEntryOvertime() {
    return data.getNull( "DateEntryOvertime" );
  }

  public void setNull_DateEntryOvertime() {
    data.setNull( "DateEntryOvertime" );
  }

  public Date getDateEntryHoliday() {
    return data.dateValue( "DateEntryHoliday" );
  }

  public void setDateEntryHoliday( Date _DateEntryHoliday ) {
    data.setValue( "DateEntryHoliday", _DateEntryHoliday );
  }

  public boolean getNull_DateEntryHoliday() {
    return data.getNull( "DateEntryHoliday" );
  }

  public void setNull_DateEntryHoliday() {
    data.setNull( "DateEntryHoliday" );
  }

  public Date getDateEntryFlexibleTime() {
    return data.dateValue( "DateEntryFlexibleTime" );
  }

  public void setDateEntryFlexibleTime( Date _DateEntryFlexibleTime ) {
    data.setValue( "DateEntryFlexibleTime", _DateEntryFlexibleTime );
  }

  public boolean getNull_DateEntryFlexibleTime() {
    return data.getNull( "DateEntryFlexibleTime" );
  }

  public void setNull_DateEntryFlexibleTime() {
    data.setNull( "DateEntryFlexibleTime" );
  }

  public Date getDateEntrySpecialTime() {
    return data.dateValue( "DateEntrySpecialTime" );
  }

  public void setDateEntrySpecialTime( Date _DateEntrySpecialTime ) {
    data.setValue( "DateEntrySpecialTime", _DateEntrySpecialTime );
  }

  public boolean getNull_DateEntrySpecialTime() {
    return data.getNull( "DateEntrySpecialTime" );
  }

  public void setNull_DateEntrySpecialTime() {
    data.setNull( "DateEntrySpecialTime" );
  }

  /**
   * setTrackingRestriction does not move the old value into TrackingRestrictionPrev. A caller that
   * wants the previous date kept must copy it across before overwriting this entry.
   */
  public Date getTrackingRestriction() {
    return data.dateValue( "TrackingRestriction" );
  }

  public void setTrackingRestriction( Date _TrackingRestriction ) {
    data.setValue( "TrackingRestriction", _TrackingRestriction );
  }

  public boolean getNull_TrackingRestriction() {
    return data.getNull( "TrackingRestriction" );
  }

  public void setNull_TrackingRestriction() {
    data.setNull( "TrackingRestriction" );
  }

  public Date getTrackingRestrictionPrev() {
    return data.dateValue( "TrackingRestrictionPrev" );
  }

  public void setTrackingRestrictionPrev( Date _TrackingRestrictionPrev ) {
    data.setValue( "TrackingRestrictionPrev", _TrackingRestrictionPrev );
  }

  public boolean getNull_TrackingRestrictionPrev() {
    return data.getNull( "TrackingRestrictionPrev" );
  }

  public void setNull_TrackingRestrictionPrev() {
    data.setNull( "TrackingRestrictionPrev" );
  }

  /**
   * Bank is a raw collection. Its element type and contents depend entirely on what was stored
   * under this key.
   */
  public Collection getBank() {
    return data.collectionValue( "Bank" );
  }

  public void setBank( Collection _Bank ) {
    data.setValue( "Bank", _Bank );
  }

  public boolean getNull_Bank() {
    return data.getNull( "Bank" );
  }

  public void setNull_Bank() {
    data.setNull( "Bank" );
  }

  /**
   * Contracts is a raw collection whose element type is unchecked. An element read back must be
   * cast by the caller.
   */
  public Collection getContracts() {
    return data.collectionValue( "Contracts" );
  }

  public void setContracts( Collection _Contracts ) {
    data.setValue( "Contracts", _Contracts );
  }

  public boolean getNull_Contracts() {
    return data.getNull( "Contracts" );
  }

  public void setNull_Contracts() {
    data.setNull( "Contracts" );
  }

  /**
   * Link is a raw collection as well. Its contents are not checked or resolved here, only read and
   * written under its key.
   */
  public Collection getLink() {
    return data.collectionValue( "Link" );
  }

  public void setLink( Collection _Link ) {
    data.setValue( "Link", _Link );
  }

  public boolean getNull_Link() {
    return data.getNull( "Link" );
  }

  public void setNull_Link() {
    data.setNull( "Link" );
  }

  public String getNote() {
    return data.stringValue( "Note" );
  }

  public void setNote( String _Note ) {
    data.setValue( "Note", _Note );
  }

  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }

  public void setNull_Note() {
    data.setNull( "Note" );
  }

  /**
   * The Pop3 entries, ImportUseDefault, OnReceiption and ImportSizeLimit are independent entries
   * on each employee. This class does not check them against one another.
   */
  public String getPop3Username() {
    return data.stringValue( "Pop3Username" );
  }

  public void setPop3Username( String _Pop3Username ) {
    data.setValue( "Pop3Username", _Pop3Username );
  }

  public boolean getNull_Pop3Username() {
    return data.getNull( "Pop3Username" );
  }

  public void setNull_Pop3Username() {
    data.setNull( "Pop3Username" );
  }

  public String getPop3Password() {
    return data.stringValue( "Pop3Password" );
  }

  public void setPop3Password( String _Pop3Password ) {
    data.setValue( "Pop3Password", _Pop3Password );
  }

  public boolean getNull_Pop3Password() {
    return data.getNull( "Pop3Password" );
  }

  public void setNull_Pop3Password() {
    data.setNull( "Pop3Password" );
  }

  /**
   * Primitive boolean again: a cleared entry and false look the same here, so use
   * getNull_ImportUseDefault to tell them apart.
   */
  public boolean getImportUseDefault() {
    return data.booleanValue( "ImportUseDefault" );
  }

  public void setImportUseDefault( boolean _ImportUseDefault ) {
    data.setValue( "ImportUseDefault", _ImportUseDefault );
  }

  public boolean getNull_ImportUseDefault() {
    return data.getNull( "ImportUseDefault" );
  }

  public void setNull_ImportUseDefault() {
    data.setNull( "ImportUseDefault" );
  }

  public String getPop3Server() {
    return data.stringValue( "Pop3Server" );
  }

  public void setPop3Server( String _Pop3Server ) {
    data.setValue( "Pop3Server", _Pop3Server );
  }

  public boolean getNull_Pop3Server() {
    return data.getNull( "Pop3Server" );
  }

  public void setNull_Pop3Server() {
    data.setNull( "Pop3Server" );
  }

  /**
   * Returns a primitive int, so an unset port cannot appear as null; check getNull_Pop3Port first.
   * setPop3Port does no range check, so a value such as 70000 or -1 is stored as given.
   */
  public int getPop3Port() {
    return data.intValue( "Pop3Port" );
  }

  public void setPop3Port( int _Pop3Port ) {
    data.setValue( "Pop3Port", _Pop3Port );
  }

  public boolean getNull_Pop3Port() {
    return data.getNull( "Pop3Port" );
  }

  public void setNull_Pop3Port() {
    data.setNull( "Pop3Port" );
  }

  /**
   * The int is stored and returned as is. No set of allowed values is checked in this class.
   */
  public int getOnReceiption() {
    return data.intValue( "OnReceiption" );
  }

  public void setOnReceiption( int _OnReceiption ) {
    data.setValue( "OnReceiption", _OnReceiption );
  }

  public boolean getNull_OnReceiption() {
    return data.getNull( "OnReceiption" );
  }

  public void setNull_OnReceiption() {
    data.setNull( "OnReceiption" );
  }

  /**
   * No unit or bound is applied here, so a zero or negative limit is stored exactly as passed.
   */
  public int getImportSizeLimit() {
    return data.intValue( "ImportSizeLimit" );
  }

  public void setImportSizeLimit( int _ImportSizeLimit ) {
    data.setValue( "ImportSizeLimit", _ImportSizeLimit );
  }

  public boolean getNull_ImportSizeLimit() {
    return data.getNull( "ImportSizeLimit" );
  }

  public void setNull_ImportSizeLimit() {
    data.setNull( "ImportSizeLimit" );
  }

  // The Employee field serves as the entity id.
  public String getId() { return getEmployee(); }
  /**
   * Writes through setEmployee, so setId, setEmployee and setNull_Employee all act on the one
   * stored "Employee" entry. For example, setId("E17") makes getEmployee() read that same entry.
   */
  public void setId( String _ID ) { setEmployee( _ID ); }

}
