/*
 * Direction of sync: one way into east, one way into west, or SYNC, which allows both directions.
 */
package com.cyteto.syncengine;

public enum SyncMode {
  
  IMPORT_INTO_EAST, 
  
  IMPORT_INTO_WEST, 
  
  SYNC;

  public boolean intoWest() {
    
    return this==IMPORT_INTO_WEST || this==SYNC;
    
  }

  public boolean intoEast() {

    return this==IMPORT_INTO_EAST || this==SYNC;
    
  }
  
  
  

}
