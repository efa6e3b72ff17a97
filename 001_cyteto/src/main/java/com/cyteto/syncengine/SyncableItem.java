package com.cyteto.syncengine;

/**
 * An item that can be synchronized to EAST
 *
 */
public interface SyncableItem {
  
  /**
   * @return A unique key
   */
  String getId();
  
  /**
   * @return The time of the last update to the item
   */
  long getTimestamp();
  
  /**
   * @return A checksum that will reveal any changes to the item
   */
  String getChecksum();

}
