package com.cyteto.syncengine;

/**
 * Pairs a WEST item with its EAST counterpart and records the timestamps and checksums both had at
 * their last sync.
 */
public interface Mapping {

  String getWestId();

  String getEastId();

  long getLastSyncWest();

  long getLastSyncEast();

  /**
   * Checksums from the last sync. In SyncEngineTest a side whose current checksum differs from
   * these counts as changed.
   */
  String getChecksumWest();

  String getChecksumEast();

}
