/*
 * Declares the string names under which an Employee entity's data fields are addressed, one
 * constant per field. As interface constants they are implicitly public, static and final. Any
 * class that implements or names the interface can use them instead of repeating the literals.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Field name constants for Employee entities.
 */
public interface EmployeeFields {

  // ---------------------------------------------------------------------
  // Data fields
  // ---------------------------------------------------------------------
  public final static String FIELD_EMPLOYEE = "Employee";
  /**
   * Each value is the constant's name converted from upper snake case to camel case with a leading
   * capital. For example, FIELD_DATE_ENTRY_OVERTIME becomes "DateEntryOvertime", and every
   * constant here follows that rule.
   */
  public final static String FIELD_PERSONAL_NUMBER = "PersonalNumber";
  public final static String FIELD_ACTIVE = "Active";
  public final static String FIELD_USERGROUP = "Usergroup";
  public final static String FIELD_UNIT = "Unit";
  public final static String FIELD_LOGIN = "Login";
  public final static String FIELD_STATUS = "Status";
  public final static String FIELD_FILIALE = "Filiale";
  public final static String FIELD_GENDER = "Gender";
  public final static String FIELD_TITLE = "Title";
  public final static String FIELD_NAME = "Name";
  public final static String FIELD_FIRST_NAME = "FirstName";
  public final static String FIELD_LANGUAGE = "Language";
  public final static String FIELD_SKILLS = "Skills";
  public final static String FIELD_ADDRESS = "Address";
  public final static String FIELD_POSTAL_CODE = "PostalCode";
  public final static String FIELD_CITY = "City";
  public final static String FIELD_COUNTRY = "Country";
  public final static String FIELD_WORK_PHONE = "WorkPhone";
  public final static String FIELD_HOME_PHONE = "HomePhone";
  public final static String FIELD_HANDY = "Handy";
  public final static String FIELD_EMAIL = "Email";
  public final static String FIELD_DEPARTMENT = "Department";
  public final static String FIELD_FUNCTION = "Function";
  public final static String FIELD_COST_CENTER = "CostCenter";
  /**
   * These names start with a capital, unlike the lower camel-case names
   * EmployeeContractSnapshot.has accepts. "Salary" here would make has return false where "salary"
   * returns true.
   */
  public final static String FIELD_SALARY = "Salary";
  public final static String FIELD_INTERNAL_PRICE = "InternalPrice";
  public final static String FIELD_EXTERNAL_PRICE = "ExternalPrice";
  public final static String FIELD_BIRTHDATE = "Birthdate";
  public final static String FIELD_DATE_HIRED = "DateHired";
  public final static String FIELD_MAX_CAPABILITY = "MaxCapability";
  public final static String FIELD_WORK_TIME = "WorkTime";
  public final static String FIELD_OVERTIME = "Overtime";
  public final static String FIELD_OVERTIME_TOPICAL = "OvertimeTopical";
  public final static String FIELD_HOLIDAY = "Holiday";
  public final static String FIELD_HOLIDAY_TOPICAL = "HolidayTopical";
  public final static String FIELD_FLEXIBLE_TIME = "FlexibleTime";
  public final static String FIELD_SPECIAL_TIME = "SpecialTime";
  public final static String FIELD_TIME_STORAGE = "TimeStorage";
  public final static String FIELD_PAYED_OFF_TIME = "PayedOffTime";
  public final static String FIELD_DATE_ENTRY = "DateEntry";
  public final static String FIELD_DATE_ENTRY_OVERTIME = "DateEntryOvertime";
  public final static String FIELD_DATE_ENTRY_HOLIDAY = "DateEntryHoliday";
  public final static String FIELD_DATE_ENTRY_FLEXIBLE_TIME = "DateEntryFlexibleTime";
  public final static String FIELD_DATE_ENTRY_SPECIAL_TIME = "DateEntrySpecialTime";
  public final static String FIELD_TRACKING_RESTRICTION = "TrackingRestriction";
  public final static String FIELD_TRACKING_RESTRICTION_PREV = "TrackingRestrictionPrev";
  public final static String FIELD_BANK = "Bank";
  public final static String FIELD_CONTRACTS = "Contracts";
  public final static String FIELD_LINK = "Link";
  public final static String FIELD_NOTE = "Note";
  public final static String FIELD_POP3_USERNAME = "Pop3Username";
  public final static String FIELD_POP3_PASSWORD = "Pop3Password";
  public final static String FIELD_IMPORT_USE_DEFAULT = "ImportUseDefault";
  public final static String FIELD_POP3_SERVER = "Pop3Server";
  public final static String FIELD_POP3_PORT = "Pop3Port";
  public final static String FIELD_ON_RECEIPTION = "OnReceiption";
  public final static String FIELD_IMPORT_SIZE_LIMIT = "ImportSizeLimit";

}
