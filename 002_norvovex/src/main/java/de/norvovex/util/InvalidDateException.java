package de.norvovex.util;

/**
 * Raised when a calculation is asked for a date it can not be done for (missing, too late or before
 * the last entry); the message is the caption shown to the user.
 */
public class InvalidDateException extends Exception {

	/**
	 * Fixed so serialized instances stay readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidDateException( String message ) {
		super( message );
	}

}
