/*
 * Marks an item on the west side of a sync; adds nothing to SyncableItem.
 */
package com.cyteto.syncengine;

public interface WestItem extends SyncableItem {
  
}
