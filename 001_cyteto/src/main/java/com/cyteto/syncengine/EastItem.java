/*
 * Marks an item on the east side of a sync; adds nothing to SyncableItem.
 */
package com.cyteto.syncengine;

public interface EastItem extends SyncableItem {

}
