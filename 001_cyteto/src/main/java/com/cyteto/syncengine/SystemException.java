/*
 * Base checked exception that wraps a cause; load and store failures extend it.
 */
package com.cyteto.syncengine;

public class SystemException extends Exception {

  private static final long serialVersionUID = 7955189349978300993L;

  public SystemException( Exception ex ) {
    
    super( ex );
    
  }

}
