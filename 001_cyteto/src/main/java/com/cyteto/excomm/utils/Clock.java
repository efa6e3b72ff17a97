/*
 * Gives a time value as a long through one method.
 */
package com.cyteto.excomm.utils;

public interface Clock {
  
  public long getTime();

}
