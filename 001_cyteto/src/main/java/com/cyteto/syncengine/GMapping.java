/*
 * Holds one pairing of a WEST id and an EAST id, with each side's timestamp and checksum at the
 * last sync. The fields are set only by the constructors and never changed afterwards. The second
 * constructor fills all six fields from the two items as they are now, and the getters only read
 * them.
 */
package com.cyteto.syncengine;

/**
 * Plain value implementation of Mapping.
 */
public class GMapping implements Mapping {

  private String westId;

  private String eastId;

  private long lastSyncWest;

  private long lastSyncEast;

  private String checksumWest;

  private String checksumEast;


  public GMapping( String westId,
                   String eastId,
                   long lastSyncWest,
                   long lastSyncEast,
                   String checksumWest,
                   String checksumEast ) {

    this.westId = westId;
    this.eastId = eastId;
    this.lastSyncWest = lastSyncWest;
    this.lastSyncEast = lastSyncEast;
    this.checksumWest = checksumWest;
    this.checksumEast = checksumEast;

  }


  /**
   * Takes ids, timestamps and checksums from the two items as they are now.
   */
  public GMapping( WestItem westItem, EastItem eastItem ) {

    // Delegates to the full constructor, so a new mapping records the current state of both items;
    // neither item may be null, or the first getter call throws a NullPointerException.
    this( westItem.getId(),
        eastItem.getId(),
        westItem.getTimestamp(),
        eastItem.getTimestamp(),
        westItem.getChecksum(),
        eastItem.getChecksum() );

  }


  public String getWestId() {
    return westId;
  }

  public String getEastId() {
    return eastId;
  }

  public long getLastSyncWest() {
    return lastSyncWest;
  }

  public long getLastSyncEast() {
    return lastSyncEast;
  }

  public String getChecksumWest() {
    return checksumWest;
  }

  public String getChecksumEast() {
    return checksumEast;
  }

}
