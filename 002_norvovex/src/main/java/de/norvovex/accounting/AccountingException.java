package de.norvovex.accounting;

/**
 * Class AccountingException extends Exception
 * <p>
 * Exception zu Accounting
 */
public class AccountingException extends Exception {

	/**
	 * Type codes compared via getType, for example ACCOUNT_LOCKED in Accounting, which triggers
	 * the lock dialog.
	 */
	public static final byte ACCOUNTS_INVALID = 0;
	public static final byte SAME_ACCOUNT = 1;
	public static final byte CURRENCY_INVALID = 2;
	public static final byte AMOUNT_INVALID = 3;
	public static final byte STATE_INVALID = 4;
	public static final byte NO_EXCHANGE_RATE = 5;
	public static final byte DATE_INVALID = 6;
	public static final byte ACCOUNT_LOCKED = 7;
	public static final byte ROLLBACK_FAILED = 8;
	public static final byte AVIS_IN_PAST = 9;
	public static final byte TRANSACTION_FAILED_ROLLBACK_OK = 10;
	public static final byte DISALLOWED_CHANGING_PERFORMED_TRANSACTIONS = 11;
	public static final byte ACCOUNT_UPDATE_FAILED = 12;
	public static final byte DISALLOWED_PERFORM_TRANSACTION_TWICE = 13;
	public static final byte TRANSACTION_INVALID = 14;
	public static final byte STATE_CHANGE_INVALID = 15;
	public static final byte DUPLICATE_SOURCES = 16;
	/**
	 * Stands apart from the sequential codes 0 to 16, so new specific codes can continue the
	 * sequence.
	 */
	public static final byte SYSTEM_ERROR = 99;

	/**
	 * Basistyp der Exception
	 */
	protected byte type;

	/**
	 * Construct.
	 *
	 * @param type exception type
	 */
	public AccountingException( byte type ) {

		this.type = type;
	}

	/**
	 * Construct.
	 *
	 * @param type    exception type
	 * @param message message
	 */
	public AccountingException( byte type, String message ) {

		super( message );

		this.type = type;
	}

	/**
	 * Get exception type.
	 *
	 * @return exception type
	 */
	public byte getType() {

		return type;
	}
}
// Ende Class AccountingException
