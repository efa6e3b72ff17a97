/*
 * Checked exception for this program's own errors; each constructor passes its message, cause and
 * stack-trace settings straight to the matching Exception constructor.
 */
package com.cyteto.excomm;

public class ExcommException extends Exception {

	private static final long serialVersionUID = 1L;


	public ExcommException() {
	}


	public ExcommException( String message ) {
		super( message );
	}

	
	public ExcommException( Throwable cause ) {
		super( cause );
	}
	
	
	public ExcommException( String message, Throwable cause ) {
		super( message, cause );
	}


	public ExcommException( String message, Throwable cause,
		boolean enableSuppression, boolean writableStackTrace ) {
		super( message, cause, enableSuppression, writableStackTrace );
	}

}
