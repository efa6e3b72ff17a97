/*
 * Severity levels for sync messages, from error down to info.
 */
package com.cyteto.syncengine;

public enum MessageType {
  
  ERROR, 
  
  WARNING, 
  
  INFO;

}
