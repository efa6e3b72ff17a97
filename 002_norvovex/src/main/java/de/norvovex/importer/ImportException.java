package de.norvovex.importer;

/**
 * Raised when an import source can not be opened or read.
 */
public class ImportException extends Exception {

  private static final long serialVersionUID = 1L;

  public ImportException( String message ) {
    super( message );
  }

  /**
   * Exception takes the cause's toString as its message, or null when the cause is null.
   */
  public ImportException( Throwable cause ) {
    super( cause );
  }

}
