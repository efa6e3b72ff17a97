/*
 * Wraps a failure to load an item or a mapping from a backend.
 */
package com.cyteto.syncengine;

public class LoadException extends SystemException {

  private static final long serialVersionUID = -2561506231921114020L;

  public LoadException( Exception ex ) {
    
    super( ex );
    
  }

}
