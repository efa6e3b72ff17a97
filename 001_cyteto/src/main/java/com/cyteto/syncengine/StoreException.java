/*
 * Wraps a failure to create, update or delete in a backend.
 */
package com.cyteto.syncengine;

public class StoreException extends SystemException {

  private static final long serialVersionUID = -545080870730106184L;

  public StoreException( Exception ex ) {

    super( ex );

  }

}
