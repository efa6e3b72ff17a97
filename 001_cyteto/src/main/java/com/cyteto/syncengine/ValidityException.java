package com.cyteto.syncengine;

/**
 * Throwing an instance of ValidityException means that the data
 * provided do not meet all validity prerequisites.
 * 
 * If this exception is thrown while importing a WEST item into EAST,
 * then this prevents import of that item.
 */
public class ValidityException extends Exception {

  /**
   * The only constructor is the default one, so a ValidityException carries no message or cause.
   */
  private static final long serialVersionUID = 3047759695734293581L;

}
