package com.cyteto.syncengine;

/**
 * What a SyncEngine may do: the direction of writes and whether deletions are carried over.
 */
public class SyncOptions {

  private SyncMode syncMode;

  private boolean noDeleting;


  public SyncOptions( SyncMode syncMode, boolean noDeleting ) {

    this.syncMode = syncMode;
    this.noDeleting = noDeleting;

  }

  public SyncMode getSyncMode() {
    return syncMode;
  }

  /**
   * True keeps an item whose counterpart is gone; the engine then answers IGNORED instead of
   * deleting it.
   */
  public boolean getNoDeleting() {
    return noDeleting;
  }

}
