/*
 * Declares the contract for an employee record in the Entity model, using the same per-field
 * scheme of DEFAULT_ constant, typed getter, setter, boolean getNull_ query and no-argument
 * setNull_ call. It covers identity and login data, address and phone fields, price and salary
 * doubles, several time balances each with its own entry Date, raw collections and POP3 import
 * settings. No getter here declares a checked exception, and no field links to another record by
 * reference, so callers need no DataNotFoundException handling for any method in it.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Employee extends Entity {

	/**
	 * DEFAULT_Employee and getEmployee are String here, whereas in Customer and Deadline the
	 * member of the same name is a linked record that can throw DataNotFoundException, so code
	 * moving between these types must not assume one shape.
	 */
	String DEFAULT_Employee = null;
	String DEFAULT_PersonalNumber = null;
	boolean DEFAULT_Active = false;
	String DEFAULT_Usergroup = null;
	/**
	 * Unit, Skills, Bank, Contracts and Link are raw Collections: the compiler checks no element
	 * type, so reading code casts each element and nothing stops mixed contents being set.
	 */
	Collection DEFAULT_Unit = null;
	String DEFAULT_Login = null;
	String DEFAULT_Status = null;
	String DEFAULT_Filiale = null;
	String DEFAULT_Gender = null;
	String DEFAULT_Title = null;
	String DEFAULT_Name = null;
	String DEFAULT_FirstName = null;
	String DEFAULT_Language = null;
	Collection DEFAULT_Skills = null;
	String DEFAULT_Address = null;
	String DEFAULT_PostalCode = null;
	String DEFAULT_City = null;
	String DEFAULT_Country = null;
	String DEFAULT_WorkPhone = null;
	String DEFAULT_HomePhone = null;
	String DEFAULT_Handy = null;
	String DEFAULT_Email = null;
	String DEFAULT_Department = null;
	String DEFAULT_Function = null;
	String DEFAULT_CostCenter = null;
	/**
	 * These double defaults are compile-time constants inlined into callers, so a change here only
	 * reaches classes recompiled against it. A value of 0.0 from a getter matches the default, and
	 * the getNull_ query is the separate way to ask about absence.
	 */
	double DEFAULT_Salary = 0.0;
	double DEFAULT_InternalPrice = 0.0;
	double DEFAULT_ExternalPrice = 0.0;
	/**
	 * java.util.Date is mutable. A Date passed to a setter or returned by a getter should not be
	 * altered in place by code that does not know how the implementation stores it.
	 */
	Date DEFAULT_Birthdate = null;
	Date DEFAULT_DateHired = null;
	/**
	 * Each of these capacity and time-balance doubles has its own getNull_ and setNull_ pair, so
	 * clearing one leaves the others and their matching entry dates untouched.
	 */
	double DEFAULT_MaxCapability = 0.0;
	double DEFAULT_WorkTime = 0.0;
	double DEFAULT_Overtime = 0.0;
	double DEFAULT_OvertimeTopical = 0.0;
	double DEFAULT_Holiday = 0.0;
	double DEFAULT_HolidayTopical = 0.0;
	double DEFAULT_FlexibleTime = 0.0;
	double DEFAULT_SpecialTime = 0.0;
	double DEFAULT_TimeStorage = 0.0;
	double DEFAULT_PayedOffTime = 0.0;
	/**
	 * The DateEntry fields are separate Dates, one per balance above, each with its own null
	 * methods; the interface does not tie any date to the double it sits next to.
	 */
	Date DEFAULT_DateEntry = null;
	Date DEFAULT_DateEntryOvertime = null;
	Date DEFAULT_DateEntryHoliday = null;
	Date DEFAULT_DateEntryFlexibleTime = null;
	Date DEFAULT_DateEntrySpecialTime = null;
	Date DEFAULT_TrackingRestriction = null;
	Date DEFAULT_TrackingRestrictionPrev = null;
	Collection DEFAULT_Bank = null;
	Collection DEFAULT_Contracts = null;
	Collection DEFAULT_Link = null;
	String DEFAULT_Note = null;
	String DEFAULT_Pop3Username = null;
	String DEFAULT_Pop3Password = null;
	boolean DEFAULT_ImportUseDefault = false;
	String DEFAULT_Pop3Server = null;
	/**
	 * Pop3Port, OnReceiption and ImportSizeLimit are ints defaulting to 0, which is also what an
	 * int field holds before any assignment.
	 */
	int DEFAULT_Pop3Port = 0;
	int DEFAULT_OnReceiption = 0;
	int DEFAULT_ImportSizeLimit = 0;
	/**
	 * Returns a plain String with no declared exception, unlike the linked-record getEmployee
	 * methods in Customer, Deadline and DirectCost.
	 */
	String getEmployee();
	void setEmployee( String value );
	boolean getNull_Employee();
	void setNull_Employee();
	String getPersonalNumber();
	void setPersonalNumber( String value );
	boolean getNull_PersonalNumber();
	void setNull_PersonalNumber();
	/**
	 * A boolean cannot be null, so a getActive result of false looks the same for an unset field
	 * and a field set to false; getNull_Active is the separate query.
	 */
	boolean getActive();
	void setActive( boolean value );
	boolean getNull_Active();
	void setNull_Active();
	String getUsergroup();
	void setUsergroup( String value );
	boolean getNull_Usergroup();
	void setNull_Usergroup();
	Collection getUnit();
	void setUnit( Collection value );
	boolean getNull_Unit();
	void setNull_Unit();
	String getLogin();
	void setLogin( String value );
	boolean getNull_Login();
	void setNull_Login();
	String getStatus();
	void setStatus( String value );
	boolean getNull_Status();
	void setNull_Status();
	String getFiliale();
	void setFiliale( String value );
	boolean getNull_Filiale();
	void setNull_Filiale();
	String getGender();
	void setGender( String value );
	boolean getNull_Gender();
	void setNull_Gender();
	String getTitle();
	void setTitle( String value );
	boolean getNull_Title();
	void setNull_Title();
	String getName();
	void setName( String value );
	boolean getNull_Name();
	void setNull_Name();
	String getFirstName();
	void setFirstName( String value );
	boolean getNull_FirstName();
	void setNull_FirstName();
	String getLanguage();
	void setLanguage( String value );
	boolean getNull_Language();
	void setNull_Language();
	Collection getSkills();
	void setSkills( Collection value );
	boolean getNull_Skills();
	void setNull_Skills();
	String getAddress();
	void setAddress( String value );
	boolean getNull_Address();
	void setNull_Address();
	String getPostalCode();
	void setPostalCode( String value );
	boolean getNull_PostalCode();
	void setNull_PostalCode();
	String getCity();
	void setCity( String value );
	boolean getNull_City();
	void setNull_City();
	String getCountry();
	void setCountry( String value );
	boolean getNull_Country();
	void setNull_Country();
	String getWorkPhone();
	void setWorkPhone( String value );
	boolean getNull_WorkPhone();
	void setNull_WorkPhone();
	String getHomePhone();
	void setHomePhone( String value );
	boolean getNull_HomePhone();
	void setNull_HomePhone();
	String getHandy();
	void setHandy( String value );
	boolean getNull_Handy();
	void setNull_Handy();
	String getEmail();
	void setEmail( String value );
	boolean getNull_Email();
	void setNull_Email();
	String getDepartment();
	void setDepartment( String value );
	boolean getNull_Department();
	void setNull_Department();
	String getFunction();
	void setFunction( String value );
	boolean getNull_Function();
	void setNull_Function();
	String getCostCenter();
	void setCostCenter( String value );
	boolean getNull_CostCenter();
	void setNull_CostCenter();
	double getSalary();
	void setSalary( double value );
	boolean getNull_Salary();
	void setNull_Salary();
	double getInternalPrice();
	void setInternalPrice( double value );
	boolean getNull_InternalPrice();
	void setNull_InternalPrice();
	double getExternalPrice();
	void setExternalPrice( double value );
	boolean getNull_ExternalPrice();
	void setNull_ExternalPrice();
	Date getBirthdate();
	void setBirthdate( Date value );
	boolean getNull_Birthdate();
	void setNull_Birthdate();
	Date getDateHired();
	void setDateHired( Date value );
	boolean getNull_DateHired();
	void setNull_DateHired();
	double getMaxCapability();
	void setMaxCapability( double value );
	boolean getNull_MaxCapability();
	void setNull_MaxCapability();
	double getWorkTime();
	void setWorkTime( double value );
	boolean getNull_WorkTime();
	void setNull_WorkTime();
	double getOvertime();
	void setOvertime( double value );
	boolean getNull_Overtime();
	void setNull_Overtime();
	double getOvertimeTopical();
	void setOvertimeTopical( double value );
	boolean getNull_OvertimeTopical();
	void setNull_OvertimeTopical();
	double getHoliday();
	void setHoliday( double value );
	boolean getNull_Holiday();
	void setNull_Holiday();
	double getHolidayTopical();
	void setHolidayTopical( double value );
	boolean getNull_HolidayTopical();
	void setNull_HolidayTopical();
	double getFlexibleTime();
	void setFlexibleTime( double value );
	boolean getNull_FlexibleTime();
	void setNull_FlexibleTime();
	double getSpecialTime();
	void setSpecialTime( double value );
	boolean getNull_SpecialTime();
	void setNull_SpecialTime();
	double getTimeStorage();
	void setTimeStorage( double value );
	boolean getNull_TimeStorage();
	void setNull_TimeStorage();
	double getPayedOffTime();
	void setPayedOffTime( double value );
	boolean getNull_PayedOffTime();
	void setNull_PayedOffTime();
	Date getDateEntry();
	void setDateEntry( Date value );
	boolean getNull_DateEntry();
	void setNull_DateEntry();
	Date getDateEntryOvertime();
	void setDateEntryOvertime( Date value );
	boolean getNull_DateEntryOvertime();
	void setNull_DateEntryOvertime();
	Date getDateEntryHoliday();
	void setDateEntryHoliday( Date value );
	boolean getNull_DateEntryHoliday();
	void setNull_DateEntryHoliday();
	Date getDateEntryFlexibleTime();
	void setDateEntryFlexibleTime( Date value );
	boolean getNull_DateEntryFlexibleTime();
	void setNull_DateEntryFlexibleTime();
	Date getDateEntrySpecialTime();
	void setDateEntrySpecialTime( Date value );
	boolean getNull_DateEntrySpecialTime();
	void setNull_DateEntrySpecialTime();
	Date getTrackingRestriction();
	void setTrackingRestriction( Date value );
	boolean getNull_TrackingRestriction();
	void setNull_TrackingRestriction();
	Date getTrackingRestrictionPrev();
	void setTrackingRestrictionPrev( Date value );
	boolean getNull_TrackingRestrictionPrev();
	void setNull_TrackingRestrictionPrev();
	Collection getBank();
	void setBank( Collection value );
	boolean getNull_Bank();
	void setNull_Bank();
	Collection getContracts();
	void setContracts( Collection value );
	boolean getNull_Contracts();
	void setNull_Contracts();
	Collection getLink();
	void setLink( Collection value );
	boolean getNull_Link();
	void setNull_Link();
	String getNote();
	void setNote( String value );
	boolean getNull_Note();
	void setNull_Note();
	String getPop3Username();
	void setPop3Username( String value );
	boolean getNull_Pop3Username();
	void setNull_Pop3Username();
	String getPop3Password();
	void setPop3Password( String value );
	boolean getNull_Pop3Password();
	void setNull_Pop3Password();
	/**
	 * ImportUseDefault is a plain boolean flag next to the POP3 settings, with its own null pair
	 * and the same false default as every boolean in this interface.
	 */
	boolean getImportUseDefault();
	void setImportUseDefault( boolean value );
	boolean getNull_ImportUseDefault();
	void setNull_ImportUseDefault();
	String getPop3Server();
	void setPop3Server( String value );
	boolean getNull_Pop3Server();
	void setNull_Pop3Server();
	/**
	 * A port read back as 0 cannot be told from the default through this getter alone;
	 * getNull_Pop3Port is the separate query for that.
	 */
	int getPop3Port();
	void setPop3Port( int value );
	boolean getNull_Pop3Port();
	void setNull_Pop3Port();
	int getOnReceiption();
	void setOnReceiption( int value );
	boolean getNull_OnReceiption();
	void setNull_OnReceiption();
	int getImportSizeLimit();
	void setImportSizeLimit( int value );
	boolean getNull_ImportSizeLimit();
	void setNull_ImportSizeLimit();
}
