/*
 * String and int codes for ticket severity, ticket state, release type, time units and escalation
 * levels, shared as interface constants.
 */
package de.norvovex.modules.productManagement;

public interface ProductManagementConstants {
	/**
	 * Severity codes rise from "0" for low to "5" for showstopper, as single-digit strings.
	 */
	public static final String SEVERITY_LOW = "0";
	public static final String SEVERITY_NICE_TO_HAVE = "1";
	public static final String SEVERITY_NEEDED = "2";
	public static final String SEVERITY_IMPORTANT = "3";
	public static final String SEVERITY_FATAL = "4";
	public static final String SEVERITY_SHOWSTOPPER = "5";

	/**
	 * State codes are two-digit strings with gaps in the numbering; changesList matches "06", the
	 * value of STATE_APPROVED_FOR_PRODUCTION.
	 */
	public static final String STATE_TRACKED = "00";
	public static final String STATE_APPROVED_FOR_DEVELOPMENT = "01";
	public static final String STATE_IN_DEVELOPMENT = "02";
	public static final String STATE_DEVELOPMENT_FINISHED = "03";
	public static final String STATE_IN_TESTING = "04";
	public static final String STATE_TESTED = "05";
	public static final String STATE_APPROVED_FOR_PRODUCTION = "06";
	public static final String STATE_REJECTED_NO_BUG = "07";
	public static final String STATE_REJECTED = "08";	
	public static final String STATE_CLOSED_DUPLICATE = "09";
	public static final String STATE_MAYBE_LATER = "10";
	public static final String STATE_DESIGN = "15";
	public static final String STATE_REOPENED = "16";
	public static final String STATE_AWAITING_SPECIFICATION = "17";
	public static final String STATE_AWAITING_CUSTOMER_APPROVAL = "20";
	/**
	 * This state's value is a phrase rather than a two-digit code, so comparisons must use the
	 * full text.
	 */
	public static final String STATE_READY_FOR_INVOICING = "Ready for invoicing";
	public static final String STATE_BILLED = "22";

	/**
	 * Release types use single-digit string codes, from installation "0" to patch "2".
	 */
	public static final String RELEASETYPE_INSTALLATION = "0";
	public static final String RELEASETYPE_UPDATE = "1";
	public static final String RELEASETYPE_PATCH = "2";
	
	/**
	 * Time unit values are the upper-case unit names themselves.
	 */
	public static final String HOURS = "HOURS";
	public static final String DAYS = "DAYS";
	public static final String WEEKS = "WEEKS";
	public static final String MONTHS = "MONTHS";
	
	/**
	 * Escalation levels are plain ints 0 to 4, unlike the string codes above.
	 */
	public static final int ESCALATION_0 = 0;
	public static final int ESCALATION_1 = 1;
	public static final int ESCALATION_2 = 2;
	public static final int ESCALATION_3 = 3;
	public static final int ESCALATION_4 = 4;
}
