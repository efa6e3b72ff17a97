/*
 * Unchecked base exception for inconsistent data, with an optional message.
 */
package de.norvovex.pmkernel.exceptions;

public class InconsistencyException extends RuntimeException {

    public InconsistencyException() {
        super();
    }

    public InconsistencyException( String message ) {
        super( message );
    }
}
